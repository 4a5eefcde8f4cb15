/*
 * Runs music playback as a bound and started Android service that keeps a queue of QueueEntry
 * track ids, resolves the current one through MediaStore cursors and plays it through
 * MediaPlayerHolder. State goes out through package broadcasts, a media session, a foreground
 * notification and Messenger clients. Two HandlerThreads split the work: playbackHandler reacts to
 * player events, audio focus and volume fades. dbHandler carries open, play, prepare-next,
 * debounced change broadcasts, media session updates, the sleep timer and queue reloads into
 * handleMessage. Most queue and position state is guarded by the service monitor. Queue, position,
 * seek offset and modes are saved to SharedPreferences and PlaylistStore, restored on creation
 * when storage permission is held, and an alarm plus an Rx timer stop the service after five idle
 * minutes.
 */
package planet.music.reader.pro.player;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.zjsoft.funnyad.effects.DensityUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import musicplayer.musicapps.music.mp3player.AppInfo;
import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmUserSession;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.ScrobbleQuery;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.playback.DbPlayHandler;
import musicplayer.musicapps.music.mp3player.playback.QueueEntry;
import musicplayer.musicapps.music.mp3player.provider.AlbumStore;
import musicplayer.musicapps.music.mp3player.provider.ArtistStore;
import musicplayer.musicapps.music.mp3player.provider.PlaylistStore;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.DebugLogger;
import musicplayer.musicapps.music.mp3player.utils.PlayQueueIntents;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;

