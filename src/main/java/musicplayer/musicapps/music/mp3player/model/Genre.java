/*
 * An immutable genre record with an id, a name, a song count and an album count, each set once in
 * the constructor.
 */
package musicplayer.musicapps.music.mp3player.model;

public class Genre {

    public final long id;
    public final String name;
    public final int songCount;
    public final int albumCount;

    public Genre(long id, String name, int songCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }
}
