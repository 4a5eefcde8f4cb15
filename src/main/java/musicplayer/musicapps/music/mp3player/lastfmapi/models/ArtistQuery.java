package musicplayer.musicapps.music.mp3player.lastfmapi.models;

/** The artist.getinfo request: the artist's name. */
public class ArtistQuery {

    public final String mArtist;

    public ArtistQuery(String artistName) {
        this.mArtist = artistName;
    }
}
