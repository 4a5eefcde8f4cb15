/*
 * An immutable artist record, Serializable so it can go into a Bundle or an Intent.
 * ArtistDiffCallback matches artists by id and compares the other three fields.
 */
package musicplayer.musicapps.music.mp3player.model;

import java.io.Serializable;

public class Artist implements Serializable {

    public final long id;
    public final String name;
    public final int albumCount;
    public final int songCount;

    public Artist(long id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}
