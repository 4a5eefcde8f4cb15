/*
 * A song as a plain record with public mutable fields. It can be Serializable or parcelled for
 * passing between components. The parcel form writes all ten fields in constructor order, and the
 * Parcel constructor reads them back through the main constructor. SongDiffCallback uses id for
 * identity and most of the other fields for content.
 */
package musicplayer.musicapps.music.mp3player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A song of the media store, as the screens, the service and the playlists pass it around.
 */
public class PlaylistSong implements Serializable, Parcelable {

    public long id;
    public long albumId;
    public long artistId;
    public String title;
    public String artistName;
    public String albumName;
    public int duration;
    public int trackNumber;
    public int year;
    public String path;

    public PlaylistSong(long id, long albumId, long artistId, String title, String artistName,
                        String albumName, int duration, int trackNumber, int year, String path) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.duration = duration;
        this.trackNumber = trackNumber;
        this.year = year;
        this.path = path;
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in the order written. That order
     * must stay exactly the order of writeToParcel.
     */
    protected PlaylistSong(Parcel in) {
        this(in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readString(),
                in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding or reordering a field here needs the same change in the Parcel constructor, or
        // every later field is read into the wrong slot.
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeLong(artistId);
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeInt(duration);
        dest.writeInt(trackNumber);
        dest.writeInt(year);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR field, and the system looks it up by that name when
     * it rebuilds a PlaylistSong.
     */
    public static final Creator<PlaylistSong> CREATOR = new Creator<PlaylistSong>() {
        @Override
        public PlaylistSong createFromParcel(Parcel in) {
            return new PlaylistSong(in);
        }

        @Override
        public PlaylistSong[] newArray(int size) {
            return new PlaylistSong[size];
        }
    };
}