import planet.music.reader.pro.player.activities.LockScreenActivity;
import planet.music.reader.pro.player.helpers.MediaButtonIntentReceiver;
import planet.music.reader.pro.player.utils.PermissionUtils;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The service is its own DbPlayHandler.Callback, so every message code sent to dbHandler ends up
 * in handleMessage below.
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements DbPlayHandler.Callback {
    public static final String TAG = "MusicPlaybackService";
    /**
     * Action strings broadcast by notifyChange; each is sent again with its prefix replaced by the
     * platform music prefix, so both spellings reach receivers.
     */
    public static final String PLAYSTATE_CHANGED = "planet.music.reader.pro.player.playstatechanged";
    public static final String POSITION_CHANGED = "planet.music.reader.pro.player.positionchanged";
    public static final String META_CHANGED = "planet.music.reader.pro.player.metachanged";
    public static final String QUEUE_CHANGED = "planet.music.reader.pro.player.queuechanged";
    public static final String REFRESH = "planet.music.reader.pro.player.refresh";
    public static final String PLAYLIST_CHANGED = "planet.music.reader.pro.player.playlistchanged";
    public static final String TRACK_ERROR = "planet.music.reader.pro.player.trackerror";
    public static final String QUEUE_RELOADED = "planet.music.reader.pro.player.queuereloaded";
    public static final String REPEATMODE_CHANGED = "planet.music.reader.pro.player.repeatmodechanged";
    public static final String SHUFFLEMODE_CHANGED = "planet.music.reader.pro.player.shufflemodechanged";
    /**
     * Actions matched by commandReceiver and handleCommand; SERVICECMD instead carries one of the
     * CMD* strings in its "command" extra.
     */
    private static final String SERVICECMD = "planet.music.reader.pro.player.musicservicecommand";
    private static final String TOGGLEPAUSE_ACTION = "planet.music.reader.pro.player.togglepause";
    private static final String PAUSE_ACTION = "planet.music.reader.pro.player.pause";
    private static final String STOP_ACTION = "planet.music.reader.pro.player.stop";
    private static final String NEXT_ACTION = "fmusicplayer.musicapps.music.mp3player.next";
    private static final String PREVIOUS_ACTION = "planet.music.reader.pro.player.previous";
    private static final String PREVIOUS_FORCE_ACTION = "planet.music.reader.pro.player.previous.force";
    private static final String REPEAT_ACTION = "planet.music.reader.pro.player.repeat";
    private static final String SHUFFLE_ACTION = "planet.music.reader.pro.player.shuffle";
    private static final String DELETE_NOTIFICATION = "planet.music.reader.pro.player.delete_notification";
    private static final String CLOSE_NOTIFICATION = "planet.music.reader.pro.player.close_notification";
    private static final String ACTION_SHUTDOWN = "planet.music.reader.pro.player.shutdown";
    private static final String NAME = "Music Player";
    private static final String CMDCOMMAND = "command";
    private static final String CMDTOGGLEPAUSE = "togglepause";
    private static final String CMDSTOP = "stop";
    private static final String CMDPAUSE = "pause";
    private static final String CMDPLAY = "play";
    private static final String CMDPREVIOUS = "previous";
    private static final String CMDNEXT = "next";
    /**
     * Channel id used for every notification the service posts, created on demand by
     * createNotificationChannel on Android O and later.
     */
    private static final String NOTIFY_CHANNEL_MUSIC = "music_player_music";

    /**
     * Notification states compared by updateNotification to decide whether to enter or leave the
     * foreground or cancel the notification.
     */
    private static final int NOTIFY_MODE_NONE = 0;
    private static final int NOTIFY_MODE_FOREGROUND = 1;
    private static final int NOTIFY_MODE_BACKGROUND = 2;

    // messages handled by the playback handler
    private static final int TRACK_ENDED = 1;
    private static final int TRACK_WENT_TO_NEXT = 2;
    private static final int RELEASE_WAKELOCK = 3;
    private static final int SERVER_DIED = 4;
    private static final int AUDIO_FOCUS_CHANGE = 5;
    private static final int FADEDOWN = 6;
    private static final int FADEUP = 7;

    // messages handled by the db handler
    private static final int PREPARE_NEXT = 100;
    private static final int OPEN_CURRENT = 101;
    private static final int NOTIFY_CHANGE = 102;
    private static final int PLAY = 103;
    private static final int NOTIFY_UPDATE = 104;
    private static final int UPDATE_MEDIA_SESSION = 105;
    /**
     * The sleep timer tick and the delayed queue reload also go through dbHandler, so they run in
     * order with opening and playing.
     */
    private static final int SLEEP_TIMER_TICK = 110;
    private static final int RELOAD_QUEUE = 111;

    // message sent to registered clients when the player goes idle
    public static final int MSG_PLAYER_IDLE = 8192;

    /**
     * INDEX_NONE marks no current or prepared queue position; the repeat and shuffle values are
     * persisted, and restorePlaybackModes turns any other stored number into the NONE value.
     */
    private static final int INDEX_NONE = -1;
    public static final int REPEAT_ALL = 2;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_NONE = 0;
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int SHUFFLE_AUTO = 2;

    /**
     * The max size allowed for the track history
     */
    private static final int MAX_HISTORY_SIZE = 1000;

    /**
     * Used by schedulePrepare both as the near-end threshold and as the default delay before the
     * next track is prepared.
     */
    private static final long POSITION_UPDATE_INTERVAL = 5000; // milliseconds
    /**
     * Five minutes (300000 ms): the delay of both idle shutdown mechanisms and the window in which
     * isRecentlyActive still counts a paused player as active.
     */
    private static final long IDLE_DELAY = 5 * 60 * 1000;
    /**
     * Artist name whose id findUnknownArtistId looks up so tagged files can be attached to that
     * artist.
     */
    static String UNKNOWN_ARTIST = "<unknown>";

    /**
     * Shared static logger; onCreate assigns it, so it is only usable after the first service
     * creation.
     */
    private static DebugLogger mLogger;

    /**
     * The array order is also the order of trackValues; getters read trackValues at the cursor's
     * column index, which matches because every track cursor is queried or built with exactly this
     * projection.
     */
    private static final String[] TRACK_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
    };
    /**
     * Projection for the one-row album cursor; albumValues follows the same index rule as
     * trackValues.
     */
    private static final String[] ALBUM_COLUMNS = new String[]{
            MediaStore.Audio.AlbumColumns.ALBUM,
            MediaStore.Audio.AlbumColumns.ARTIST,
            MediaStore.Audio.AlbumColumns.LAST_YEAR,
    };
    private static final String[] QUEUE_COLUMNS = new String[]{
            MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.ALBUM_ID,
            MediaStore.Audio.Playlists.Members.TITLE,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Playlists.Members.DURATION
    };
    /**
     * Both are static, so the random picker and the shuffle history survive a service instance;
     * shuffleHistory holds queue positions in normal shuffle and indexes into allSongIds in auto
     * shuffle.
     */
    private static final Shuffler shuffler = new Shuffler();
    private static LinkedList<Integer> shuffleHistory = new LinkedList<>();

    /**
     * Wall-clock time of the last pause, read by isRecentlyActive.
     */
    private long lastPauseTime;
    /**
     * Seconds since the epoch at the last played-time accumulation, or -1 while nothing is being
     * counted.
     */
    private long lastPlayTick;
    /**
     * Total listening seconds, loaded from and saved to the "played_time" preference.
     */
    private long totalPlayedSeconds;
    /**
     * The media session.
     */
    private MediaSessionCompat mediaSession;
    private ComponentName mediaButtonReceiver;
    /**
     * Storage volume id read from the media provider; it is saved with the queue and
     * loadQueueFromDb only restores the queue when the saved value matches.
     */
    private int cardId;
    private PlaybackHandler playbackHandler;
    private DbPlayHandler<MusicService> dbHandler;
    private HandlerThread playbackThread;
    private HandlerThread dbThread;
    private PlaylistStore playlistStore;
    private boolean artworkEnabled;
    private AlbumStore albumStore;
    private ArtistStore artistStore;
    private Handler mainHandler;
    private ArrayList<Messenger> clients;
    private BroadcastReceiver headsetReceiver;
    private ContentObserver mediaObserver;
    private io.reactivex.disposables.Disposable idleTimer;
    Equalizer equalizer;
    /**
     * Glide target that redraws the notification icon once album art loads; onDestroy clears it so
     * a late load does not touch a removed notification.
     */
    NotificationTarget notificationTarget;
    /**
     * Created on a background task in onCreate, so it can still be null right after creation;
     * notifyChange and PlaybackHandler check for that.
     */
    private MusicService.MediaPlayerHolder player;
    private String currentPath;                          //当前播放路径
    /**
     * Partial wake lock that is not reference counted, so a single release undoes any number of
     * acquires; it covers the TRACK_ENDED handling.
     */
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    private PendingIntent shutdownIntent;
    /**
     * True while the idle alarm and timer are armed; cancelIdleShutdown does nothing unless it is
     * set.
     */
    private boolean shutdownPending;
    private NotificationManagerCompat notificationManager;                        //通知栏控制器
    /**
     * Volatile because several threads read it; when non-null it is positioned on its single row,
     * and null means no current track metadata.
     */
    private volatile Cursor trackCursor;
    private volatile Cursor albumCursor;
    private AudioManager audioManager;
    private SharedPreferences prefs;
    private final String[] trackValues = new String[TRACK_COLUMNS.length];
    private final HashMap<String, Integer> trackColumnIndex = new HashMap<>(TRACK_COLUMNS.length);
    private final String[] albumValues = new String[ALBUM_COLUMNS.length];
    private final HashMap<String, Integer> albumColumnIndex = new HashMap<>(ALBUM_COLUMNS.length);
    private final IBinder binder = new MusicServiceStub(this);
    private final ArrayList<QueueEntry> playlist = new ArrayList<>(100);
    private boolean bound = false;
    private boolean playing = false;                    //当前是否正在播放
    private boolean playStarted = false;                //播放指令是否已经发出
    /**
     * Changes only inside updateNotification or removeNotification, and updateNotification
     * compares it with the newly wanted mode.
     */
    private int notifyMode = NOTIFY_MODE_NONE;              //当前播放器所处的状态：NOTIFY_MODE_NONE，NOTIFY_MODE_FOREGROUND，NOTIFY_MODE_BACKGROUND之一
    /**
     * Timestamp shown on the notification; 0 means none is showing or the user dismissed or closed
     * it, which keeps updateNotification from holding a paused foreground notification.
     */
    private long notificationTime = 0L;
    private boolean mediaAvailable = true;                          //是否存在有效的媒体
    private boolean pausedByFocus = false;                  //因为短暂丢失音频焦点而暂停播放
    private boolean transientFlag = false;
    private int queuePos = INDEX_NONE;                        //当前队列位置
    private int preparePos = INDEX_NONE;                        //准备播放队列位置
    /**
     * Retry counter for openCurrentAndMaybeNext skipping unplayable tracks; openFile resets it to
     * 0 on success, and restorePosition sets it to 20 so no skipping happens during restore.
     */
    private int prepareAttempts = 0;                          //准备播放的次数
    /**
     * Incremented on every storage-mounted broadcast and exposed to clients through the binder.
     */
    private int mediaMountCount = 0;
    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;
    /**
     * Passed to stopSelf, so a stop only takes effect if no newer start request has arrived since.
     */
    private int lastStartId = -1;
    /**
     * Wall-clock millisecond at which the sleep timer pauses playback, or -1 when the timer is
     * off.
     */
    private long sleepDeadline = -1;
    /**
     * When non-negative, the sleep timer ends at the end of this track rather than at a fixed
     * time.
     */
    private long sleepNextTrackId = -1;
    /**
     * Ensures only one delayed RELOAD_QUEUE retry is queued when the restored track cannot be
     * found.
     */
    private boolean restorePending = false;
    /**
     * Zero-length array used only as the monitor guarding clients, separate from the service lock.
     */
    private byte[] clientsLock = new byte[0];
    /**
     * Ids of every media store row with IS_MUSIC=1, filled by loadAllSongIds and sampled by
     * fillShuffleQueue in auto shuffle.
     */
    private long[] allSongIds = null;
    /**
     * Audio session the equalizer was last attached to; handlePlay compares the player's session
     * with it.
     */
    private int lastAudioSessionId = -1;

    /**
     * Focus changes are handed to playbackHandler so they are handled on the playback thread, in
     * order with the volume fade messages.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            playbackHandler.obtainMessage(AUDIO_FOCUS_CHANGE, focusChange, 0).sendToTarget();
        }
    };

    private BroadcastReceiver mediaMountReceiver = null;

    /**
     * On screen off while playing, opens the lock screen activity; when not playing and either
     * idle past IDLE_DELAY or with no notification, tells Messenger clients the player is idle.
     * When the user unlocks a secure keyguard, it relays an app broadcast.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (isPlaying()) {
                    Intent intent1 = new Intent(MusicService.this, LockScreenActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                } else if (!isRecentlyActive() || notificationTime == 0) {
                    Message msg = Message.obtain(null, MSG_PLAYER_IDLE);
                    broadcastToClients(msg);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.e(TAG, "User Present");
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.isKeyguardSecure()) {
                    Intent action_user_present = new Intent("planet.music.reader.pro.player.user_present");
                    context.sendBroadcast(action_user_present);
                }
            }

        }
    };

    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Runs each command on a background task; keeping the disposable in subscriptions lets
            // onDestroy cancel commands still pending.
            subscriptions.add(BackgroundTasks.run(() -> handleCommand(intent)));
        }
    };

    /**
     * Returns the ARTIST_ID of the first audio row whose artist equals UNKNOWN_ARTIST, or null
     * when there is no match or the query returns no cursor.
     */
    static String findUnknownArtistId(ContentResolver resolver) {
        String[] projection = new String[] {
                MediaStore.Audio.AudioColumns.ARTIST_ID
        };
        String[] args = new String[] {
                UNKNOWN_ARTIST
        };
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AudioColumns.ARTIST + "=?", args, null);
        String artistId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                artistId = cursor.getString(0);
            }
            cursor.close();
        }
        return artistId;
    }

    /**
     * Returns the album id of the first audio row whose ALBUM equals albumName, or null when none
     * matches; tagFilesByExtension passes a folder name here.
     */
    static String findAlbumId(ContentResolver resolver, String albumName) {
        String[] projection = new String[] {
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };
        String[] args = new String[] { albumName };
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AudioColumns.ALBUM + "=?", args, null);
        String albumId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = cursor.getString(0);
            }
            cursor.close();
        }
        return albumId;
    }

    /**
     * Swallows every exception so a failed tagging pass never stops the queue restore that calls
     * it.
     */
    public static void tagApeFiles(Context context) {
        try {
            tagFilesByExtension(context, "ape");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks files with the given extension that the media store has not typed as audio as music,
     * with MIME type "audio/" plus the extension. Each grouped folder name is then matched against
     * existing albums so the files get that album's id and the unknown artist's id.
     */
    public static void tagFilesByExtension(Context context, String ext) {

        ContentResolver resolver = context.getContentResolver();

        // Holds IS_MUSIC, MEDIA_TYPE and MIME_TYPE, plus ARTIST_ID and ALBUM_ID when those lookups
        // succeed.
        final ContentValues values = new ContentValues(5);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, "audio/" + ext);

        final String whereExtension = MediaStore.Files.FileColumns.DATA + " like ? and " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + " != ?";
        // For ext "ape" the first argument is "%.ape"; the second is the audio media type as text,
        // so the != test skips rows already typed as audio.
        final String[] selectionArgs = new String[] { "%." + ext, "" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO };
        final String[] projection = new String[] { "bucket_display_name" };

        // The selection closes the provider's WHERE parentheses early and appends a group by
        // clause; the third argument fills its placeholder.
        final String groupBy = MediaStore.Files.FileColumns.DATA + " like ? and " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + " != ?) group by (?";
        final String[] groupByArgs = new String[] { "%." + ext, "" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, "bucket_display_name" };

        Cursor existingAlbumsCursor = resolver.query(MediaStore.Files.getContentUri("external"), projection,
                groupBy, groupByArgs, null);

        if (existingAlbumsCursor != null) {
            if (existingAlbumsCursor.moveToFirst()) {
                //update artist to unknown
                String unknownArtistId = findUnknownArtistId(resolver);
                // Without an unknown-artist row, the artist id is left unchanged.
                if (unknownArtistId != null) {
                    values.put(MediaStore.Audio.AudioColumns.ARTIST_ID, unknownArtistId);
                }
                do {
                    // the album id is looked up by the folder name of the files
                    ContentValues albumValues = new ContentValues(values);
                    // A copy of values is made per folder, so an album id found for one folder
                    // does not carry over to the next.
                    String albumId = findAlbumId(resolver, existingAlbumsCursor.getString(0));
                    if (albumId != null) {
                        albumValues.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
                    }
                    // The update repeats the extension and type filter and adds the folder name,
                    // so only the untyped files of that folder change.
                    resolver.update(MediaStore.Files.getContentUri("external"), albumValues,
                            whereExtension + " and bucket_display_name = ?", new String[]{
                                    selectionArgs[0], selectionArgs[1], existingAlbumsCursor.getString(0)});
                } while (existingAlbumsCursor.moveToNext());
            }
            existingAlbumsCursor.close();
        }
    }

    /**
     * Binding cancels any pending idle shutdown; onUnbind rearms it when nothing is playing.
     */
    @Override
    public IBinder onBind(Intent intent) {
        cancelIdleShutdown();
        bound = true;
        return binder;
    }

    /**
     * Saves the queue with its position in the background. When nothing plays and focus did not
     * pause playback, it stops at once if the queue is empty and no track end is pending,
     * otherwise it schedules the idle shutdown. Returning true makes the system call onRebind on
     * the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        BackgroundTasks.run(() -> saveQueueState(true));

        if (!playing && !pausedByFocus) {
            if (playlist.size() <= 0 && !playbackHandler.hasMessages(TRACK_ENDED)) {
                stopSelf(lastStartId);
                return true;
            }
            scheduleIdleShutdown();
            return true;
        }

        return true;
    }

    /**
     * A rebind counts like a first bind: the service is marked bound and the idle shutdown is
     * cancelled.
     */
    @Override
    public void onRebind(Intent intent) {
        cancelIdleShutdown();
        bound = true;
    }

    /**
     * Order matters: both threads are started before their loopers build the handlers,
     * setupShutdownAlarm creates alarmManager before anything schedules a shutdown, and
     * restoreSavedQueue runs last. The player, equalizer and receivers are set up on background
     * tasks, so they may not exist yet when onCreate returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mLogger = DebugLogger.getInstance(this);
        mLogger.log("Music service on create");
        notificationManager = NotificationManagerCompat.from(this);
        playlistStore = PlaylistStore.getInstance();
        albumStore = AlbumStore.getInstance();
        artistStore = ArtistStore.getInstance();
        playbackThread = new HandlerThread("MusicPlayerHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        playbackThread.start();

        dbThread = new HandlerThread("MusicPlayerDbPlayHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        dbThread.start();
        playbackHandler = new PlaybackHandler(this, playbackThread.getLooper());
        dbHandler = new DbPlayHandler<>(this, dbThread.getLooper());

        clients = new ArrayList<>(4);

        // Below Lollipop mediaSession stays null, and every user of it checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupMediaSession();
        }

        prefs = getSharedPreferences("Service", MODE_PRIVATE);

        // lastPlayTick starts at -1 so the first updatePlayedTime only starts counting and adds
        // nothing.
        totalPlayedSeconds = prefs.getLong("played_time", 0);
        lastPlayTick = -1;

        // The player is built off the main thread and wired to playbackHandler so its completion
        // and error events reach the playback thread.
        subscriptions.add(BackgroundTasks.run(() -> {
            player = new MediaPlayerHolder(MusicService.this);
            player.setHandler(playbackHandler);
            equalizer = new Equalizer(MusicService.this);
        }));

        mainHandler = new Handler();
        subscriptions.add(BackgroundTasks.run(() -> {
            registerMediaButtonReceiver();
            registerMediaMountReceiver();
            registerCommandReceiver();
            registerScreenReceiver();
            registerHeadsetReceiver();
            registerMediaObserver();
        }));
        // Reference counting is off so RELEASE_WAKELOCK and onDestroy each drop the lock with one
        // release, however many times it was acquired.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);
        // Also arms the first idle shutdown, so a service started but never bound or played stops
        // after five minutes.
        setupShutdownAlarm();
        restoreSavedQueue();
    }

    /**
     * Pauses when a headset-plug broadcast reports state 0 (unplugged); the null check keeps a
     * second call from registering a second receiver.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            if (isPlaying()) {
                                pause();
                            }
                        }
                    }
                }
            };
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * DELETE_NOTIFICATION, CLOSE_NOTIFICATION and REFRESH are not in this filter; notification
     * PendingIntents target the service itself, so those actions arrive through onStartCommand.
     */
    private void registerCommandReceiver() {
        final IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(SERVICECMD);
        commandFilter.addAction(TOGGLEPAUSE_ACTION);
        commandFilter.addAction(PAUSE_ACTION);
        commandFilter.addAction(STOP_ACTION);
        commandFilter.addAction(NEXT_ACTION);
        commandFilter.addAction(PREVIOUS_ACTION);
        commandFilter.addAction(PREVIOUS_FORCE_ACTION);
        commandFilter.addAction(REPEAT_ACTION);
        commandFilter.addAction(SHUFFLE_ACTION);
        registerReceiver(commandReceiver, commandFilter);
    }

    /**
     * Registers the legacy media button receiver component; handlePlay registers it again on every
     * play.
     */
    private void registerMediaButtonReceiver() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }

    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * The PendingIntent starts this service with ACTION_SHUTDOWN, which onStartCommand turns into
     * stopIfIdle.
     */
    private void setupShutdownAlarm() {
        Intent shutdownIntent = new Intent(this, MusicService.class);
        shutdownIntent.setAction(ACTION_SHUTDOWN);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        this.shutdownIntent = PendingIntent.getService(this, 0, shutdownIntent, 0);

        scheduleIdleShutdown();
    }

    /**
     * The observer is bound to playbackHandler, so onChange runs on the playback thread; it
     * watches the internal and external audio tables including descendant URIs.
     */
    private void registerMediaObserver() {
        mediaObserver = new ContentChangeObserver(playbackHandler);
        this.getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, mediaObserver);
        this.getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    /**
     * Simply reloads cardId; loadQueueFromDb calls it before comparing with the saved id.
     */
    private void refreshCardId() {
        cardId = loadCardId();
    }

    /**
     * Setup the media session and instantiate its associated variables.
     */
    private void setupMediaSession() {
        // Transport controls from the session go to the same pause, play, seek, next and previous
        // methods as the command intents. Media button events are re-sent as broadcasts to
        // MediaButtonIntentReceiver, and returning true stops the session's default button
        // handling.
        try {
            mediaSession = new MediaSessionCompat(this, NAME);
            mediaSession.setCallback(
                    new MediaSessionCompat.Callback() {

                        @Override
                        public void onPause() {
                            pause();
                            // Clearing the flag after an explicit pause means a later focus gain
                            // does not resume playback on its own.
                            pausedByFocus = false;
                        }

                        @Override
                        public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
                            // forward the event to the media button receiver
                            Intent intent = new Intent(mediaButtonEvent);
                            intent.setComponent(mediaButtonReceiver);
                            sendBroadcast(intent);
                            return true;
                        }

                        @Override
                        public void onPlay() {
                            play();
                        }

                        @Override
                        public void onSeekTo(final long pos) {
                            seekTo(pos);
                        }

                        @Override
                        public void onSkipToNext() {
                            next(true);
                        }

                        @Override
                        public void onSkipToPrevious() {
                            // Session skip-back passes false, unlike the notification's forced
                            // previous action.
                            previous(false);
                        }

                        // Stop here means pause, rewind to the start and stop the service if
                        // nothing else keeps it busy.
                        @Override
                        public void onStop() {
                            pause();
                            pausedByFocus = false;
                            seekTo(0);
                            stopIfIdle();
                        }
                    });

            // Declares that this session handles media buttons and transport controls.
            int flags = MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;
            mediaSession.setFlags(flags);
        } catch (IllegalArgumentException ex) {
            // the media session stays unavailable
        }
    }

    /**
     * Tears down in dependency order: background tasks and the Glide target, the player, played
     * time (saved), the alarm, both handler queues before their threads quit, audio focus, the
     * session, observers, receivers and clients. The outer catch makes sure the wake lock release
     * and super.onDestroy still run if any step throws.
     */
    @Override
    public void onDestroy() {
        try {
            subscriptions.clear();
            if (notificationTarget != null) {
                Glide.clear(notificationTarget);
            }

            if (player != null) {
                Equalizer.setSessionEnabled(this, true, getAudioSession());
                player.release();
            }
            // Adds the seconds since the last tick if playing, stops counting and persists the
            // total.
            updatePlayedTime(playing, false, true);
            alarmManager.cancel(shutdownIntent);


            // Queues are emptied before the threads quit, so no stale open or play message runs
            // during shutdown.
            playbackHandler.removeCallbacksAndMessages(null);
            dbHandler.removeCallbacksAndMessages(null);
            // quitSafely lets messages already due finish before the looper stops; older platforms
            // only have quit.
            if (AlbumArtUris.supportsQuitSafely()) {
                playbackThread.quitSafely();
                dbThread.quitSafely();
            } else {
                playbackThread.quit();
                dbThread.quit();
            }

            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.release();
            }
            if (mediaObserver != null)
                this.getContentResolver().unregisterContentObserver(mediaObserver);

            closeCursors();
            // Unregistering a receiver that was never registered throws, and the receivers are
            // registered on a background task, so failures here are only logged.
            try {
                unregisterReceiver(commandReceiver);
                unregisterReceiver(screenReceiver);
                unregisterHeadsetReceiver();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (mediaMountReceiver != null) {
                unregisterReceiver(mediaMountReceiver);
                mediaMountReceiver = null;
            }


            synchronized (clientsLock) {
                clients.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        wakeLock.release();
        if (equalizer != null)
            equalizer.release();
        super.onDestroy();
    }

    /**
     * Records startId for stopSelf. An ACTION_SHUTDOWN intent from the idle alarm runs stopIfIdle
     * and returns; other intents run handleCommand in the background only when storage permission
     * is held. Every call rearms the idle shutdown, and intents flagged "frommediabutton" also go
     * to MediaButtonIntentReceiver.handleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        if (intent != null) {
            //停止服务时，允许系统杀死他
            if (ACTION_SHUTDOWN.equals(intent.getAction())) {
                // The alarm has fired, so nothing is pending any more and a later cancel does not
                // need to touch it.
                shutdownPending = false;
                subscriptions.add(BackgroundTasks.run(this::stopIfIdle));
                return START_NOT_STICKY;
            }

            if (PermissionUtils.hasStoragePermission(this)) {
                io.reactivex.disposables.Disposable task = BackgroundTasks.run(() -> {
                    handleCommand(intent);
                });
                subscriptions.add(task);
            }
        }
        // Make sure the service will shut down on its own if it was
        // just started but not bound to and nothing is playing
        scheduleIdleShutdown();

        if (intent != null && intent.getBooleanExtra("frommediabutton", false)) {
            MediaButtonIntentReceiver.handleIntent(intent);
        }

        // Don't restart the service if it dies
        return START_NOT_STICKY;
    }

    /**
     * Scrobbles to Last.fm only when a user session exists. The timestamp is now minus the track
     * duration in seconds: a 180000 ms track at 1000000000000 ms gives (1000000000000 - 180000) /
     * 1000 = 999999820.
     */
    void scrobbleTrack() {
        LastfmUserSession session = LastfmUserSession.getSession(this);
        if (session != null) {
            Log.d("Scrobble", "to LastFM");
            LastFmClient.getInstance(this).scrobble(new ScrobbleQuery(
                    getCurrentArtist(),
                    getCurrentTitle(),
                    (System.currentTimeMillis() - getDurationMs()) / 1000)
            );
        }
    }

    /**
     * Does nothing while playing, focus-paused or with a TRACK_ENDED pending. Otherwise it drops
     * the notification, focus and session activity. When unbound, it saves the queue on the single
     * scheduler and then calls stopSelf on the main thread, even if saving failed.
     */
    private void stopIfIdle() {
        if (!isPlaying() && !pausedByFocus && !playbackHandler.hasMessages(TRACK_ENDED)) {
            removeNotification();
            audioManager.abandonAudioFocus(focusListener);
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(false);
            }
            if (!bound) {

                io.reactivex.disposables.Disposable task = io.reactivex.Completable.fromAction(() -> {
                    saveQueueState(true);
                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.single())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> stopSelf(lastStartId), error -> {
                            error.printStackTrace();
                            stopSelf(lastStartId);
                        });

                subscriptions.add(task);
            }
        }
    }

    /**
     * The "command" extra is read only for SERVICECMD, so each branch matches either that command
     * or a direct action. The "Sender" extra only chooses which status label
     * PlaybackUtils.showStatus records.
     */
    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        final String command = SERVICECMD.equals(action) ? intent.getStringExtra(CMDCOMMAND) : null;
        String sender = intent.getStringExtra("Sender");
        mLogger.log("handleCommandIntent: action = " + action + ", command = " + command);
        Log.e(TAG, "handleCommandIntent: action = " + action + ", command = " + command);
        // Next is forced, so the end of the list wraps instead of stopping.
        if (CMDNEXT.equals(command) || NEXT_ACTION.equals(action)) {
            if ("Notification".equals(sender)) {
                PlaybackUtils.showStatus(this, "通知栏播放器", "下一曲");
            } else if ("SmallWidget".equals(sender)) {
                PlaybackUtils.showStatus(this, "小插件播放器", "下一曲");
            } else if ("StandardWidget".equals(sender)) {
                PlaybackUtils.showStatus(this, "标准小插件播放器", "下一曲");
            }
            next(true);
        } else if (CMDPREVIOUS.equals(command) || PREVIOUS_ACTION.equals(action) || PREVIOUS_FORCE_ACTION.equals(action)) {
            if ("Notification".equals(sender)) {
                PlaybackUtils.showStatus(this, "通知栏播放器", "上一曲");
            } else if ("SmallWidget".equals(sender)) {
                PlaybackUtils.showStatus(this, "小插件播放器", "上一曲");
            } else if ("StandardWidget".equals(sender)) {
                PlaybackUtils.showStatus(this, "标准小插件播放器", "上一曲");
            }
            // Only PREVIOUS_FORCE_ACTION passes true; the plain previous action and command pass
            // false.
            previous(PREVIOUS_FORCE_ACTION.equals(action));
        } else if (CMDTOGGLEPAUSE.equals(command) || TOGGLEPAUSE_ACTION.equals(action)) {
            if (isPlaying()) {
                if ("Notification".equals(sender)) {
                    PlaybackUtils.showStatus(this, "通知栏播放器", "暂停");
                } else if ("SmallWidget".equals(sender)) {
                    PlaybackUtils.showStatus(this, "小插件播放器", "暂停");
                } else if ("StandardWidget".equals(sender)) {
                    PlaybackUtils.showStatus(this, "标准小插件播放器", "暂停");
                }
                pause();
                // An explicit pause clears pausedByFocus so regaining focus will not restart
                // playback.
                pausedByFocus = false;
            } else {
                if ("Notification".equals(sender)) {
                    PlaybackUtils.showStatus(this, "通知栏播放器", "播放");
                } else if ("SmallWidget".equals(sender)) {
                    PlaybackUtils.showStatus(this, "小插件播放器", "播放");
                } else if ("StandardWidget".equals(sender)) {
                    PlaybackUtils.showStatus(this, "标准小插件播放器", "播放");
                }
                play();
            }
        } else if (CMDPAUSE.equals(command) || PAUSE_ACTION.equals(action)) {
            pause();
            pausedByFocus = false;
        } else if (CMDPLAY.equals(command)) {
            play();
        } else if (CMDSTOP.equals(command) || STOP_ACTION.equals(action)) {
            // Stop is a pause, a rewind and an idle check, not a release of the queue.
            pause();
            pausedByFocus = false;
            seekTo(0);
            stopIfIdle();
        } else if (REPEAT_ACTION.equals(action)) {
            toggleRepeat();
        } else if (SHUFFLE_ACTION.equals(action)) {
            toggleShuffle();
        } else if (DELETE_NOTIFICATION.equals(action)) {
            // Dismissing the notification zeroes its time, so updateNotification no longer keeps
            // it while paused.
            notificationTime = 0;
        } else if (CLOSE_NOTIFICATION.equals(action)) {
            if ("Notification".equals(sender)) {
                PlaybackUtils.showStatus(this, "通知栏播放器", "关闭");
            }
            // Closing zeroes the time before pausing, so the pause's notification update drops the
            // foreground notification.
            notificationTime = 0;
            pause();
        } else if (REFRESH.equals(action)) {
            refresh();
            // A widget refresh briefly enters the foreground with an empty notification on the
            // music channel; the posted main-thread task then leaves the foreground and cancels
            // notification id 1000.
            if ("Widget".equals(sender)) {
                Log.e(TAG, "Refresh from widget");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();
                }
                startForeground(1000, new NotificationCompat.Builder(this, NOTIFY_CHANNEL_MUSIC).build());
                mainHandler.post(() -> {
                    stopForeground(true);
                    notificationManager.cancel(1000);
                });
            }
        }

    }

    /**
     * Coalesces notification updates: at most one NOTIFY_UPDATE is pending, and it fires 200 ms
     * later by posting updateNotification to the main thread.
     */
    private void postNotifyUpdate() {
        if (!dbHandler.hasMessages(NOTIFY_UPDATE)) {
            Message msg = Message.obtain(dbHandler, NOTIFY_UPDATE);
            dbHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Wants a foreground notification while playing, or while paused within IDLE_DELAY with a
     * notification still shown. Leaving the foreground removes the notification; going from a
     * plain notification to none cancels it. The notification is built on the single scheduler and
     * posted on the main thread, while notifyMode is updated at once.
     */
    private void updateNotification() {
        synchronized (this) {
            int newNotifyMode = NOTIFY_MODE_NONE;
            final boolean playing = isPlaying();
            if (playing || isRecentlyActive() && notificationTime != 0) {
                newNotifyMode = NOTIFY_MODE_FOREGROUND;
            }
            Log.e(TAG, "Notify mode:" + newNotifyMode + " old:" + notifyMode);
            // The service's hash code is the notification id, matched by removeNotification's
            // cancel.
            final int id = hashCode();
            if (notifyMode != newNotifyMode) {
                if (notifyMode == NOTIFY_MODE_FOREGROUND) {
                    // Both branches remove the notification whenever the new mode is not
                    // foreground.
                    if (AlbumArtUris.supportsStopForegroundFlag()) {
                        stopForeground(newNotifyMode != NOTIFY_MODE_FOREGROUND);
                    } else {
                        stopForeground(newNotifyMode == NOTIFY_MODE_NONE ||
                                newNotifyMode == NOTIFY_MODE_BACKGROUND);
                    }
                } else if (newNotifyMode == NOTIFY_MODE_NONE) {
                    // Entering the none state from a non-foreground mode cancels any posted
                    // notification and forgets its time.
                    notificationManager.cancel(id);
                    notificationTime = 0;
                }
            }

            if (newNotifyMode != NOTIFY_MODE_NONE) {
                final int finalNewNotifyMode = newNotifyMode;

                // Building runs off the main thread; startForeground and notify run back on the
                // main thread once the notification is ready.
                io.reactivex.Single.fromCallable(() -> {
                    return buildNotification(id);
                }).subscribeOn(io.reactivex.schedulers.Schedulers.single())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(notification -> {
                            if (finalNewNotifyMode == NOTIFY_MODE_FOREGROUND) {
                                this.startForeground(id, notification);
                            } else if (finalNewNotifyMode == NOTIFY_MODE_BACKGROUND) {
                                notificationManager.notify(id, notification);
                            }
                        }, error -> {
                            error.printStackTrace();
                        });
            }
            notifyMode = newNotifyMode;
        }
    }

    /**
     * Leaves the foreground, cancels the notification and resets its time and mode, so the next
     * update starts from scratch.
     */
    private void removeNotification() {
        stopForeground(true);
        notificationManager.cancel(hashCode());
        notificationTime = 0;
        notifyMode = NOTIFY_MODE_NONE;
    }

    /**
     * Returns 0 without storage permission; otherwise readFsId returns the provider's fs_id, or 0
     * when the query gives no row or throws.
     */
    private int loadCardId() {
        if (PermissionUtils.hasStoragePermission(this)) {
            return readFsId();
        }
        return 0;
    }

    private int readFsId() {
        ContentResolver resolver = getContentResolver();
        int id = 0;
        try {
            final Uri contentUri = Uri.parse("content://media/external/fs_id");
            Cursor cursor = resolver.query(contentUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Called when we receive a ACTION_MEDIA_EJECT notification.
     *
     * @param storagePath path to external storage
     */
    public void onMediaEjected(String storagePath) {
        // Stops into the idle state, clearing cursors and the player, then schedules queue and
        // meta broadcasts so clients see that no track is available.
        stopPlayer(true);

        scheduleBroadcast(QUEUE_CHANGED);
        scheduleBroadcast(META_CHANGED);
    }

    /**
     * On eject, saves the queue first, because saveQueueState returns early once mediaAvailable is
     * false. On mount, reloads the card id, re-allows a reload retry, restores the queue and
     * announces it. The "file" data scheme is needed because these broadcasts carry a file URI.
     */
    public void registerMediaMountReceiver() {
        if (mediaMountReceiver == null) {
            mediaMountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        saveQueueState(true);
                        mediaAvailable = false;
                        onMediaEjected(intent.getData().getPath());
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        mediaMountCount++;
                        cardId = loadCardId();
                        restorePending = false;
                        restoreSavedQueue();
                        mediaAvailable = true;
                        scheduleBroadcast(QUEUE_CHANGED);
                        scheduleBroadcast(META_CHANGED);
                    }
                }
            };
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addDataScheme("file");
            registerReceiver(mediaMountReceiver, mediaFilter);
        }
    }

    /**
     * Arms two timers for IDLE_DELAY from now: a wake-up alarm that starts the service with
     * ACTION_SHUTDOWN, and an in-process Rx timer. Any previous Rx timer is disposed, so each call
     * pushes the deadline five minutes out. When the timer fires it runs stopIfIdle and disarms
     * the alarm.
     */
    private void scheduleIdleShutdown() {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + IDLE_DELAY,
                shutdownIntent);
        if (idleTimer != null && !idleTimer.isDisposed()) {
            idleTimer.dispose();
        }

        idleTimer = io.reactivex.Completable.timer(IDLE_DELAY, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    subscriptions.add(BackgroundTasks.run(this::stopIfIdle));
                    cancelIdleShutdown();
                }, Throwable::printStackTrace);

        shutdownPending = true;
    }

    /**
     * Only acts while a shutdown is pending; it cancels the alarm and disposes the Rx timer
     * together.
     */
    private void cancelIdleShutdown() {
        if (shutdownPending) {
            if (alarmManager != null) {
                alarmManager.cancel(shutdownIntent);
            }
            shutdownPending = false;
            if (idleTimer != null) {
                idleTimer.dispose();
                idleTimer = null;
            }
        }
    }

    /**
     * Stops playback.
     *
     * @param goToIdle True to go to the idle state, false otherwise
     */
    private synchronized void stopPlayer(boolean goToIdle) {
        // Resets the player only if prepared, forgets the path and closes the cursors, so metadata
        // getters return null afterwards. With goToIdle it also marks playback stopped without a
        // broadcast and sends MSG_PLAYER_IDLE to Messenger clients.
        TimingLogger t = new TimingLogger("TEST", "stop " + goToIdle);
        if (player.isPrepared()) {
            player.reset();
        }
        t.addSplit("player stop");
        currentPath = null;
        this.closeCursors();
        t.addSplit("closeCursor");
        if (goToIdle) {
            setPlayState(false, false);
            broadcastToClients(Message.obtain(null, MSG_PLAYER_IDLE));
        }
        t.addSplit("end");
        t.dumpToLog();
    }

    /**
     * Removes the inclusive range start..end and returns the count removed, keeping queuePos on
     * the same entry. For example, with ten entries, queuePos 7 and range 2..4, queuePos becomes 7
     * - 3 = 4. Shuffle history entries inside the range are dropped and later ones are shifted
     * down.
     */
    private int removeRangeFromQueue(int start, int end) {
        synchronized (this) {
            if (end < start) {
                return 0;
            }
            // A negative start is raised to 0; otherwise an end past the list is pulled back to
            // the last index.
            if (start < 0) {
                start = 0;
            } else if (end >= playlist.size()) {
                end = playlist.size() - 1;
            }
            boolean currentTrackRemoved = false;
            // When the current track is inside the range, the position first moves to start, the
            // entry that follows the removed block.
            if (start <= queuePos && queuePos <= end) {
                // 当前播放歌曲被移除
                currentTrackRemoved = true;
                queuePos = start;
            } else if (queuePos > end) {
                queuePos -= end - start + 1;
            }
            int totalRemoveCount = end - start + 1;
            // Removing the whole list resets both positions and the shuffle history instead of
            // removing entries one by one.
            if (start == 0 && end == playlist.size() - 1) {
                queuePos = INDEX_NONE;
                preparePos = INDEX_NONE;
                playlist.clear();
                shuffleHistory.clear();
            } else {
                // 将播放列表里的数据移除掉
                for (int loop = 0; loop < totalRemoveCount; loop++) {
                    // Removing at start repeatedly works because each removal shifts the next
                    // victim down into that index.
                    playlist.remove(start);
                }

                // 将播放历史的数据移除掉
                ListIterator<Integer> historyIterator = shuffleHistory.listIterator();
                while (historyIterator.hasNext()) {
                    int interval = historyIterator.next();
                    if (interval >= start && interval <= end) {
                        historyIterator.remove();
                    } else if (interval > end) {
                        // A position after the range moves down by the count: with range 2..4,
                        // history entry 7 becomes 4.
                        historyIterator.set(interval - totalRemoveCount);
                    }
                }
            }

            if (currentTrackRemoved) {
                // 如果当前播放的音乐被移除
                if (playlist.size() == 0) {
                    stopPlayer(true);
                    queuePos = INDEX_NONE;
                    closeCursors();
                } else {
                    // In shuffle the replacement track is a forced shuffle pick; otherwise it is
                    // the entry now at start, wrapping to 0 if the removed block ended the list.
                    if (shuffleMode != SHUFFLE_NONE) {
                        queuePos = nextIndex(true);
                    } else if (queuePos >= playlist.size()) {
                        queuePos = 0;
                    }
                    // The playing state is read first so playback resumes on the replacement
                    // track.
                    final boolean wasPlaying = isPlaying();
                    stopPlayer(false);
                    // Open and play are both queued on dbHandler, so the open runs before the play
                    // message.
                    scheduleOpenCurrentNow();
                    if (wasPlaying) {
                        play();
                    }
                }
                scheduleBroadcast(META_CHANGED);
            }
            return totalRemoveCount;
        }
    }

    /**
     * insertPos below zero replaces the whole queue; Integer.MAX_VALUE appends. Entries equal to
     * one already queued, by QueueEntry equality, are moved rather than duplicated, except when
     * appending: a match after the current position stays put and the new copy is dropped.
     */
    private void insertQueue(long[] trackIds, int insertPos,
                             long sourceId, AlbumArtUris.ShuffleSource sourceType) {
        final int len = trackIds.length;
        // seen marks append mode, checked before insertPos is clamped to the list size.
        final boolean seen = insertPos == Integer.MAX_VALUE;
        if (insertPos < 0) {
            playlist.clear();
            insertPos = 0;
        }
        // Make room for the tracks being inserted
        playlist.ensureCapacity(playlist.size() + len);
        // Sanity check the insert position
        if (insertPos > playlist.size()) {
            insertPos = playlist.size();
        }
        final ArrayList<QueueEntry> tobeadded = new ArrayList<>(len);
        for (int i = 0; i < trackIds.length; i++) {
            final QueueEntry e = new QueueEntry(trackIds[i], sourceId, sourceType, i);

            // Example of append: queue [A,B,C] at position 2 (C), adding A found at 0. Because 0 <
            // 2, queuePos becomes 1 and A is removed, the clamped insertPos drops from 3 to 2, and
            // A is re-added there, giving [B,C,A] with C still current.
            final int removeIndex = playlist.indexOf(e);
            if (removeIndex >= 0) {
                if (!seen) {
                    playlist.remove(removeIndex);
                    // Removing an entry before the insertion point shifts that point down by one,
                    // and the current position too when the entry came before it.
                    if (removeIndex < insertPos) {
                        insertPos--;
                        if (removeIndex < queuePos) {
                            queuePos--;
                        }
                    }
                    tobeadded.add(e);
                } else if (removeIndex < queuePos) {
                    queuePos--;
                    playlist.remove(removeIndex);
                    insertPos--;
                    tobeadded.add(e);
                }
            } else {
                tobeadded.add(e);
            }
        }
        // All new entries go in as one block, keeping the order of trackIds.
        playlist.addAll(insertPos, tobeadded);

        // An empty queue after insertion leaves no current track, so cursors are closed and
        // clients told the metadata changed.
        if (playlist.size() == 0) {
            closeCursors();
            scheduleBroadcast(META_CHANGED);
        }
    }

    /**
     * getCurrentTrackId returns -1 when the player is not prepared, so the query "_id=-1" matches
     * nothing and the cursors end up null.
     */
    private void updateCursorForCurrentTrack() {
        updateCursorById(getCurrentTrackId());
    }

    private void updateCursorById(long id) {
        // The id is concatenated into the selection and no selection arguments are passed.
        reloadTrackCursor(BaseColumns._ID + "=" + id, null);
    }

    /**
     * Copies the current row of the track cursor into the track values.
     */
    private void updateTrackValues() {
        // Caches the cursor row so getters do not touch the cursor. Null id columns become "-1",
        // so Long.parseLong in the getters returns -1 instead of throwing on null.
        if (trackCursor == null) {
            Arrays.fill(trackValues, null);
            trackColumnIndex.clear();
        } else {
            for (int i = 0; i < TRACK_COLUMNS.length; i++) {
                final int index = trackCursor.getColumnIndex(TRACK_COLUMNS[i]);
                trackColumnIndex.put(TRACK_COLUMNS[i], index);
                trackValues[i] = trackCursor.getString(index);
                // _ID, ALBUM_ID and ARTIST_ID all end with "_id", so these are the columns the
                // getters parse as numbers.
                if (trackValues[i] == null && TRACK_COLUMNS[i].endsWith("_id")) {
                    trackValues[i] = "-1";
                }
            }
        }
    }

    /**
     * Closes both cursors first, loads the first matching track row, caches it and loads the
     * matching album row. Any exception is logged, leaving whatever cursors were loaded before it.
     */
    private void reloadTrackCursor(String where, String[] selectionValues) {
        final TimingLogger t = new TimingLogger("TEST", "updateCursor");
        synchronized (this) {
            try {
                closeCursors();
                trackCursor = queryFirstRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        TRACK_COLUMNS, where, selectionValues);
                updateTrackValues();
                t.addSplit("updateCursor");
                loadAlbumCursor();
                t.addSplit("updateAlbumCursor");
                t.dumpToLog();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as reloadTrackCursor but for a single content URI; the album lookup runs after the lock
     * is released.
     */
    private void loadTrackCursorFromUri(Uri uri) {
        synchronized (this) {
            closeCursors();
            trackCursor = queryFirstRow(uri, TRACK_COLUMNS, null, null);
            updateTrackValues();
        }
        loadAlbumCursor();
    }

    /**
     * Same caching as updateTrackValues, but without the "-1" substitution because no album column
     * is parsed as a number.
     */
    private void updateAlbumValues() {
        if (albumCursor == null) {
            Arrays.fill(albumValues, null);
            albumColumnIndex.clear();
        } else {
            for (int i = 0; i < ALBUM_COLUMNS.length; i++) {
                final int index = albumCursor.getColumnIndex(ALBUM_COLUMNS[i]);
                albumColumnIndex.put(ALBUM_COLUMNS[i], index);
                albumValues[i] = albumCursor.getString(index);
            }
        }
    }

    /**
     * getCurrentAlbumId is -1 when there is no track cursor or its album id was null, and then no
     * album is queried.
     */
    private void loadAlbumCursor() {
        long albumId = getCurrentAlbumId();
        if (albumId >= 0) {
            albumCursor = queryFirstRow(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    ALBUM_COLUMNS, BaseColumns._ID + "=" + albumId, null);
        } else {
            albumCursor = null;
        }
        updateAlbumValues();
    }


    /**
     * Returns a cursor already moved to its first row, or null; empty cursors are closed here, so
     * callers only need a null check.
     */
    private Cursor queryFirstRow(Uri uri, String[] columns, String selection,
                                 String[] selectionArgs) {
        final Cursor c = getContentResolver().query(uri, columns, selection, selectionArgs, null);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        return c;
    }

    /**
     * Closes the cursor.
     */
    private synchronized void closeCursors() {
        // The cached values are cleared with the cursors so nothing from a closed row is returned.
        if (trackCursor != null) {
            trackCursor.close();
            trackCursor = null;
            updateTrackValues();
        }
        if (albumCursor != null) {
            albumCursor.close();
            albumCursor = null;
            updateAlbumValues();
        }
    }

    /**
     * The flag given to scheduleOpen reaches openCurrentAndMaybeNext as openNext, so this variant
     * also prepares the following track.
     */
    private void scheduleOpenCurrentNow() {
        scheduleOpen(true);
    }

    private void scheduleOpen(boolean playNow) {
        // arg1 carries the flag through the message, since Message holds only ints and an object.
        Message m = Message.obtain(dbHandler, OPEN_CURRENT, playNow ? 1 : 0, 0);
        m.sendToTarget();
    }

    /**
     * Opens the current track in the queue for playback
     *
     * @param openNext Whether or not to prep the next track
     */
    private void openCurrentAndMaybeNext(boolean openNext) {
        // Opens the queue entry at queuePos, skipping forward over unplayable tracks up to ten
        // times when the queue has more than one entry. If nothing opens, it arms the idle
        // shutdown and reports playback stopped. If a track opens, it optionally prepares the next
        // one. When the player had been unprepared and now is, clients get META_CHANGED.
        TimingLogger t = new TimingLogger("TEST", "handleOpenCurrentAndMaybeNext " + openNext);
        synchronized (this) {
            closeCursors();
            // An empty queue or an out-of-range position leaves everything closed and returns.
            if (playlist.size() == 0 || queuePos < 0 || queuePos >= playlist.size()) {
                // 参数错误
                t.dumpToLog();
                return;
            }

            // Remembers whether the player was unprepared before this open, which decides the
            // META_CHANGED broadcast at the end.
            final boolean shouldBePlaying = (player.isPrepared() == false);
            stopPlayer(false);
            t.addSplit("stop");
            updateCursorById(playlist.get(queuePos).trackId);
            t.addSplit("updateCursor");

            boolean fileNotFound = true;
            while (true) {
                // With the cursor loaded, openFile skips its lookup and hands the cursor's DATA
                // path straight to the player.
                if (trackCursor != null && openFile(getCurrentPath())) {
                    fileNotFound = false;
                    break;
                }
                closeCursors();
                // The counter lives across calls and only resets after success or giving up, so 10
                // failures in a row, even across calls, end the skipping.
                if (prepareAttempts++ < 10 && playlist.size() > 1) {
                    // 查找下一首开始播放
                    int pos = nextIndex(false);
                    // A negative index means the automatic next step reached the end without
                    // repeat, so the search stops.
                    if (pos < 0) {
                        // 当前已经是播放列表的最后一首，跳出
                        break;
                    } else {
                        queuePos = pos;
                        stopPlayer(false);
                        queuePos = pos;
                        updateCursorById(playlist.get(queuePos).trackId);
                    }
                } else {
                    // Giving up resets the counter so the next open starts a fresh set of retries.
                    prepareAttempts = 0;
                    Log.w(TAG, "Failed to open file for playback");
                    break;
                }
            }
            t.addSplit("openFile");
            if (fileNotFound) {
                // No playable track was found, so the service may stop after the idle delay, and
                // clients hear that playback stopped.
                scheduleIdleShutdown();
                if (playing) {
                    playing = false;
                    scheduleBroadcast(PLAYSTATE_CHANGED);
                }
            } else if (openNext) {
                // The following track is prepared only after the current one opened.
                openNextTrack();
            }
            if (shouldBePlaying && player.isPrepared()) {
                scheduleBroadcast(META_CHANGED);
            }
        }
        t.addSplit("end");
        t.dumpToLog();
    }

    /**
     * Broadcasts the TRACK_ERROR message with the correct track name.
     */
    private void broadcastTrackError(String trackName) {
        // The track name goes in the "trackname" extra; openFile passes the title or, when empty,
        // the path.
        final Intent error = new Intent(TRACK_ERROR);
        error.putExtra("trackname", trackName);
        sendBroadcast(error);
    }

    /**
     * 根据当前播放的模式取得下一曲歌曲在播放列表中的索引
     */
    private int nextIndex(boolean forward) {
        // forward is true for user skips and false for automatic advances at track end. Returns
        // INDEX_NONE for an empty queue or when playback should stop.
        if (playlist == null || playlist.isEmpty()) {
            return INDEX_NONE;
        }

        // 每一曲播放完毕之后，对于单句循环，当前播放的歌曲继续播放
        // 对于用户主动播放下一曲，REPEAT_CURRENT模式中当前播放的歌曲需要继续播放
        if (!forward && repeatMode == REPEAT_CURRENT) {
            // Repeat-one on an automatic advance replays the current entry, or starts at 0 when
            // there is none.
            if (queuePos < 0) {
                return 0;
            }
            return queuePos;

        } else if (shuffleMode == SHUFFLE_NORMAL) {
            // 随机播放模式
            final int plsize = playlist.size();
            // Weights count how often each position appears in the history, plus one for the
            // current track; a pick is made uniformly among the least-weighted positions. With
            // four entries, history [0,2] and queuePos 1, the weights are [1,1,1,0], so position 3
            // is chosen.
            final int[] weights = new int[plsize];
            for (int i = 0; i < plsize; i++) {
                weights[i] = 0;
            }

            final int histsize = shuffleHistory.size();
            for (int i = 0; i < histsize; i++) {
                final int pos = shuffleHistory.get(i);
                if (pos >= 0 && pos < plsize) {
                    weights[pos]++;
                }
            }

            if (queuePos >= 0 && queuePos < plsize) {
                weights[queuePos]++;
            }

            int minWeight = Integer.MAX_VALUE;
            int lenWithMinWeight = 0;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] < minWeight) {
                    minWeight = weights[i];
                    lenWithMinWeight = 1;
                } else if (weights[i] == minWeight) {
                    lenWithMinWeight++;
                }
            }

            // When every position has the same positive weight, everything has played equally, so
            // an automatic advance without repeat-all ends. For example, three entries, history
            // [0,1] and queuePos 2 give [1,1,1] and INDEX_NONE.
            if (minWeight > 0 && lenWithMinWeight == plsize
                    && repeatMode != REPEAT_ALL && !forward) {
                return INDEX_NONE;
            }

            // toPick is the rank among the least-weighted positions; the loop counts down to that
            // position.
            int toPick = shuffler.nextInt(lenWithMinWeight);
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] == minWeight) {
                    if (toPick == 0) {
                        return i;
                    }
                    toPick--;
                }
            }

            return INDEX_NONE;
        } else if (shuffleMode == SHUFFLE_AUTO) {
            //auto-shuffle模式
            fillShuffleQueue();
            // Auto shuffle first tops up the queue with random songs, then always moves one step
            // forward.
            return queuePos + 1;

        } else {
            //其它模式
            if (queuePos >= playlist.size() - 1) {
                // At the last entry an automatic advance without repeat stops, while repeat-all or
                // a forced skip wraps to 0.
                if (repeatMode == REPEAT_NONE && !forward) {
                    // end of list and no repeat
                    return INDEX_NONE;
                } else if (repeatMode == REPEAT_ALL || forward) {
                    // go back to the top
                    return 0;
                }
            } else {
                // go to the next track
                return queuePos + 1;
            }
        }
        // Also reached at the last entry when none of the cases above applies, such as repeat-one
        // with an automatic advance.
        return INDEX_NONE;
    }

    /**
     * 将播放列表中的下一首歌曲加入准备播放的队列
     */
    private void openNextTrack() {
        // Selects the following position from the current modes and hands it to schedulePrepare.
        schedulePrepare(nextIndex(false));
    }

    /**
     * Records the position to prepare next; the next track is set only when
     * the current one is less than POSITION_UPDATE_INTERVAL from its end.
     */
    private synchronized void schedulePrepare(int position) {
        // The target is always updated, but a second message is not queued while one is pending,
        // so the pending message prepares whichever position was set last.
        preparePos = position;
        if (!dbHandler.hasMessages(PREPARE_NEXT)) {
            Message msg = Message.obtain(dbHandler, PREPARE_NEXT);
            // With 200000 ms duration and position 197000, 3000 ms remain, which is below 5000, so
            // the prepare message fires at once.
            long delay = (player.isPrepared() && POSITION_UPDATE_INTERVAL > player.getDuration() - player.getPosition())
                    ? 0 : POSITION_UPDATE_INTERVAL;
            dbHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void setPreparedDataSource() {
        synchronized (this) {
            // A valid prepared position becomes a media store content URI, for id 42 the external
            // audio URI followed by "/42"; anything else clears the next player.
            if (preparePos >= 0 && playlist != null && preparePos < playlist.size()) {
                long id = playlist.get(preparePos).trackId;
                player.setNext(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
            } else {
                player.setNext(null);
            }
        }
    }

    /**
     * Reads every IS_MUSIC id into allSongIds and returns true. An empty result or a runtime error
     * returns false and leaves any earlier array in place.
     */
    private boolean loadAllSongIds() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID},
                    MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
            // The cursor starts before its first row, so each moveToNext steps to the next id.
            if (cursor != null && cursor.getCount() != 0) {
                long[] songIds = new long[cursor.getCount()];
                for (int i = 0; i < songIds.length; i++) {
                    cursor.moveToNext();
                    songIds[i] = cursor.getLong(0);
                }
                allSongIds = songIds;
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps roughly seven entries from the current one to the end of the queue by adding random
     * library songs, and trims played entries from the head. The history stores indexes into
     * allSongIds, so recently picked songs are avoided.
     */
    private void fillShuffleQueue() {
        boolean changed = false;

        if (queuePos > 10) {
            // Trimming keeps eight played entries before the current one: queuePos 12 removes
            // positions 0..3, and removeRangeFromQueue moves the current entry to position 8.
            removeQueueRange(0, queuePos - 9);
            changed = true;
        }

        // The count added makes the list run from the current position to size - 1 = current + 6.
        // An empty queue with position -1 gives 7 - (0 + 1) = 6 songs; position 8 in ten entries
        // gives 7 - 2 = 5.
        int total = 7 - (playlist.size() - (queuePos < 0 ? -1 : queuePos));

        for (int i = 0; i < total; i++) {
            int shakeLen = shuffleHistory.size();
            // Each rejected pick halves the history window checked against, so the window reaches
            // 0 and any pick is accepted; the loop always ends.
            while (true) {
                final int interval = shuffler.nextInt(allSongIds.length);
                if (!isRecentlyPlayed(interval, shakeLen)) {
                    shuffleHistory.add(interval);
                    // The oldest entry is dropped once the history passes MAX_HISTORY_SIZE.
                    if (shuffleHistory.size() > MAX_HISTORY_SIZE) {
                        shuffleHistory.remove(0);
                    }
                    playlist.add(new QueueEntry(allSongIds[interval], -1, AlbumArtUris.ShuffleSource.NA, -1));
                    changed = true;
                    break;
                }
                shakeLen /= 2;
            }
        }

        if (changed) {
            scheduleBroadcast(QUEUE_CHANGED);
        }
    }

    /**
     * Returns whether idx is among the last totalHistoryLen history entries, capped at the history
     * size; a window of 0 never matches.
     */
    private boolean isRecentlyPlayed(int idx, int totalHistoryLen) {
        if (totalHistoryLen == 0) {
            return false;
        }

        int historysize = shuffleHistory.size();
        int loop = totalHistoryLen > historysize ? historysize : totalHistoryLen;
        for (int i = 0; i < loop; i++) {
            long id = shuffleHistory.get(historysize - i - 1);
            if (id == idx) {
                return true;
            }
        }
        return false;
    }

    private void scheduleBroadcast(String what) {
        // Debounces each action: hasMessages compares the object by identity, which works because
        // callers pass the same constant strings, and the broadcast goes out 200 ms later.
        if (!dbHandler.hasMessages(NOTIFY_CHANGE, what)) {
            Message msg = Message.obtain(dbHandler, NOTIFY_CHANGE, what);
            dbHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Runs on a background task. It updates the media session for every event and stops there for
     * position changes. Other events send a package-limited broadcast with the song parcel, a copy
     * under the platform music prefix, play statistics on META_CHANGED, queue saving and
     * next-track preparation. PLAYSTATE_CHANGED also refreshes the notification.
     */
    private void notifyChange(String what) {
        synchronized (this) {
            // The player is created asynchronously in onCreate, so early broadcasts are dropped
            // until it exists.
            if (player == null) {
                return;
            }
            TimingLogger t = new TimingLogger("TEST", "threadNotifyChange " + what);
            // Update the media session
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                updateMediaSessionMeta(what);
            }
            t.addSplit("updateMediaSession");
            if (what.equals(POSITION_CHANGED)) {
                t.addSplit("POSITION_CHANGED");
                t.dumpToLog();
                return;
            }

            final Intent intent = new Intent(what);
            // The copies made below inherit the package, so both broadcasts stay inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("id", getCurrentTrackId());
            intent.putExtra("artist", getCurrentArtist());
            intent.putExtra("album", getCurrentAlbum());
            intent.putExtra("albumid", getCurrentAlbumId());
            intent.putExtra("track", getCurrentTitle());
            intent.putExtra("playing", isPlaying());
            intent.putExtra("path", getCurrentPath());

            Intent musicIntent = new Intent(intent);

            final Bundle bundle = new Bundle();
            bundle.putParcelable("song", getCurrentSongInfo());
            musicIntent.putExtras(bundle);
            t.addSplit("makeStickyBroadcast 1");
            Log.d(TAG, "refresh notification");
            sendBroadcast(musicIntent);
            t.addSplit("sendStickyBroadcast 1");
            Intent flowintent = new Intent(intent);
            // For example, "planet.music.reader.pro.player.metachanged" becomes
            // "com.android.music.metachanged".
            flowintent.setAction(what.replace("planet.music.reader.pro.player", "com.android.music"));

            t.addSplit("makeStickyBroadcast 2");
            sendBroadcast(flowintent);
            t.addSplit("sendStickyBroadcast 2");
            // Each new track counts a play in the artist and album stores; a failure there is only
            // logged.
            if (what.equals(META_CHANGED)) {
                try {
                    artistStore.countPlay(this, getCurrentTrackId());
                    albumStore.recordPlayed(this, getCurrentTrackId());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // A queue change saves the whole queue; other events save only the position and modes
            // in preferences.
            if (what.equals(QUEUE_CHANGED)) {
                BackgroundTasks.run(() -> saveQueueState(true));
                if (isPlaying()) {
                    // Without shuffle, or with a stale prepared position, the next track is picked
                    // again; in shuffle a valid prepared pick is kept so the random choice is not
                    // rolled again.
                    if (preparePos < 0 || preparePos >= playlist.size() || getShuffleMode() == SHUFFLE_NONE) {
                        openNextTrack();
                    } else {
                        schedulePrepare(preparePos);
                    }
                }
            } else {
                BackgroundTasks.run(() -> saveQueueState(false));
            }
            t.addSplit(what);

            // Only play-state changes refresh the notification here.
            if (what.equals(PLAYSTATE_CHANGED)) {
                postNotifyUpdate();
            }
            t.addSplit("updateNotification");
            t.dumpToLog();
        }
    }

    private void updateMediaSessionMeta(String what) {
        // Any pending session update is replaced, so within 200 ms only the last event type
        // reaches updateMediaSessionState.
        if (dbHandler.hasMessages(UPDATE_MEDIA_SESSION)) {
            dbHandler.removeMessages(UPDATE_MEDIA_SESSION);
        }
        Message msg = Message.obtain(dbHandler, UPDATE_MEDIA_SESSION, what);
        dbHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * Updates the playback state and metadata used by {@link #mediaSession}
     */
    private void updateMediaSessionState(String what) {
        // Play and position events set only the playback state. Metadata and queue events load
        // album art and set metadata and playback state. Nothing happens when no session exists.
        if (mediaSession == null) {
            return;
        }
        if (what.equals(PLAYSTATE_CHANGED) || what.equals(POSITION_CHANGED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                synchronized (this) {
                    int status = playing ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED;
                    mediaSession.setPlaybackState(
                            new PlaybackStateCompat.Builder()
                                    .setState(status, getPositionMs(), 1.0f)
                                    .setActions(PlaybackStateCompat.ACTION_PLAY
                                            | PlaybackStateCompat.ACTION_PAUSE
                                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                                    .build());
                }
            }

        } else if (what.equals(META_CHANGED) || what.equals(QUEUE_CHANGED)) {
            // Glide's get() blocks until the bitmap loads, at 150 dp square, which is why this
            // runs on a background task; any load failure leaves the artwork null.
            Bitmap artwork;
            try {
                int imgSize = DensityUtils.dpToPx(this, 150.0F);
                artwork = Glide.with(getApplicationContext())
                        .load(AlbumArtUris.getAlbumArtUri(getCurrentAlbumId()))
                        .asBitmap().into(imgSize, imgSize).get();
            } catch (final Exception e) {
                e.printStackTrace();
                artwork = null;
            }
            if (artwork != null) {
                Bitmap.Config config = artwork.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                // The bitmap is copied, as immutable and with ARGB_8888 when its config is
                // unknown, so the session gets its own bitmap and not the one Glide loaded.
                artwork = artwork.copy(config, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                synchronized (this) {
                    int status = playing ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED;
                    // Track number is queuePos + 1 and the track count is the queue size; art is
                    // left out when artworkEnabled is false.
                    mediaSession.setMetadata(
                            new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                                            getCurrentArtist())
                                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
                                            getCurrentAlbumArtist())
                                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                                            getCurrentAlbum())
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                            getCurrentTitle())
                                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                                            getDurationMs())
                                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
                                            getQueuePosition() + 1)
                                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS,
                                            getQueueSize())
                                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE,
                                            getCurrentGenre())
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                            !artworkEnabled ? null : artwork)
                                    .build());
                    mediaSession.setPlaybackState(
                            new PlaybackStateCompat.Builder()
                                    .setState(status, getPositionMs(), 1.0f)
                                    .setActions(PlaybackStateCompat.ACTION_PLAY
                                            | PlaybackStateCompat.ACTION_PAUSE
                                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                                    .build());
                }
            }
        }
    }

    public static void setRemoteIconResource(Context context, RemoteViews views, int id, int drawableid) {
        // Lollipop and later can set the vector resource directly. Older versions rasterize it
        // with VectorDrawableCompat at its intrinsic size into an ARGB bitmap, because those
        // platforms cannot inflate vector resources themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            views.setImageViewResource(id, drawableid);
        } else {
            Drawable drawable = VectorDrawableCompat.create(context.getResources(), drawableid, null);
            Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            views.setImageViewBitmap(id, bm);
        }
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once; later calls find it and return.
        if (null != nm.getNotificationChannel(NOTIFY_CHANNEL_MUSIC)) return;
        String name = getString(R.string.app_name);
        NotificationChannel mChannel = new NotificationChannel(NOTIFY_CHANNEL_MUSIC,
                name, NotificationManager.IMPORTANCE_LOW);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        nm.createNotificationChannel(mChannel);
    }

    /**
     * Builds the custom RemoteViews notification with play-pause, next, close and forced-previous
     * buttons that send intents back to the service. The notification is returned at once; album
     * art arrives later through NotificationTarget, which reposts it under notifyId.
     */
    private Notification buildNotification(int notifyId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        Intent song = PlayQueueIntents.createPlayerIntent(this);
        song.putExtra("Sender", "Notification");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, song,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The layout and its ids belong to the app's resources.
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);

        notificationLayout.setOnClickPendingIntent(R.id.iv_play_pause, buildActionIntent(TOGGLEPAUSE_ACTION));
        notificationLayout.setOnClickPendingIntent(R.id.iv_next, buildActionIntent(NEXT_ACTION));
        notificationLayout.setOnClickPendingIntent(R.id.iv_close, buildActionIntent(CLOSE_NOTIFICATION));
        notificationLayout.setOnClickPendingIntent(R.id.iv_pre, buildActionIntent(PREVIOUS_FORCE_ACTION));
        notificationLayout.setTextViewText(R.id.tv_text1, getCurrentTitle());
        notificationLayout.setTextViewText(R.id.tv_text2, getCurrentArtist());
        if (isPlaying()) {
            setRemoteIconResource(this, notificationLayout, R.id.iv_play_pause, R.drawable.icon_pause_vector);
        } else {
            setRemoteIconResource(this, notificationLayout, R.id.iv_play_pause, R.drawable.icon_play_vector);
        }
        setRemoteIconResource(this, notificationLayout, R.id.iv_pre, R.drawable.icon_pre_vector);
        setRemoteIconResource(this, notificationLayout, R.id.iv_next, R.drawable.icon_next_vector);
        setRemoteIconResource(this, notificationLayout, R.id.iv_close, R.drawable.icon_close_vector);
        setRemoteIconResource(this, notificationLayout, R.id.iv_icon, R.drawable.ic_default_transparent_song_icon);

        Uri artworkUri = AlbumArtUris.getAlbumArtUri(getCurrentAlbumId());
        final int imageSize = DensityUtils.dpToPx(this, 70.0F);
        // The time is fixed when first shown and kept on later rebuilds, so the notification does
        // not jump in the shade.
        if (notificationTime == 0) {
            notificationTime = System.currentTimeMillis();
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_MUSIC);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_notification).setContent(notificationLayout)
                .setContentIntent(contentIntent).setWhen(notificationTime)
                .setDeleteIntent(buildActionIntent(DELETE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (AlbumArtUris.supportsHideWhen()) {
            builder.setShowWhen(false);
        }
        final Notification notification = builder.build();
        notificationTarget = new NotificationTarget(this, notificationLayout, R.id.iv_icon, notification, notifyId);
        // The Glide load is started on the main thread; when the bitmap is ready the target
        // updates the icon and reposts the notification.
        io.reactivex.Completable.fromAction(() -> {
            Glide.with(this).load(artworkUri).asBitmap().override(imageSize, imageSize).centerCrop().into(notificationTarget);
        })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> { }, Throwable::printStackTrace);
        return notification;
    }

    /**
     * Builds an explicit service intent marked as sent from the notification; on O and later it
     * uses getForegroundService. All share request code 0 but differ by action, so each button
     * gets its own PendingIntent.
     */
    private final PendingIntent buildActionIntent(String action) {
        ComponentName service = new ComponentName(this, MusicService.class);
        Intent intent = new Intent(action);
        intent.setComponent(service);
        intent.putExtra("Sender", "Notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(this, 0, intent, 0);
        }
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * Skipped entirely while storage is ejected. Always stores position, seek offset when
     * prepared, and both modes. With savePosition it also writes the full queue, the shuffle
     * history when shuffling, and the card id.
     */
    private void saveQueueState(boolean savePosition) {
        if (!mediaAvailable) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (savePosition) {
            io.reactivex.Completable.fromAction(() -> {
                // The history is copied first, so the io thread writes a snapshot instead of a
                // list other threads may change.
                final LinkedList<Integer> histCopy = new LinkedList<>(shuffleHistory);
                playlistStore.saveQueue(this,
                        playlist,
                        shuffleMode == SHUFFLE_NONE ? null : histCopy);
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> mLogger.log("Play queue saved success:" + playlist.size()),
                            error -> {
                                mLogger.log(error, true);
                                error.printStackTrace();
                            });
            editor.putInt("cardid", cardId);
        }

        mLogger.log("Save current pos:" + queuePos + " song name:" + getCurrentTitle());
        editor.putInt("curpos", queuePos);
        // Without a prepared player the previous seek offset is left as saved.
        if (player.isPrepared()) {
            editor.putLong("seekpos", player.getPosition());
        }

        editor.putInt("repeatmode", repeatMode);
        editor.putInt("shufflemode", shuffleMode);
        // apply writes asynchronously, so this call does not wait on disk.
        editor.apply();
    }

    /**
     * Without storage permission nothing is restored and the queue stays as it is.
     */
    private void restoreSavedQueue() {
        if (PermissionUtils.hasStoragePermission(this)) {
            scheduleRestore();
        }
    }

    /**
     * Loads the queue on the single scheduler, then continues with restoreQueueStep on the main
     * thread.
     */
    private void scheduleRestore() {
        io.reactivex.disposables.Disposable d = io.reactivex.Completable.fromAction(this::loadQueueFromDb)
                .subscribeOn(io.reactivex.schedulers.Schedulers.single())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::restoreQueueStep, Throwable::printStackTrace);
        subscriptions.add(d);
    }

    /**
     * If the saved position can be restored, the modes are restored on the single scheduler before
     * clients are told; otherwise clients are told right away.
     */
    private void restoreQueueStep() {
        if (this.playlist.size() < 0) {
            notifyQueueRestored();
            return;
        }

        if (!restorePosition()) {
            notifyQueueRestored();
            return;
        }
        io.reactivex.disposables.Disposable d = io.reactivex.Completable.fromAction(this::restorePlaybackModes)
                .subscribeOn(io.reactivex.schedulers.Schedulers.single())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::notifyQueueRestored, error -> {
                    error.printStackTrace();
                });
        subscriptions.add(d);
    }

    /**
     * Restores the saved position, opens that track without skipping and seeks to the saved
     * offset. A bad position or an unplayable track clears the queue and returns false. When the
     * track row is missing, one RELOAD_QUEUE retry is queued for three seconds later.
     */
    private boolean restorePosition() {
        final int pos = prefs.getInt("curpos", 0);
        mLogger.log("Saved pos:" + pos);
        if (pos < 0 || pos >= playlist.size()) {
            mLogger.log("Playlist is cleared due to position:" + pos);
            playlist.clear();
            return false;
        }
        queuePos = pos;

        synchronized (this) {
            updateCursorById(playlist.get(queuePos).trackId);
        }

        if (trackCursor == null && !restorePending) {
            restorePending = true;
            dbHandler.sendEmptyMessageDelayed(RELOAD_QUEUE, 3000);
        }
        synchronized (this) {
            closeCursors();
            // 20 makes the retry test prepareAttempts++ < 10 fail at once, so restore never jumps
            // to another track, and the counter then resets to 0.
            prepareAttempts = 20;
            openCurrentAndMaybeNext(true);
            if (!player.isPrepared()) {
                mLogger.log("Playlist is cleared due to player not initialized:");
                playlist.clear();
                return false;
            }
        }

        final long seekpos = prefs.getLong("seekpos", 0);
        // A saved offset outside 0..duration falls back to the start.
        seekTo(seekpos >= 0 && seekpos < getDurationMs() ? seekpos : 0);
        mLogger.log("Play pos after reload is:" + queuePos + " song name:" +
                getCurrentTitle() + " song id:" + getCurrentTrackId());
        return true;
    }

    /**
     * Values other than the known modes become NONE. History is loaded sized to the queue only
     * when shuffling, and auto shuffle falls back to NONE when the library has no music ids.
     */
    private void restorePlaybackModes() {
        int repmode = prefs.getInt("repeatmode", REPEAT_NONE);
        if (repmode != REPEAT_ALL && repmode != REPEAT_CURRENT) {
            repmode = REPEAT_NONE;
        }
        repeatMode = repmode;

        int shufmode = prefs.getInt("shufflemode", SHUFFLE_NONE);
        if (shufmode != SHUFFLE_AUTO && shufmode != SHUFFLE_NORMAL) {
            shufmode = SHUFFLE_NONE;
        }
        if (shufmode != SHUFFLE_NONE) {
            shuffleHistory = playlistStore.loadHistory(this, playlist.size());
        }
        if (shufmode == SHUFFLE_AUTO && !loadAllSongIds()) {
            shufmode = SHUFFLE_NONE;
        }
        shuffleMode = shufmode;
    }

    /**
     * Queue, its reload and metadata are announced together so clients refresh everything after a
     * restore.
     */
    private void notifyQueueRestored() {
        scheduleBroadcast(QUEUE_RELOADED);
        scheduleBroadcast(QUEUE_CHANGED);
        scheduleBroadcast(META_CHANGED);
    }

    /**
     * Tags ape files so they can be found, then reads the current card id. The stored queue
     * replaces the in-memory one only when the saved card id matches or none was saved yet.
     */
    private void loadQueueFromDb() {
        MusicService.tagApeFiles(this);

        refreshCardId();
        int curcardid = cardId;
        mLogger.log("card id is:" + curcardid);
        if (prefs.contains("cardid")) {
            curcardid = prefs.getInt("cardid", ~cardId);
            mLogger.log("saved card id is:" + curcardid);
        }
        if (curcardid == cardId) {
            // 只有卡号一致时才读取数据库
            playlist.clear();
            playlist.addAll(playlistStore.loadQueue(this));
        }
        mLogger.log("Playlist size is :" + playlist.size());
    }

    /**
     * Opens the specified file and readies it for playback.
     */
    public boolean openFile(String path) {
        // With no cursor loaded, the path is first resolved to a track row. When a media row is
        // found, it becomes a one-entry queue at position 0 with empty history. Then any pending
        // prepare-next is cancelled and the path is prepared. Failure broadcasts a track error
        // with the title or path and stops into idle.
        synchronized (this) {
            mLogger.log("openFile: path = " + path);
            mLogger.flush();
            if (path == null) {
                return false;
            }
            if (trackCursor == null) {
                mLogger.log("openFile: cursor is null");
                Uri uri = Uri.parse(path);
                long id = -1L;
                try {
                    // For a media URI ending in "/42" this yields 42. A file path ending in
                    // "song.mp3", or a URI with no last segment, throws NumberFormatException and
                    // leaves id at -1.
                    id = Long.valueOf(uri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    // the last path segment is not a numeric id
                }
                boolean shouldAddToQueue;
                if (id != -1L && path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                    loadTrackCursorFromUri(uri);
                    shouldAddToQueue = true;
                } else if (id != -1L && path.startsWith(MediaStore.Files.getContentUri("external").toString())) {
                    // Files-table URIs are looked up by id in the audio table, which shares ids
                    // with it.
                    updateCursorById(id);
                    shouldAddToQueue = true;
                } else if (path.startsWith("content://downloads/")) {
                    // A download that links to a media store row is opened through that URI,
                    // recursively; otherwise only its title is known, and the queue is not
                    // replaced.
                    String mediaProviderPath = getValueForDownloadedFile(this, uri, "mediaprovider_uri");
                    if (!TextUtils.isEmpty(mediaProviderPath)) {
                        if (openFile(mediaProviderPath)) {
                            scheduleBroadcast(META_CHANGED);
                            return true;
                        }
                        return false;
                    }
                    updateCursorFromDownloadsUri(this, uri);
                    shouldAddToQueue = false;
                } else {
                    // Any other path is matched exactly against the DATA column.
                    reloadTrackCursor(MediaStore.Audio.Media.DATA + "=?", new String[]{path});
                    shouldAddToQueue = true;
                }
                try {
                    if (trackCursor != null && shouldAddToQueue) {
                        playlist.clear();
                        playlist.add(new QueueEntry(getCursorTrackId(), -1L, AlbumArtUris.ShuffleSource.NA, -1));
                        scheduleBroadcast(QUEUE_CHANGED);
                        queuePos = 0;
                        shuffleHistory.clear();
                    }
                } catch (UnsupportedOperationException e) {
                    // ignored
                }
            }
            // A stale prepare-next must not attach a next player while the current source changes.
            if (dbHandler.hasMessages(PREPARE_NEXT)) {
                dbHandler.removeMessages(PREPARE_NEXT);
            }
            currentPath = path;
            player.setDataSource(currentPath);
            // Success resets the skip counter used by openCurrentAndMaybeNext.
            if (player.isPrepared()) {
                prepareAttempts = 0;
                return true;
            }
            String trackName = getCurrentTitle();
            broadcastTrackError(!TextUtils.isEmpty(trackName) ? trackName : path);
            PlaybackUtils.showStatus(this, "Play_Error", "");
            stopPlayer(true);
            return false;
        }
    }

    private void updateCursorFromDownloadsUri(Context context, Uri uri) {
        synchronized (this) {
            closeCursors();
            // A one-row cursor shaped like TRACK_COLUMNS with only the title set;
            // updateTrackValues turns the null ids into "-1", and the path stays null.
            MatrixCursor cursor = new MatrixCursor(TRACK_COLUMNS);
            cursor.addRow(new Object[]{null, null, null, getValueForDownloadedFile(this, uri, "title"), null, null, null, null});
            trackCursor = cursor;
            trackCursor.moveToFirst();
            updateTrackValues();
        }
    }

    /**
     * Reads one column from the first row of a content URI, returning null when there is no row.
     */
    private String getValueForDownloadedFile(Context context, Uri uri, String column) {
        final String[] projection = {column};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the audio session ID.
     *
     * @return The current media player audio session ID.
     */
    public int getAudioSession() {
        synchronized (this) {
            return player.getAudioSessionId();
        }
    }

    public int getMediaMountCount() {
        return mediaMountCount;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Does nothing when the mode is unchanged and the queue is non-empty; an empty queue always
     * goes through, which lets handlePlay start auto shuffle. Auto shuffle replaces the queue with
     * random library songs and starts playing at 0, or falls back to NONE when the library is
     * empty. Other modes re-pick the next track. Then modes are saved and announced.
     */
    public void setShuffleMode(int mode) {
        synchronized (this) {
            if (shuffleMode == mode && playlist.size() > 0) {
                return;
            }
            shuffleMode = mode;
            if (shuffleMode == SHUFFLE_AUTO) {
                if (loadAllSongIds()) {
                    mLogger.log("play list cleared due to make auto shuffle mode");
                    playlist.clear();
                    fillShuffleQueue();
                    queuePos = 0;
                    scheduleOpenCurrentNow();
                    play();
                    scheduleBroadcast(META_CHANGED);
                    return;
                }
                shuffleMode = SHUFFLE_NONE;
            } else {
                // The next track depends on the shuffle mode, so it is picked again.
                openNextTrack();
            }
            saveQueueState(false);
            scheduleBroadcast(SHUFFLEMODE_CHANGED);
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Any int is stored as given; the next track is picked again because nextIndex depends on
     * repeat mode.
     */
    public void setRepeatMode(int mode) {
        synchronized (this) {
            repeatMode = mode;
            openNextTrack();
            saveQueueState(false);
            scheduleBroadcast(REPEATMODE_CHANGED);
        }
    }

    /**
     * Removes every queue entry with this track id, one at a time. The i-- re-checks the index
     * that the removal shifted into. For [5,7,5] and id 5, index 0 goes, then index 1 of [7,5],
     * leaving [7] and returning 2.
     */
    public int removeTrackById(long id) {
        int removed;
        synchronized (this) {
            removed = 0;
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).trackId == id) {
                    removed += removeRangeFromQueue(i, i);
                    i--;
                }
            }
        }
        if (removed > 0) {
            scheduleBroadcast(QUEUE_CHANGED);
        }
        return removed;
    }

    /**
     * Removes only when the entry at position still has the given id; otherwise it returns false
     * and the queue is unchanged.
     */
    public boolean removeTrackAt(long id, int position) {
        boolean removed;
        synchronized (this) {
            removed = false;
            if (position < 0 || position >= playlist.size() || playlist.get(position).trackId != id) {
                return false;
            }
            if (removeQueueRange(position, position) > 0) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Public form of removeRangeFromQueue that also announces the queue change when anything was
     * removed.
     */
    public int removeQueueRange(int start, int end) {
        int removed = removeRangeFromQueue(start, end);
        if (removed > 0) {
            scheduleBroadcast(QUEUE_CHANGED);
        }
        return removed;
    }

    public int getQueuePosition() {
        synchronized (this) {
            return queuePos;
        }
    }

    /**
     * The index is not checked here; an out-of-range value makes openCurrentAndMaybeNext return
     * without opening. In auto shuffle the queue is topped up after the jump.
     */
    public void playIndex(int index) {
        synchronized (this) {
            stopPlayer(false);
            queuePos = index;
            scheduleOpenCurrentNow();
            play();
            scheduleBroadcast(META_CHANGED);
            if (shuffleMode == SHUFFLE_AUTO) {
                fillShuffleQueue();
            }
        }
    }

    public int getShuffleHistorySize() {
        synchronized (this) {
            return shuffleHistory.size();
        }
    }

    /**
     * Returns -1 for positions outside the history.
     */
    public int getShuffleHistoryAt(int position) {
        int value;
        synchronized (this) {
            if (position < 0 || position >= shuffleHistory.size()) {
                return -1;
            }
            value = shuffleHistory.get(position);
        }
        return value;
    }

    /**
     * Copies the history under the lock so the caller gets a consistent snapshot.
     */
    public int[] getShuffleHistory() {
        synchronized (this) {
            int[] history = new int[shuffleHistory.size()];
            for (int i = 0; i < shuffleHistory.size(); i++) {
                history[i] = shuffleHistory.get(i);
            }
            return history;
        }
    }

    /**
     * Parses the cached _ID, which is "-1" when the row had none, and returns -1 when no cursor is
     * loaded.
     */
    public long getCursorTrackId() {
        if (trackCursor == null) {
            return -1L;
        }
        return Long.parseLong(trackValues[trackColumnIndex.get(MediaStore.Audio.Media._ID)]);
    }

    /**
     * These getters return null while no track cursor is loaded, as between stopPlayer and the
     * next open.
     */
    public String getCurrentPath() {
        synchronized (this) {
            if (trackCursor == null) {
                return null;
            }
            return trackValues[trackColumnIndex.get(MediaStore.Audio.Media.DATA)];
        }
    }

    public String getCurrentAlbum() {
        synchronized (this) {
            if (trackCursor == null) {
                return null;
            }
            return trackValues[trackColumnIndex.get(MediaStore.Audio.Media.ALBUM)];
        }
    }

    public String getCurrentTitle() {
        synchronized (this) {
            if (trackCursor == null) {
                return null;
            }
            return trackValues[trackColumnIndex.get(MediaStore.Audio.Media.TITLE)];
        }
    }

    /**
     * Looks up the genres of the current queue entry's track on the external volume and returns
     * the first name, or null when there is none.
     */
    public String getCurrentGenre() {
        synchronized (this) {
            if (trackCursor == null || queuePos < 0 || queuePos >= playlist.size()) {
                return null;
            }
            Cursor cursor = null;
            try {
                String[] genreProjection = {"name"};
                Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external",
                        (int) playlist.get(queuePos).trackId);
                cursor = getContentResolver().query(genreUri, genreProjection, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(cursor.getColumnIndexOrThrow("name"));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public String getCurrentArtist() {
        synchronized (this) {
            if (trackCursor == null) {
                return null;
            }
            return trackValues[trackColumnIndex.get(MediaStore.Audio.Media.ARTIST)];
        }
    }

    /**
     * Comes from the album cursor, so it is null when the track has no album row.
     */
    public String getCurrentAlbumArtist() {
        synchronized (this) {
            if (albumCursor == null) {
                return null;
            }
            return albumValues[albumColumnIndex.get(MediaStore.Audio.AlbumColumns.ARTIST)];
        }
    }

    /**
     * An album id missing from the row was cached as "-1", so the result is -1 then.
     */
    public long getCurrentAlbumId() {
        synchronized (this) {
            if (trackCursor == null) {
                return -1L;
            }
            return Long.parseLong(trackValues[trackColumnIndex.get(MediaStore.Audio.Media.ALBUM_ID)]);
        }
    }

    public long getCurrentArtistId() {
        synchronized (this) {
            if (trackCursor == null) {
                return -1L;
            }
            return Long.parseLong(trackValues[trackColumnIndex.get(MediaStore.Audio.AudioColumns.ARTIST_ID)]);
        }
    }

    /**
     * Builds a PlaylistSong from the cached row plus the player's duration, which is 0 when
     * unprepared.
     */
    public PlaylistSong getCurrentSongInfo() {
        synchronized (this) {
            if (trackCursor == null) {
                return null;
            }
            long id = Long.parseLong(trackValues[trackColumnIndex.get(MediaStore.Audio.Media._ID)]);
            long albumId = Long.parseLong(trackValues[trackColumnIndex.get(MediaStore.Audio.Media.ALBUM_ID)]);
            long artistId = Long.parseLong(trackValues[trackColumnIndex.get(MediaStore.Audio.AudioColumns.ARTIST_ID)]);
            String album = trackValues[trackColumnIndex.get(MediaStore.Audio.Media.ALBUM)];
            String artist = trackValues[trackColumnIndex.get(MediaStore.Audio.Media.ARTIST)];
            String title = trackValues[trackColumnIndex.get(MediaStore.Audio.Media.TITLE)];
            String path = trackValues[trackColumnIndex.get(MediaStore.Audio.Media.DATA)];
            int duration = (int) getDurationMs();
            return new PlaylistSong(id, albumId, artistId, title, artist, album, duration, 0, 0, path);
        }
    }

    /**
     * Returns -1 when the player is not prepared or the position is invalid, because getQueueItem
     * requires both.
     */
    public long getCurrentTrackId() {
        QueueEntry entry = getCurrentQueueItem();
        if (entry != null) {
            return entry.trackId;
        }
        return -1L;
    }

    public QueueEntry getCurrentQueueItem() {
        return getQueueItem(queuePos);
    }

    /**
     * Returns null while the player is unprepared, even for a valid index, such as while a track
     * is being opened.
     */
    public synchronized QueueEntry getQueueItem(int index) {
        if (index >= 0 && index < playlist.size() && player.isPrepared()) {
            return playlist.get(index);
        }
        return null;
    }

    /**
     * Returns the id at the prepared-next position, or -1 when there is none or the player is
     * unprepared.
     */
    public long getPreparingTrackId() {
        synchronized (this) {
            if (preparePos >= 0 && preparePos < playlist.size() && player.isPrepared()) {
                return playlist.get(preparePos).trackId;
            }
            return -1L;
        }
    }

    /**
     * Peeks only: passing false to previousIndex leaves the shuffle history unchanged.
     */
    public long getPreviousTrackId() {
        synchronized (this) {
            if (player.isPrepared()) {
                int pos = previousIndex(false);
                if (pos >= 0 && pos < playlist.size()) {
                    return playlist.get(pos).trackId;
                }
            }
            return -1L;
        }
    }

    public long seekTo(long position) {
        synchronized (this) {
            if (player.isPrepared()) {
                // The position is clamped to 0..duration; -1 means no player was prepared.
                if (position < 0) {
                    position = 0;
                } else if (position > player.getDuration()) {
                    position = player.getDuration();
                }
                long result = player.seek(position);
                // A position change only updates the media session, since notifyChange returns
                // early for it.
                scheduleBroadcast(POSITION_CHANGED);
                return result;
            }
            return -1L;
        }
    }

    public void seekRelative(long deltaMs) {
        synchronized (this) {
            if (player.isPrepared()) {
                // At 3000 ms a delta of -5000 gives -2000, so the previous track opens and is
                // sought to its duration minus 2000. Past the end, the next track opens and the
                // overshoot becomes its position.
                long newPos = getPositionMs() + deltaMs;
                long duration = getDurationMs();
                if (newPos < 0) {
                    previous(true);
                    // after the adjacent track's open, which runs on dbHandler
                    dbHandler.post(() -> seekTo(getDurationMs() + newPos));
                } else if (newPos >= duration) {
                    next(true);
                    dbHandler.post(() -> seekTo(newPos - duration));
                } else {
                    seekTo(newPos);
                }
            }
        }
    }

    /**
     * Returns 0 while no track is prepared.
     */
    public long getPositionMs() {
        if (player.isPrepared()) {
            return player.getPosition();
        }
        return 0L;
    }

    /**
     * Returns 0 while no track is prepared, which also makes metadata durations 0.
     */
    public long getDurationMs() {
        if (player.isPrepared()) {
            return player.getDuration();
        }
        return 0L;
    }

    /**
     * Snapshot of the queue's track ids in order.
     */
    public long[] getQueueIds() {
        synchronized (this) {
            int size = playlist.size();
            long[] ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = playlist.get(i).trackId;
            }
            return ids;
        }
    }

    public long getIdAt(int position) {
        long id;
        synchronized (this) {
            if (position < 0 || position >= playlist.size()) {
                return -1L;
            }
            id = playlist.get(position).trackId;
        }
        return id;
    }

    public int getQueueSize() {
        synchronized (this) {
            return playlist.size();
        }
    }

    /**
     * Reflects requested playback: play() sets it before the track is opened, and handlePlay
     * clears it again if focus is refused or nothing is prepared.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Adds the seconds since the last tick without changing the playing state or saving.
     */
    public long getPlayedTime() {
        updatePlayedTime(playing, playing, false);
        return totalPlayedSeconds;
    }

    /**
     * Works in whole seconds: with a tick at 1000 and now 1060, 60 is added and the tick moves to
     * 1060. Stopping clears the tick, starting sets it, and persist writes the total to
     * preferences.
     */
    private synchronized void updatePlayedTime(boolean wasPlaying, boolean nowPlaying, boolean persist) {
        long now = System.currentTimeMillis() / 1000L;
        if (wasPlaying) {
            if (lastPlayTick > 0L && now > lastPlayTick) {
                long elapsed = now - lastPlayTick;
                totalPlayedSeconds += elapsed;
            }
            lastPlayTick = now;
        }
        if (!nowPlaying) {
            lastPlayTick = -1L;
        } else if (lastPlayTick < 0L) {
            lastPlayTick = now;
        }
        if (persist) {
            prefs.edit().putLong("played_time", totalPlayedSeconds).apply();
        }
    }

    private void setPlayState(boolean nowPlaying, boolean notify) {
        if (!nowPlaying) {
            playStarted = false;
        }
        // Runs when the state flips or when playStarted disagrees. After play() set playing to
        // true, handlePlay's setPlayState(true, true) finds playStarted still false, so it still
        // broadcasts.
        if (playing != nowPlaying || playStarted != playing) {
            updatePlayedTime(playing, nowPlaying, !nowPlaying);
            playing = nowPlaying;
            // Stopping arms the idle shutdown and stamps the pause time used by isRecentlyActive.
            if (!playing) {
                scheduleIdleShutdown();
                lastPauseTime = System.currentTimeMillis();
            }
            if (notify) {
                scheduleBroadcast(PLAYSTATE_CHANGED);
            }
        }
    }

    /**
     * True while playing or within IDLE_DELAY of the last pause.
     */
    private boolean isRecentlyActive() {
        return isPlaying() || System.currentTimeMillis() - lastPauseTime < IDLE_DELAY;
    }

    /**
     * Replaces the queue when the given ids differ in length or order, then moves to position, or
     * a random one when negative, and schedules the open. It does not start playback. An explicit
     * queue turns auto shuffle into normal shuffle.
     */
    public void openQueue(long[] trackIds, int position, long sourceId, AlbumArtUris.ShuffleSource sourceType) {
        TimingLogger t = new TimingLogger("TEST", "open " + position + "  " + System.currentTimeMillis());
        synchronized (this) {
            if (shuffleMode == SHUFFLE_AUTO) {
                shuffleMode = SHUFFLE_NORMAL;
            }
            // Read before the open runs on dbHandler, so it reflects the track that was current
            // before this call.
            long oldId = getCurrentTrackId();
            int length = trackIds.length;
            boolean newList = true;
            if (playlist.size() == length) {
                newList = false;
                for (int i = 0; i < length; i++) {
                    if (trackIds[i] != playlist.get(i).trackId) {
                        newList = true;
                        break;
                    }
                }
            }
            t.addSplit("check newlist " + newList);
            if (newList) {
                insertQueue(trackIds, -1, sourceId, sourceType);
                scheduleBroadcast(QUEUE_CHANGED);
            }
            t.addSplit("process newlist");
            if (position >= 0) {
                queuePos = position;
            } else {
                // Random.nextInt needs a positive bound, so a random start requires a non-empty
                // queue.
                queuePos = shuffler.nextInt(playlist.size());
            }
            shuffleHistory.clear();
            t.addSplit("misc");
            scheduleOpenCurrentNow();
            t.addSplit("openCurrentAndNext");
            if (oldId != getCurrentTrackId()) {
                scheduleBroadcast(META_CHANGED);
            }
            // When recently active, the flag is cleared without a broadcast and the notification
            // is refreshed.
            if (isRecentlyActive()) {
                playing = false;
                postNotifyUpdate();
            }
            t.addSplit("notify change " + (oldId != getCurrentTrackId()));
        }
        t.dumpToLog();
    }

    public void stop() {
        stopPlayer(true);
    }

    public void play() {
        play(true);
    }

    /**
     * Marks playback as wanted at once, then queues PLAY behind any pending OPEN_CURRENT on
     * dbHandler so the track is opened first. The flag decides whether a fresh next track is
     * chosen or the pending one kept.
     */
    public void play(boolean createNewNextTrack) {
        setPlayState(true, false);
        Message.obtain(dbHandler, PLAY, createNewNextTrack ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Requests focus, re-attaches the equalizer when the audio session changed, activates the
     * session, prepares the next track and updates an end-of-track sleep deadline. It then starts
     * the player with a fade-in. With nothing prepared, an empty queue switches to auto shuffle;
     * otherwise the playing flag is taken back.
     */
    private void handlePlay(boolean createNewNextTrack) {
        TimingLogger t = new TimingLogger("TEST", "handlePlay " + createNewNextTrack);
        // Without audio focus, playback is not started here, and the playing flag that play()
        // set is taken back.
        if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            setPlayState(false, true);
            t.dumpToLog();
            return;
        }
        t.addSplit("request audio focus");
        t.addSplit("sendBroadcast");
        int audioSession = getAudioSession();
        Log.e(TAG, "play song:" + audioSession + " last:" + lastAudioSessionId);
        // When the player's audio session differs from the last one, the old session is toggled
        // through Equalizer and the new one attached.
        if (audioSession != lastAudioSessionId) {
            Log.e(TAG, "Start equalizer");
            if (lastAudioSessionId != -1) {
                Equalizer.setSessionEnabled(this, false, lastAudioSessionId);
                Equalizer.setSessionEnabled(this, true, lastAudioSessionId);
            }
            Equalizer.setSessionEnabled(this, false, audioSession);
            Equalizer.attachSession(this, true, audioSession);
            lastAudioSessionId = audioSession;
        }
        t.addSplit("reInitializeEffects");
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        synchronized (this) {
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(true);
            }
            t.addSplit("mediaSession");
            if (createNewNextTrack) {
                openNextTrack();
            } else {
                schedulePrepare(preparePos);
            }
            t.addSplit("setNextTrack");
            // End-of-track sleep follows the current track: its deadline becomes the remaining
            // time, and playing a different track cancels it.
            if (sleepNextTrackId >= 0) {
                if (getCurrentTrackId() == sleepNextTrackId && player.isPrepared()) {
                    sleepDeadline = System.currentTimeMillis() + player.getDuration() - player.getPosition();
                } else {
                    sleepNextTrackId = -1;
                    sleepDeadline = -1;
                }
            }
            if (player.isPrepared()) {
                long duration = player.getDuration();
                // Starting within the last 2 s of a track longer than 2 s skips ahead first:
                // duration 180000 and position 178500 are past 178000.
                if (repeatMode != REPEAT_CURRENT && duration > 2000
                        && player.getPosition() >= duration - 2000) {
                    next(true);
                }
                t.addSplit("gotoNext");
                player.start();
                t.addSplit("start");
                // Any fade-down is cancelled and the volume rises from its current level.
                playbackHandler.removeMessages(FADEDOWN);
                playbackHandler.sendEmptyMessage(FADEUP);
                setPlayState(true, true);
                playStarted = true;
                t.addSplit("misc");
                cancelIdleShutdown();
                t.addSplit("cancelShutdown");
                postNotifyUpdate();
                t.addSplit("updateNotification");
                scheduleBroadcast(META_CHANGED);
                t.addSplit("notifyChange");
            } else if (playlist.size() <= 0) {
                setPlayState(false, false);
                // Switching to auto shuffle on an empty queue fills it from the library and starts
                // playing.
                setShuffleMode(SHUFFLE_AUTO);
            } else {
                setPlayState(false, false);
            }
            t.addSplit("end");
            t.dumpToLog();
        }
    }

    /**
     * Cancels any fade-in and, only while playing, closes the audio effect session, pauses the
     * player and announces the change. When already paused it just refreshes the notification,
     * which lets a close or dismiss remove it.
     */
    public void pause() {
        synchronized (this) {
            playbackHandler.removeMessages(FADEUP);
            if (playing) {
                // Standard platform broadcast telling audio effect apps this session has stopped.
                final Intent intent = new Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
                intent.putExtra("android.media.extra.AUDIO_SESSION", getAudioSession());
                intent.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
                sendBroadcast(intent);
                player.pause();
                scheduleBroadcast(META_CHANGED);
                setPlayState(false, true);
            } else {
                Log.e(TAG, " update notification in pause");
                postNotifyUpdate();
            }
        }
    }

    /**
     * force is the user-skip flag passed to nextIndex. An empty queue only arms the shutdown, and
     * no next entry reports playback stopped without opening anything.
     */
    public void next(boolean force) {
        synchronized (this) {
            if (playlist.size() <= 0) {
                scheduleIdleShutdown();
                return;
            }
            int pos = nextIndex(force);
            if (pos < 0) {
                setPlayState(false, true);
                return;
            }
            stopPlayer(false);
            // Goes through setQueuePosition so shuffle history records the track being left.
            setQueuePosition(pos);
            scheduleOpenCurrentNow();
            play();
            scheduleBroadcast(META_CHANGED);
        }
    }

    /**
     * In any shuffle mode the old position is pushed onto the history, capped at MAX_HISTORY_SIZE,
     * before moving.
     */
    public void setQueuePosition(int position) {
        synchronized (this) {
            if (shuffleMode != SHUFFLE_NONE) {
                shuffleHistory.add(queuePos);
                if (shuffleHistory.size() > MAX_HISTORY_SIZE) {
                    shuffleHistory.remove(0);
                }
            }
            queuePos = position;
        }
    }

    /**
     * Steps back in the queue, or pops the shuffle history, and opens and plays that entry. A
     * negative index means there is nowhere to go and nothing changes.
     */
    public void previous(boolean forcePrevious) {
        synchronized (this) {
            int pos = previousIndex(true);
            if (pos < 0) {
                return;
            }
            queuePos = pos;
            stopPlayer(false);
            // The open does not prepare a next track, but play() does so itself.
            scheduleOpenCurrent();
            play();
            scheduleBroadcast(META_CHANGED);
        }
    }

    /**
     * In normal shuffle returns the last history entry, optionally removing it, or -1 when the
     * history is empty. Otherwise it steps back one, wrapping to the last entry: queuePos 0 in
     * five entries gives 4.
     */
    public int previousIndex(boolean removeFromHistory) {
        synchronized (this) {
            if (shuffleMode == SHUFFLE_NORMAL) {
                int histsize = shuffleHistory.size();
                if (histsize == 0) {
                    return -1;
                }
                int last = histsize - 1;
                Integer pos = shuffleHistory.get(last);
                if (removeFromHistory) {
                    shuffleHistory.remove(last);
                }
                return pos;
            }
            if (queuePos > 0) {
                return queuePos - 1;
            }
            return playlist.size() - 1;
        }
    }

    private void scheduleOpenCurrent() {
        scheduleOpen(false);
    }

    /**
     * Moves one entry and keeps queuePos on the same track. For [A,B,C,D] with C current at 2,
     * moving 0 to 3 gives [B,C,D,A] and position 1; moving 3 to 0 gives [D,A,B,C] and position 3.
     * Indexes past the end are clamped to the last entry.
     */
    public void moveTrack(int from, int to) {
        synchronized (this) {
            if (from >= playlist.size()) {
                from = playlist.size() - 1;
            }
            if (to >= playlist.size()) {
                to = playlist.size() - 1;
            }
            if (from == to) {
                return;
            }
            QueueEntry entry = playlist.remove(from);
            if (from < to) {
                playlist.add(to, entry);
                if (queuePos == from) {
                    queuePos = to;
                } else if (queuePos >= from && queuePos <= to) {
                    queuePos--;
                }
            } else if (to < from) {
                playlist.add(to, entry);
                if (queuePos == from) {
                    queuePos = to;
                } else if (queuePos >= to && queuePos <= from) {
                    queuePos++;
                }
            }
            scheduleBroadcast(QUEUE_CHANGED);
        }
    }

    /**
     * Action 2 means play next: the tracks go right after the current one and become the prepared
     * position; any other action, or no entry after the current one, appends. An empty current
     * position starts playback from entry 0.
     */
    public void enqueue(long[] trackIds, int action, long sourceId, AlbumArtUris.ShuffleSource sourceType) {
        synchronized (this) {
            if (action == 2 && queuePos + 1 < playlist.size()) {
                insertQueue(trackIds, queuePos + 1, sourceId, sourceType);
                preparePos = queuePos + 1;
                // While playing, the queue-change handling in notifyChange then prepares the next
                // track again.
                scheduleBroadcast(QUEUE_CHANGED);
            } else {
                insertQueue(trackIds, Integer.MAX_VALUE, sourceId, sourceType);
                scheduleBroadcast(QUEUE_CHANGED);
            }
            if (queuePos < 0) {
                queuePos = 0;
                scheduleOpenCurrentNow();
                play();
                scheduleBroadcast(META_CHANGED);
            }
        }
    }

    /**
     * Toggles between off and repeat-one, turning shuffle off when enabling repeat-one; repeat-all
     * also toggles to off.
     */
    private void toggleRepeat() {
        if (repeatMode == REPEAT_NONE) {
            setRepeatMode(REPEAT_CURRENT);
            if (shuffleMode != SHUFFLE_NONE) {
                setShuffleMode(SHUFFLE_NONE);
            }
        } else {
            setRepeatMode(REPEAT_NONE);
        }
    }

    /**
     * Toggles between off and normal shuffle; from auto shuffle it also goes to off.
     */
    private void toggleShuffle() {
        if (shuffleMode == SHUFFLE_NONE) {
            setShuffleMode(SHUFFLE_NORMAL);
        } else if (shuffleMode == SHUFFLE_NORMAL || shuffleMode == SHUFFLE_AUTO) {
            setShuffleMode(SHUFFLE_NONE);
        }
    }

    public void refresh() {
        scheduleBroadcast(REFRESH);
    }

    public void playlistChanged() {
        scheduleBroadcast(PLAYLIST_CHANGED);
    }

    /**
     * The resulting META_CHANGED makes updateMediaSessionState include or drop the art.
     */
    public void setArtworkEnabled(boolean enabled) {
        this.artworkEnabled = enabled;
        scheduleBroadcast(META_CHANGED);
    }

    @Override
    public void handleMessage(Message message) {
        // OPEN_CURRENT, PLAY and the sleep tick run inline here, in the order they were sent.
        // Prepare-next, change broadcasts and session updates are moved to background tasks, and
        // the notification update to the main thread.
        switch (message.what) {
            case PREPARE_NEXT:
                subscriptions.add(BackgroundTasks.run(() -> setPreparedDataSource()));
                break;
            case OPEN_CURRENT:
                openCurrentAndMaybeNext(message.arg1 != 0);
                break;
            case NOTIFY_CHANGE: {
                final String what = (String) message.obj;
                subscriptions.add(BackgroundTasks.run(() -> notifyChange(what)));
                break;
            }
            case PLAY:
                handlePlay(message.arg1 != 0);
                break;
            case NOTIFY_UPDATE:
                mainHandler.post(() -> updateNotification());
                break;
            case UPDATE_MEDIA_SESSION: {
                final String what = (String) message.obj;
                subscriptions.add(BackgroundTasks.run(() -> updateMediaSessionState(what)));
                break;
            }
            case SLEEP_TIMER_TICK:
                // A timer at or past its deadline pauses and clears itself. A fixed timer with
                // more than a second left sleeps until 500 ms before the deadline; otherwise it
                // checks every 500 ms. A 60000 ms timer ticks again at 59500 ms, then 500 ms later
                // pauses.
                if (sleepDeadline > 0L) {
                    long remaining = getSleepRemaining();
                    if (remaining <= 0L) {
                        pause();
                        sleepDeadline = -1L;
                        sleepNextTrackId = -1L;
                    } else if (sleepNextTrackId < 0L && remaining > 1000L) {
                        dbHandler.sendEmptyMessageDelayed(SLEEP_TIMER_TICK, remaining - 500L);
                    } else {
                        dbHandler.sendEmptyMessageDelayed(SLEEP_TIMER_TICK, 500L);
                    }
                }
                break;
            case RELOAD_QUEUE:
                restoreSavedQueue();
                break;
            default:
                break;
        }
    }

    /**
     * A positive duration stops playback after that many milliseconds,
     * a negative one stops it at the end of the current track.
     */
    public void setSleepTimer(long durationMs) {
        // A positive duration sets a fixed deadline. A negative one while playing ends with the
        // current track, or is disabled if nothing remains. Zero, or negative while stopped,
        // disables the timer. A tick is always sent so the change takes effect.
        boolean enabled = true;
        if (durationMs > 0L) {
            sleepDeadline = durationMs + System.currentTimeMillis();
            sleepNextTrackId = -1L;
        } else if (durationMs < 0L && isPlaying()) {
            long remaining = getDurationMs() - getPositionMs();
            if (remaining > 0L) {
                sleepDeadline = System.currentTimeMillis() + remaining;
                sleepNextTrackId = getCurrentTrackId();
            } else {
                enabled = false;
            }
        } else {
            enabled = false;
        }
        if (!enabled) {
            sleepDeadline = -1L;
            sleepNextTrackId = -1L;
        }
        dbHandler.sendEmptyMessage(SLEEP_TIMER_TICK);
    }

    /**
     * In end-of-track mode, returns the time left in that track while it is current, and -1 once
     * another track is current, which makes the next tick pause. Otherwise returns the deadline
     * minus now, negative when the timer is off.
     */
    public synchronized long getSleepRemaining() {
        if (sleepNextTrackId >= 0L && sleepDeadline > 0L) {
            if (player.isPrepared() && getCurrentTrackId() == sleepNextTrackId) {
                return player.getDuration() - player.getPosition();
            }
            return -1L;
        }
        return sleepDeadline - System.currentTimeMillis();
    }

    /**
     * The contains check keeps the same Messenger from being added twice.
     */
    public void registerClient(Messenger messenger) {
        synchronized (clientsLock) {
            if (!clients.contains(messenger)) {
                clients.add(messenger);
            }
        }
    }

    public void unregisterClient(Messenger messenger) {
        synchronized (clientsLock) {
            clients.remove(messenger);
        }
    }

    public void setMediaSessionActive(boolean active) {
        if (mediaSession != null) {
            mediaSession.setActive(active);
        }
    }

    /**
     * Each client gets its own copy of the message. A client whose send throws RemoteException is
     * dropped and its copy recycled. The original is recycled last, so callers must not reuse it.
     */
    private void broadcastToClients(Message message) {
        synchronized (clientsLock) {
            Iterator<Messenger> iterator = clients.iterator();
            while (iterator.hasNext()) {
                Message copy = Message.obtain(message);
                try {
                    iterator.next().send(copy);
                } catch (RemoteException e) {
                    iterator.remove();
                    copy.recycle();
                }
            }
        }
        message.recycle();
    }

    /**
     * Resets the equalizer created in onCreate; called through the binder.
     */
    private void releaseEqualizer() {
        equalizer.reset();
    }

    /**
     * Debounces media store changes: each change cancels the pending run and schedules it again
     * for 500 ms later, so a burst of changes ends in one refresh once they stop. It runs on the
     * playback thread.
     */
    private class ContentChangeObserver extends ContentObserver implements Runnable {
        private Handler handler;

        public ContentChangeObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500L);
        }

        @Override
        public void run() {
            Log.e("ELEVEN", "calling refresh!");
            refresh();
        }
    }

    /**
     * Binder passed to clients, with every call forwarded to the service. A weak reference keeps
     * client-held binders from keeping the service object alive.
     */
    private static final class MusicServiceStub extends IMusicService.Stub {
        private final WeakReference<MusicService> service;

        private MusicServiceStub(final MusicService service) {
            this.service = new WeakReference<MusicService>(service);
        }

        @Override
        public void openFile(final String path) throws RemoteException {
            service.get().openFile(path);
        }

        @Override
        public void openQueue(final long[] list, final int position, final long sourceId,
                              final int sourceType) throws RemoteException {
            service.get().openQueue(list, position, sourceId,
                    AlbumArtUris.ShuffleSource.fromValue(sourceType));
        }

        @Override
        public void stop() throws RemoteException {
            service.get().stop();
        }

        @Override
        public void pause() throws RemoteException {
            service.get().pause();
        }

        @Override
        public void play() throws RemoteException {
            service.get().play();
        }

        @Override
        public void previous(final boolean forcePrevious) throws RemoteException {
            service.get().previous(forcePrevious);
        }

        @Override
        public void next() throws RemoteException {
            // Binder skips are always forced, so the end of the queue wraps.
            service.get().next(true);
        }

        @Override
        public void enqueue(final long[] list, final int action, final long sourceId,
                            final int sourceType) throws RemoteException {
            service.get().enqueue(list, action, sourceId, AlbumArtUris.ShuffleSource.fromValue(sourceType));
        }

        @Override
        public void moveQueueItem(final int from, final int to) throws RemoteException {
            service.get().moveTrack(from, to);
        }

        @Override
        public void refresh() throws RemoteException {
            service.get().refresh();
        }

        @Override
        public void playlistChanged() throws RemoteException {
            service.get().playlistChanged();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return service.get().isPlaying();
        }

        @Override
        public long[] getQueueIds() throws RemoteException {
            return service.get().getQueueIds();
        }

        @Override
        public long getTrackIdAtPosition(final int position) throws RemoteException {
            return service.get().getIdAt(position);
        }

        @Override
        public int getQueueLength() throws RemoteException {
            return service.get().getQueueSize();
        }

        @Override
        public int getShuffleHistoryAt(int position) throws RemoteException {
            return service.get().getShuffleHistoryAt(position);
        }

        @Override
        public int getShuffleHistorySize() throws RemoteException {
            return service.get().getShuffleHistorySize();
        }

        @Override
        public int[] getShuffleHistory() throws RemoteException {
            return service.get().getShuffleHistory();
        }

        @Override
        public long getDuration() throws RemoteException {
            return service.get().getDurationMs();
        }

        @Override
        public long getPosition() throws RemoteException {
            return service.get().getPositionMs();
        }

        @Override
        public long seekTo(long position) throws RemoteException {
            return service.get().seekTo(position);
        }

        @Override
        public void seekRelative(long deltaMs) throws RemoteException {
            service.get().seekRelative(deltaMs);
        }

        @Override
        public long getCurrentTrackId() throws RemoteException {
            return service.get().getCurrentTrackId();
        }

        @Override
        public QueueEntry getCurrentTrack() throws RemoteException {
            return service.get().getCurrentQueueItem();
        }

        @Override
        public QueueEntry getTrackInfoAt(int index) throws RemoteException {
            return service.get().getQueueItem(index);
        }

        @Override
        public long getPreparingTrackId() throws RemoteException {
            return service.get().getPreparingTrackId();
        }

        @Override
        public long getPreviousTrackId() throws RemoteException {
            return service.get().getPreviousTrackId();
        }

        @Override
        public long getArtistId() throws RemoteException {
            return service.get().getCurrentArtistId();
        }

        @Override
        public long getAlbumId() throws RemoteException {
            return service.get().getCurrentAlbumId();
        }

        @Override
        public String getArtistName() throws RemoteException {
            return service.get().getCurrentArtist();
        }

        @Override
        public String getTrackTitle() throws RemoteException {
            return service.get().getCurrentTitle();
        }

        @Override
        public String getAlbumName() throws RemoteException {
            return service.get().getCurrentAlbum();
        }

        @Override
        public String getFilePath() throws RemoteException {
            return service.get().getCurrentPath();
        }

        @Override
        public PlaylistSong getCurrentInfo() throws RemoteException {
            return service.get().getCurrentSongInfo();
        }

        @Override
        public int getQueuePosition() throws RemoteException {
            return service.get().getQueuePosition();
        }

        @Override
        public void setQueuePosition(final int playIndex) throws RemoteException {
            // The client's setQueuePosition maps to playIndex, which also opens and plays the
            // entry, not to the service's plain setQueuePosition.
            service.get().playIndex(playIndex);
        }

        @Override
        public int getShuffleMode() throws RemoteException {
            return service.get().getShuffleMode();
        }

        @Override
        public void setShuffleMode(final int shuffleMode) throws RemoteException {
            service.get().setShuffleMode(shuffleMode);
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return service.get().getRepeatMode();
        }

        @Override
        public void setRepeatMode(final int repeatmode) throws RemoteException {
            service.get().setRepeatMode(repeatmode);
        }

        @Override
        public int removeQueueRange(int start, int end) throws RemoteException {
            return service.get().removeQueueRange(start, end);
        }

        @Override
        public int removeTrack(final long trackId) throws RemoteException {
            return service.get().removeTrackById(trackId);
        }

        @Override
        public boolean removeTrackAt(final long trackId, final int position) throws RemoteException {
            return service.get().removeTrackAt(trackId, position);
        }

        @Override
        public int getMediaMountCount() throws RemoteException {
            return service.get().getMediaMountCount();
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            return service.get().getAudioSession();
        }

        @Override
        public void setArtworkEnabled(boolean enabled) {
            service.get().setArtworkEnabled(enabled);
        }

        @Override
        public int getVersionCode() throws RemoteException {
            return AppInfo.getVersionCode();
        }

        @Override
        public int getBuildNumber() throws RemoteException {
            return AppInfo.getBuildNumber();
        }

        @Override
        public boolean getTransientFlag() throws RemoteException {
            return service.get().transientFlag;
        }

        @Override
        public void setSleepTimer(long durationMillis) throws RemoteException {
            service.get().setSleepTimer(durationMillis);
        }

        @Override
        public long getSleepRemaining() throws RemoteException {
            return service.get().getSleepRemaining();
        }

        @Override
        public void registerCallback(final Messenger cb) throws RemoteException {
            service.get().registerClient(cb);
        }

        @Override
        public void unregisterCallback(Messenger cb) throws RemoteException {
            service.get().unregisterClient(cb);
        }

        @Override
        public long getPlayedTime() throws RemoteException {
            return service.get().getPlayedTime();
        }

        @Override
        public void setMediaSessionActive(boolean enabled) throws RemoteException {
            service.get().setMediaSessionActive(enabled);
        }

        @Override
        public void updateCursorForCurrentTrack() throws RemoteException {
            service.get().updateCursorForCurrentTrack();
        }

        @Override
        public void releaseEqualizer() throws RemoteException {
            service.get().releaseEqualizer();
        }

        @Override
        public int getErrorCode() throws RemoteException {
            return 0;
        }

        @Override
        public int getDuckVolume() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlayMode() throws RemoteException {
            return 0;
        }

        @Override
        public int getFocusState() throws RemoteException {
            return 0;
        }

        @Override
        public int getSleepTimerState() throws RemoteException {
            return 0;
        }

        @Override
        public int getCurrentIndex() throws RemoteException {
            return 0;
        }

        @Override
        public int getEqualizerState() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlaybackStatus() throws RemoteException {
            return -1;
        }

        @Override
        public void swapQueueItems(int from, int to) throws RemoteException {

        }

        @Override
        public void setLooping(boolean loop) throws RemoteException {

        }

        @Override
        public void setMuted(boolean mute) throws RemoteException {

        }

        @Override
        public int getTrackDurationAt(int index) throws RemoteException {
            return 0;
        }

        @Override
        public String getTrackNameAt(int index) throws RemoteException {
            return "";
        }

        @Override
        public void setVolume(int volume) throws RemoteException {

        }

        @Override
        public void setBassBoost(int p) throws RemoteException {

        }

        @Override
        public void setEqualizerBand(int i) throws RemoteException {

        }

        @Override
        public void setBalance(int space) throws RemoteException {

        }
    }

    /**
     * Owns the current player and an optional prepared next player for gapless hand-off. Each
     * source is tried with the platform player first and IjkMediaPlayer as fallback. prepared says
     * whether the current source is playable, and completion and error callbacks are sent to the
     * playback handler.
     */
    private static final class MediaPlayerHolder implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener {
        /**
         * Prepared ahead by setNext and swapped in by onCompletion; null when no next track is
         * ready.
         */
        private IMediaPlayer nextPlayer;
        private Handler handler;
        private String nextPath;
        private String path;
        private boolean prepared = false;
        /**
         * Volatile because position and duration can be queried from other threads while prepare()
         * runs.
         */
        private volatile boolean preparing = false;
        private final WeakReference<MusicService> service;
        private IMediaPlayer currentPlayer;

        public MediaPlayerHolder(MusicService service) {
            this.service = new WeakReference<>(service);
            // createPlayer also sets a partial wake lock mode, so the CPU stays awake while the
            // player plays.
            currentPlayer = createPlayer(false, service);
        }

        private IMediaPlayer createPlayer(boolean useIjk, MusicService service) {
            IMediaPlayer player;
            if (useIjk) {
                player = new IjkMediaPlayer();
            } else {
                player = new AndroidMediaPlayer();
            }
            player.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
            return player;
        }

        public void setDataSource(String path) {
            setDataSource(path, false);
        }

        /**
         * Prepares the path with AndroidMediaPlayer first and falls back to IjkMediaPlayer.
         */
        public void setDataSource(String path, boolean useIjk) {
            // Preparation is synchronous. An ijk player left over from an earlier fallback is
            // swapped back for a platform player before a plain attempt. If the platform player
            // fails, it is replaced by an ijk player and the same path is tried once more. Success
            // drops any prepared next player.
            try {
                preparing = true;
                this.path = path;
                if (!useIjk && currentPlayer instanceof IjkMediaPlayer) {
                    currentPlayer.release();
                    currentPlayer = createPlayer(false, service.get());
                }
                prepared = prepareTo(currentPlayer, path);
                preparing = false;
                if (prepared) {
                    setNext(null);
                } else if (!useIjk && currentPlayer instanceof AndroidMediaPlayer) {
                    currentPlayer.release();
                    currentPlayer = createPlayer(true, service.get());
                    setDataSource(this.path, true);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Resets the player so it accepts a new source, and for ijk turns off starting on prepare.
         * Content URIs go through the service context, anything else is treated as a path.
         * Listeners are attached only after a successful prepare; any exception returns false.
         */
        private boolean prepareTo(IMediaPlayer player, String path) {
            try {
                player.reset();
                if (player instanceof IjkMediaPlayer) {
                    ((IjkMediaPlayer) player).setOption(4, "start-on-prepared", 0L);
                }
                player.setOnPreparedListener(null);
                if (path.startsWith("content://")) {
                    player.setDataSource(service.get(), Uri.parse(path));
                } else {
                    player.setDataSource(path);
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            return true;
        }

        public void setNext(String path) {
            setNext(path, false);
        }

        /**
         * Unlinks and releases any current next player first, so a null path just clears it. The
         * new next player shares the current audio session so effects apply to it too. A
         * platform-prepared player is linked with setNextMediaPlayer; an ijk fallback stays
         * unlinked and onCompletion starts it itself.
         */
        public void setNext(String path, boolean useIjk) {
            nextPath = null;
            if (currentPlayer == null) {
                return;
            }
            try {
                currentPlayer.setNextMediaPlayer(null);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "Next media player is current one, continuing");
            } catch (IllegalStateException e) {
                Log.e(TAG, "Media player not initialized!");
                // A current player in an invalid state cannot take a next player, so the method
                // returns here.
                return;
            }
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            if (path == null) {
                return;
            }
            nextPlayer = createPlayer(useIjk, service.get());
            nextPlayer.setAudioSessionId(getAudioSessionId());
            try {
                if (prepareTo(nextPlayer, path)) {
                    nextPath = path;
                    currentPlayer.setNextMediaPlayer(nextPlayer);
                } else {
                    boolean preparedWithIjk = false;
                    if (nextPlayer instanceof AndroidMediaPlayer) {
                        nextPlayer.release();
                        nextPlayer = createPlayer(true, service.get());
                        preparedWithIjk = prepareTo(nextPlayer, path);
                    }
                    if (!preparedWithIjk && nextPlayer != null) {
                        nextPlayer.release();
                        nextPlayer = null;
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public boolean isPrepared() {
            return prepared;
        }

        public void start() {
            try {
                currentPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * reset and release both mark the holder unprepared, which is how the rest of the service
         * sees that no track is loaded.
         */
        public void reset() {
            currentPlayer.reset();
            prepared = false;
        }

        public void release() {
            currentPlayer.release();
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            prepared = false;
        }

        public void pause() {
            try {
                currentPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public long getDuration() {
            try {
                // An ijk player in the middle of preparing reports 0, as does any player that
                // throws.
                if (currentPlayer instanceof IjkMediaPlayer && preparing) {
                    return 0L;
                }
                return currentPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        public long getPosition() {
            try {
                if (currentPlayer instanceof IjkMediaPlayer && preparing) {
                    return 0L;
                }
                return currentPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        public long seek(long whereto) {
            try {
                // Returns the requested position even when the seek threw, since errors are only
                // logged.
                currentPlayer.seekTo((int) whereto);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return whereto;
        }

        public void setVolume(float vol) {
            try {
                currentPlayer.setVolume(vol, vol);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        public int getAudioSessionId() {
            try {
                return currentPlayer.getAudioSessionId();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Only a server-died error is handled. The current track is captured before prepared is
         * cleared, since getCurrentTrackId returns -1 once unprepared. A fresh platform player
         * replaces the dead one, and SERVER_DIED follows 2 s later. Other errors return false,
         * leaving them to the player's default handling.
         */
        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            Log.w(TAG, "Music Server Error what: " + what + " extra: " + extra);
            MusicService service = this.service.get();
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                return false;
            }
            PendingTrack pendingTrack = new PendingTrack(service.getCurrentTrackId(), service.getCurrentTitle());
            prepared = false;
            currentPlayer.release();
            currentPlayer = createPlayer(false, service);
            Message msg = handler.obtainMessage(SERVER_DIED, pendingTrack);
            handler.sendMessageDelayed(msg, 2000L);
            return true;
        }

        @Override
        public void onCompletion(IMediaPlayer player) {
            // With a next player ready, the finished player is released on an io thread. Then on
            // the main thread the next becomes current and TRACK_WENT_TO_NEXT is sent. The next
            // player is started by hand unless both are platform players linked through
            // setNextMediaPlayer.
            if (player == currentPlayer && nextPlayer != null) {
                // the next player is started by hand unless both players are AndroidMediaPlayer
                final boolean startManually = !(currentPlayer instanceof AndroidMediaPlayer && nextPlayer instanceof AndroidMediaPlayer);
                io.reactivex.Completable.fromAction(() -> currentPlayer.release())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            if (nextPlayer == null) {
                                return;
                            }
                            currentPlayer = nextPlayer;
                            nextPath = null;
                            nextPlayer = null;
                            handler.sendEmptyMessage(TRACK_WENT_TO_NEXT);
                            if (startManually) {
                                currentPlayer.start();
                            }
                        }, Throwable::printStackTrace);
            } else {
                // With no next player, the wake lock is held for up to 30 s; TRACK_ENDED and then
                // RELEASE_WAKELOCK run in order on the playback thread, so the lock covers the
                // end-of-track handling.
                service.get().wakeLock.acquire(30000L);
                handler.sendEmptyMessage(TRACK_ENDED);
                handler.sendEmptyMessage(RELEASE_WAKELOCK);
            }
        }
    }

    /**
     * Snapshot of the track that was current when the media server died, carried in the
     * SERVER_DIED message.
     */
    private static final class PendingTrack {
        public long trackId;
        public String title;

        public PendingTrack(long trackId, String title) {
            this.trackId = trackId;
            this.title = title;
        }
    }

    /**
     * Picks random positions, avoiding an immediate repeat of the previous one.
     */
    private static final class Shuffler {

        private int mPrevious;
        private final LinkedList<Integer> mHistoryOfNumbers = new LinkedList<>();
        private final TreeSet<Integer> mPreviousNumbers = new TreeSet<>();
        private final Random random = new Random();

        public Shuffler() {
        }

        /**
         * @param interval The length of the list
         * @return The position of the next track to play
         */
        public int nextInt(int interval) {
            // Random.nextInt needs interval > 0. A draw is repeated while it equals the previous
            // result, is in the remembered set and the interval is above 1. With interval 3 and
            // previous 2, drawing 2 repeats the draw; with interval 1 the result is always 0.
            int ret;
            do {
                ret = random.nextInt(interval);
            } while (ret == mPrevious && interval > 1
                    && mPreviousNumbers.contains(ret));
            mPrevious = ret;
            mHistoryOfNumbers.add(mPrevious);
            mPreviousNumbers.add(mPrevious);
            cleanUpHistory();
            return ret;
        }

        private void cleanUpHistory() {
            // Once 1000 numbers are remembered, the oldest 500 are forgotten from both the list
            // and the set.
            if (!mHistoryOfNumbers.isEmpty()
                    && mHistoryOfNumbers.size() >= MAX_HISTORY_SIZE) {
                for (int i = 0; i < Math.max(1, MAX_HISTORY_SIZE / 2); i++) {
                    mPreviousNumbers.remove(mHistoryOfNumbers.removeFirst());
                }
            }
        }
    }

    private static final class PlaybackHandler extends Handler {
        /**
         * Fade level from 0 to 1.0 applied to both channels; FADEDOWN stops at 0.2, FADEUP at 1.0.
         */
        private float volume = 1.0f;
        private final WeakReference<MusicService> service;

        public PlaybackHandler(final MusicService service, final Looper looper) {
            super(looper);
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The handler keeps only a weak reference, so messages arriving after the service is
            // gone are ignored.
            final MusicService service = this.service.get();
            if (service == null) {
                return;
            }

            // Every message but SERVER_DIED is dropped while the player is missing or unprepared,
            // including RELEASE_WAKELOCK, AUDIO_FOCUS_CHANGE and the fades; onError unprepares the
            // player before it sends SERVER_DIED.
            if (service.player == null || !service.player.isPrepared() && msg.what != SERVER_DIED) {
                return;
            }

            switch (msg.what) {
                // Repeat-one rewinds and plays again; otherwise it takes an automatic next step,
                // which can stop at the end of the queue.
                case TRACK_ENDED:
                    this.service.get().scrobbleTrack();
                    if (service.repeatMode == REPEAT_CURRENT) {
                        service.seekTo(0);
                        service.play();
                        break;
                    }
                    service.next(false);
                    break;
                case TRACK_WENT_TO_NEXT:
                    // A gapless hand-off under repeat-one with end-of-track sleep set stops
                    // playback and clears the timer.
                    if (service.sleepNextTrackId > 0 && service.repeatMode == REPEAT_CURRENT) {
                        service.stop();
                        service.sleepNextTrackId = -1;
                        service.sleepDeadline = -1;
                    }
                    this.service.get().scrobbleTrack();
                    // The prepared position becomes current, recorded in shuffle history, and the
                    // following track is prepared at once.
                    service.setQueuePosition(service.preparePos);
                    service.openNextTrack();

                    // The old row is dropped and the new current track's row loaded, so metadata
                    // getters and broadcasts describe the track now playing.
                    if (service.trackCursor != null) {
                        service.trackCursor.close();
                        service.trackCursor = null;
                        service.updateTrackValues();
                    }
                    if (service.queuePos >= 0 && service.queuePos < service.playlist.size()) {
                        service.updateCursorById(service.playlist.get(service.queuePos).trackId);
                    }

                    service.scheduleBroadcast(META_CHANGED);
                    service.postNotifyUpdate();
                    break;
                case RELEASE_WAKELOCK:
                    service.wakeLock.release();
                    break;
                case SERVER_DIED:
                    // A server death while playing reports the track and removes it from the
                    // queue; when paused, the current track is just reopened.
                    if (service.isPlaying()) {
                        final PendingTrack pendingTrack = (PendingTrack) msg.obj;
                        service.broadcastTrackError(pendingTrack.title);
                        service.removeTrackById(pendingTrack.trackId);
                        break;
                    }
                    service.scheduleOpenCurrentNow();
                    break;
                case AUDIO_FOCUS_CHANGE:
                    switch (msg.arg1) {
                        // Ducking fades the volume down to 0.2 instead of pausing.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(FADEUP);
                            sendEmptyMessage(FADEDOWN);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // The flag is set only if the loss interrupted playback, so a later
                            // focus gain resumes only what focus paused.
                            if (service.isPlaying()) {
                                service.pausedByFocus = true;
                            }
                            service.pause();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!service.isPlaying() && service.pausedByFocus) {
                                service.pausedByFocus = false;
                                // Resuming after a focus pause starts from silence; handlePlay
                                // then sends FADEUP to raise the volume.
                                volume = 0f;
                                service.player.setVolume(volume);
                                service.play();
                            } else {
                                // Otherwise focus gain ends any ducking by fading back up.
                                removeMessages(FADEDOWN);
                                sendEmptyMessage(FADEUP);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case FADEDOWN:
                    // Drops 0.05 every 10 ms, about 16 steps from 1.0 to the 0.2 floor.
                    volume -= .05f;
                    if (volume > .2f) {
                        sendEmptyMessageDelayed(FADEDOWN, 10);
                    } else {
                        volume = .2f;
                    }
                    service.player.setVolume(volume);
                    break;
                case FADEUP:
                    // Rises 0.01 every 10 ms: about 80 steps (0.8 s) from the duck level, or 100
                    // steps (1 s) from silence.
                    volume += .01f;
                    if (volume < 1.0f) {
                        sendEmptyMessageDelayed(FADEUP, 10);
                    } else {
                        volume = 1.0f;
                    }
                    service.player.setVolume(volume);
                    break;
                default:
                    break;
            }
        }
    }
}
