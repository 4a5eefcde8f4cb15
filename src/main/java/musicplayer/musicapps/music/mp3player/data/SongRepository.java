/*
 * Looks up one song by its media store id through the shared song query.
 */
package musicplayer.musicapps.music.mp3player.data;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import musicplayer.musicapps.music.mp3player.model.PlaylistSong;

public final class SongRepository {

    private SongRepository() {
    }

    /** The song of the media store with that id, or null. */
    public static PlaylistSong getSong(Context context, long songId) {
        List<PlaylistSong> songs = MusicRepository.querySongs(context, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(songId)});
        // No match, including a file with that id that is not flagged as music, gives null.
        return songs.isEmpty() ? null : songs.get(0);
    }
}
