/*
 * Binder interface through which activities drive the music service. It covers queue and playback
 * control, track and queue queries, settings such as shuffle, repeat, sleep timer and audio
 * effects, and a Messenger callback registry. Stub ties an implementation to a descriptor string
 * with attachInterface, and asInterface gets it back only from a binder in the same process. No
 * marshalling is shown, so the interface is used only as a direct object.
 */
package planet.music.reader.pro.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.playback.QueueEntry;

/**
 * The binder interface of MusicService. The service is local to the app's process, so clients get
 * the stub itself through asInterface.
 */
public interface IMusicService extends IInterface {
    void openFile(String path) throws RemoteException;
    void openQueue(long[] list, int position, long sourceId, int sourceType) throws RemoteException;
    void stop() throws RemoteException;
    void pause() throws RemoteException;
    void play() throws RemoteException;
    void previous(boolean forcePrevious) throws RemoteException;
    void next() throws RemoteException;
    void enqueue(long[] list, int action, long sourceId, int sourceType) throws RemoteException;
    void moveQueueItem(int from, int to) throws RemoteException;
    void refresh() throws RemoteException;
    void playlistChanged() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    long[] getQueueIds() throws RemoteException;
    long getTrackIdAtPosition(int position) throws RemoteException;
    int getQueueLength() throws RemoteException;
    int getShuffleHistoryAt(int position) throws RemoteException;
    int getShuffleHistorySize() throws RemoteException;
    int[] getShuffleHistory() throws RemoteException;
    long getDuration() throws RemoteException;
    long getPosition() throws RemoteException;
    long seekTo(long position) throws RemoteException;
    void seekRelative(long deltaMs) throws RemoteException;
    long getCurrentTrackId() throws RemoteException;
    QueueEntry getCurrentTrack() throws RemoteException;
    QueueEntry getTrackInfoAt(int index) throws RemoteException;
    long getPreparingTrackId() throws RemoteException;
    long getPreviousTrackId() throws RemoteException;
    long getArtistId() throws RemoteException;
    long getAlbumId() throws RemoteException;
    String getArtistName() throws RemoteException;
    String getTrackTitle() throws RemoteException;
    String getAlbumName() throws RemoteException;
    String getFilePath() throws RemoteException;
    PlaylistSong getCurrentInfo() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    void setQueuePosition(int playIndex) throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setShuffleMode(int shuffleMode) throws RemoteException;
    int getRepeatMode() throws RemoteException;
    void setRepeatMode(int repeatmode) throws RemoteException;
    int removeQueueRange(int start, int end) throws RemoteException;
    int removeTrack(long trackId) throws RemoteException;
    boolean removeTrackAt(long trackId, int position) throws RemoteException;
    int getMediaMountCount() throws RemoteException;
    int getAudioSessionId() throws RemoteException;
    /**
     * This is the only method here without a RemoteException clause, so callers need no try block
     * for it.
     */
    void setArtworkEnabled(boolean enabled);
    int getVersionCode() throws RemoteException;
    int getBuildNumber() throws RemoteException;
    boolean getTransientFlag() throws RemoteException;
    void setSleepTimer(long durationMillis) throws RemoteException;
    long getSleepRemaining() throws RemoteException;
    /**
     * BaseNoThemeActivity registers its Messenger here once the service connects and unregisters
     * it in onDestroy. The service's messages then reach that activity's handleMessage.
     */
    void registerCallback(Messenger cb) throws RemoteException;
    void unregisterCallback(Messenger cb) throws RemoteException;
    long getPlayedTime() throws RemoteException;
    void setMediaSessionActive(boolean enabled) throws RemoteException;
    void updateCursorForCurrentTrack() throws RemoteException;
    void releaseEqualizer() throws RemoteException;
    int getErrorCode() throws RemoteException;
    int getDuckVolume() throws RemoteException;
    int getPlayMode() throws RemoteException;
    int getFocusState() throws RemoteException;
    int getSleepTimerState() throws RemoteException;
    int getCurrentIndex() throws RemoteException;
    int getEqualizerState() throws RemoteException;
    int getPlaybackStatus() throws RemoteException;
    void swapQueueItems(int from, int to) throws RemoteException;
    void setLooping(boolean loop) throws RemoteException;
    void setMuted(boolean mute) throws RemoteException;
    int getTrackDurationAt(int index) throws RemoteException;
    String getTrackNameAt(int index) throws RemoteException;
    void setVolume(int volume) throws RemoteException;
    void setBassBoost(int p) throws RemoteException;
    void setEqualizerBand(int i) throws RemoteException;
    void setBalance(int space) throws RemoteException;

    abstract class Stub extends Binder implements IMusicService {
        /**
         * attachInterface registers under this string, and queryLocalInterface looks it up. Both
         * sides have to use the same value.
         */
        private static final String DESCRIPTOR = "planet.music.reader.pro.player.IMusicService";

        public Stub() {
            // Registering this object lets a later queryLocalInterface on the same binder return
            // the stub itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMusicService asInterface(IBinder binder) {
            // A null binder, for example from a failed connection, gives null rather than an
            // exception.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Any binder that has no local IMusicService under this descriptor gives null,
            // including a proxy from another process. Callers have to handle a null service.
            return local instanceof IMusicService ? (IMusicService) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
