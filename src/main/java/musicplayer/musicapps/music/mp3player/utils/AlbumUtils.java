/*
 * Holds app-wide playback and artwork state in static fields and Rx subjects. init registers one
 * receiver for the service's metadata, play state, refresh, playlist and queue broadcasts, and
 * hands each broadcast to onBroadcast. onBroadcast updates isPlaying and the current song, emits
 * on the matching subjects, and then forwards the raw intent on broadcasts. The artwork maps and
 * artworkChanges are only shared here and not written. The serialized subjects accept emissions
 * from any thread.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import musicplayer.musicapps.music.mp3player.ads.AdType;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import planet.music.reader.pro.player.MusicApplication;
import planet.music.reader.pro.player.MusicService;

/**
 * The app-wide playback state and event streams, fed by MusicService's broadcasts.
 */
public final class AlbumUtils {

    /** Ads are not shown: nothing emits here and the banner never loads. */
    public static final Subject<AdType> adEvents = PublishSubject.create();
    public static int bannerState = 0;

    /** Album id to the time its artwork last changed, used as the image signature. */
    public static final Map<Long, Long> artworkVersions = new ConcurrentHashMap<>();
    /** Playlist id to the version of its cover. */
    public static final Map<Long, Long> artSignatures = new ConcurrentHashMap<>();
    /**
     * toSerialized lets onNext be called from several threads while subscribers still see one call
     * at a time.
     */
    public static final Subject<Long> artworkChanges = PublishSubject.<Long>create().toSerialized();

    public static volatile boolean isPlaying;
    /**
     * Emits only when the flag actually flips; see onBroadcast.
     */
    public static final Subject<Boolean> playStateChanges = PublishSubject.<Boolean>create().toSerialized();

    public static volatile PlaylistSong currentSong;
    /**
     * Stays at -1 until a metadata broadcast arrives, and is set back to -1 when such a broadcast
     * has no id.
     */
    public static volatile long currentSongId = -1;
    /**
     * A BehaviorSubject, so a new subscriber receives the last song at once.
     */
    public static final Subject<PlaylistSong> currentSongSubject = BehaviorSubject.<PlaylistSong>create().toSerialized();

    public static final Subject<Intent> broadcasts = PublishSubject.<Intent>create().toSerialized();

    /**
     * Together these keep init from registering twice in one application.
     */
    private static BroadcastReceiver receiver;
    private static Context receiverContext;

    private AlbumUtils() {
    }

    /** Starts listening to the service's broadcasts, once for each application. */
    public static synchronized void init() {
        // Compares the context by identity: a different application context gets a new receiver
        // and filter.
        if (receiver != null && receiverContext == MusicApplication.getContext()) {
            return;
        }
        receiverContext = MusicApplication.getContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.META_CHANGED);
        filter.addAction(MusicService.PLAYSTATE_CHANGED);
        filter.addAction(MusicService.REFRESH);
        filter.addAction(MusicService.PLAYLIST_CHANGED);
        filter.addAction(MusicService.QUEUE_CHANGED);
        receiverContext.registerReceiver(receiver, filter);
    }

    /**
     * Updates the state fields before the intent goes out on broadcasts, so subscribers of
     * broadcasts read current values.
     */
    static void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (MusicService.PLAYSTATE_CHANGED.equals(action) || MusicService.META_CHANGED.equals(action)) {
            // A missing extra counts as not playing. Two broadcasts in a row that both say true
            // emit only once.
            boolean playing = intent.getBooleanExtra("playing", false);
            if (playing != isPlaying) {
                isPlaying = playing;
                playStateChanges.onNext(playing);
            }
        }
        if (MusicService.META_CHANGED.equals(action)) {
            currentSongId = intent.getLongExtra("id", -1);
            // A metadata broadcast without a song still updates currentSongId but keeps the
            // previous currentSong.
            PlaylistSong song = intent.getParcelableExtra("song");
            if (song != null) {
                currentSong = song;
                currentSongSubject.onNext(song);
            }
        }
        broadcasts.onNext(intent);
    }
}
