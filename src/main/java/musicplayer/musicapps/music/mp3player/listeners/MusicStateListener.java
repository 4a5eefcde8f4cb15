/*
 * Callbacks for changes of the current track's metadata, the play state, the queue and the
 * playlists.
 */
package musicplayer.musicapps.music.mp3player.listeners;

public interface MusicStateListener {

    void onMetaChanged();

    void onPlayStateChanged();

    void onQueueChanged();

    void onPlaylistChanged();
}
