package musicplayer.musicapps.music.mp3player.lastfmapi.models;

/** The track.scrobble request: artist, track and the time the track started, in Unix seconds. */
public class ScrobbleQuery {

    public final String mArtist;
    public final String mTrack;
    public final long mTimestamp;

    public ScrobbleQuery(String artist, String track, long timestampSeconds) {
        this.mArtist = artist;
        this.mTrack = track;
        this.mTimestamp = timestampSeconds;
    }
}
