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
 * the stub itself through asInterface. The method names do not match what MusicService's stub
 * forwards them to; MusicPlayer calls them by that mapping.
 */
public interface IMusicService extends IInterface {
    void openFile(String path) throws RemoteException;
    void enqueueTracks(long[] list, int action, long sourceId, int sourceType) throws RemoteException;
    void stop() throws RemoteException;
    void pause() throws RemoteException;
    void play() throws RemoteException;
    void setShuffleEnabled(boolean forcePrevious) throws RemoteException;
    void next() throws RemoteException;
    void enqueueNext(long[] list, int action, long sourceId, int sourceType) throws RemoteException;
    void moveQueueItem(int from, int to) throws RemoteException;
    void previous() throws RemoteException;
    void reloadQueue() throws RemoteException;
    boolean isEmpty() throws RemoteException;
    long[] getQueueIds() throws RemoteException;
    long getTrackIdAtPosition(int position) throws RemoteException;
    int getQueueLength() throws RemoteException;
    int getAlbumIdAt(int position) throws RemoteException;
    int getBalance() throws RemoteException;
    int[] getQueueIndices() throws RemoteException;
    long getLastPlayedTime() throws RemoteException;
    long getTrackId() throws RemoteException;
    long getPlayedTime(long position) throws RemoteException;
    void seek(long position) throws RemoteException;
    long getTotalPlayTime() throws RemoteException;
    QueueEntry getCurrentTrack() throws RemoteException;
    QueueEntry getTrackInfoAt(int index) throws RemoteException;
    long getAlbumId() throws RemoteException;
    long getArtistId() throws RemoteException;
    long getGenreId() throws RemoteException;
    long getFolderId() throws RemoteException;
    String getTrackTitle() throws RemoteException;
    String getArtistName() throws RemoteException;
    String getAlbumName() throws RemoteException;
    String getFilePath() throws RemoteException;
    PlaylistSong getCurrentInfo() throws RemoteException;
    int getVolume() throws RemoteException;
    void setRepeatMode(int playIndex) throws RemoteException;
    int getDiskIndex() throws RemoteException;
    void setQueuePosition(int shuffleMode) throws RemoteException;
    int getAudioSessionId() throws RemoteException;
    void removeQueueItem(int repeatmode) throws RemoteException;
    int getTrackIndex(int start, int end) throws RemoteException;
    int indexOfTrack(long trackId) throws RemoteException;
    boolean containsTrack(long trackId, int position) throws RemoteException;
    int getRepeatMode() throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setRepeatEnabled(boolean enabled);
    int getBufferState() throws RemoteException;
    int getPlaylistId() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    void setTrackId(long durationMillis) throws RemoteException;
    long getSeekPosition() throws RemoteException;
    void registerCallback(Messenger cb) throws RemoteException;
    void unregisterCallback(Messenger cb) throws RemoteException;
    long getDuration() throws RemoteException;
    void setCrossfade(boolean enabled) throws RemoteException;
    void skipToPrevious() throws RemoteException;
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
        private static final String DESCRIPTOR = "planet.music.reader.pro.player.IMusicService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMusicService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMusicService ? (IMusicService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
