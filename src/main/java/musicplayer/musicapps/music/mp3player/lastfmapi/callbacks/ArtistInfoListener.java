package musicplayer.musicapps.music.mp3player.lastfmapi.callbacks;

import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmArtist;

/** Result of LastFmClient.getArtistInfo, delivered on the main thread. */
public interface ArtistInfoListener {

    void onArtistInfoLoaded(LastfmArtist artist);

    void onArtistInfoFailed();
}
