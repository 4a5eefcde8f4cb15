/*
 * A queue entry: a track id plus the source it was queued from, given as a source id, a
 * ShuffleSource type and a position. Equality and hashing use trackId only, so a collection that
 * dedupes by equals holds a track once whatever its source. The parcel form writes the four fields
 * in order and CREATOR reads them back in the same order, turning the type back into an enum
 * through ShuffleSource.fromValue.
 */
package musicplayer.musicapps.music.mp3player.playback;

import android.os.Parcel;
import android.os.Parcelable;

import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;

/**
 * A track in the play queue with where it was queued from. Entries of the same track are equal,
 * so a track stands in the queue once.
 */
public class QueueEntry implements Parcelable {

    public final long trackId;
    public final long sourceId;
    public final AlbumArtUris.ShuffleSource sourceType;
    public final int sourcePosition;

    public QueueEntry(long trackId, long sourceId, AlbumArtUris.ShuffleSource sourceType, int sourcePosition) {
        this.trackId = trackId;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.sourcePosition = sourcePosition;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries for track 42, one from an album and one from a playlist, are equal even
        // though their sources differ.
        return o instanceof QueueEntry && ((QueueEntry) o).trackId == trackId;
    }

    @Override
    public int hashCode() {
        // This folds the high 32 bits of trackId into the low ones. It is the same formula as
        // Long.hashCode, so it stays consistent with equals.
        return (int) (trackId ^ (trackId >>> 32));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The source type is written as its int value, and the creator maps it back with
        // fromValue. The write order must match the read order in CREATOR.
        dest.writeLong(trackId);
        dest.writeLong(sourceId);
        dest.writeInt(sourceType.value);
        dest.writeInt(sourcePosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QueueEntry> CREATOR = new Creator<QueueEntry>() {
        @Override
        public QueueEntry createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the four reads follow the write order in
            // writeToParcel.
            return new QueueEntry(in.readLong(), in.readLong(),
                    AlbumArtUris.ShuffleSource.fromValue(in.readInt()), in.readInt());
        }

        @Override
        public QueueEntry[] newArray(int size) {
            return new QueueEntry[size];
        }
    };
}
