/*
 * An immutable album record: id, title, artist name and id, song count and year.
 * ArtistContentFragment picks an artist's albums by artistId and shows songCount in each row.
 */
package musicplayer.musicapps.music.mp3player.model;

public class Album {

    public final long id;
    public final String title;
    public final String artistName;
    public final long artistId;
    public final int songCount;
    public final int year;

    public Album(long id, String title, String artistName, long artistId, int songCount, int year) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.artistId = artistId;
        this.songCount = songCount;
        this.year = year;
    }
}
