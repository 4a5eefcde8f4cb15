/*
 * Shows a full-screen music player over the keyguard. It has a clock, the current song's title and
 * album art over a blurred background, a seek bar and transport buttons, all inside a drawer that
 * opens from the end edge. onCreate first decides whether to show anything at all, then binds the
 * views and wires RxJava streams into one CompositeDisposable that onDestroy clears: position
 * ticks, seek-bar events, play-state changes, player broadcasts and current-song changes. A
 * WeakHandler drives a 500 ms clock loop and an 800 ms slide-prompt loop. Swiping the drawer
 * closed, an unlock broadcast or the player-idle message each finish the activity.
 */
package planet.music.reader.pro.player.activities;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.handler.WeakHandler;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import musicplayer.musicapps.music.mp3player.utils.BitmapHelper;
import musicplayer.musicapps.music.mp3player.utils.LogUtils;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import musicplayer.musicapps.music.mp3player.utils.ProgressTimer;
import musicplayer.musicapps.music.mp3player.utils.TimeUtils;
import musicplayer.musicapps.music.mp3player.widgets.HighLightTextView;
import planet.music.reader.pro.player.MusicService;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.utils.KeyguardUtils;

/**
 * Listens to its own drawer so that closing it finishes the screen, handles button clicks,
 * receives timed handler messages, and takes slide-prompt callbacks from the highlight text view.
 */
public class LockScreenActivity extends BaseNoThemeActivity implements DrawerLayout.DrawerListener,
    View.OnClickListener, WeakHandler.Callback, HighLightTextView.OnPromptListener {
  DrawerLayout drawerLayout;
  View drawerPanel;
  TextView timeText;
  TextView dateText;
  ImageView backgroundView;
  ImageView albumArtView;
  TextView songTitleText;
  ImageView previousButton;
  ImageView playPauseButton;
  ImageView nextButton;
  TextView songPositionText;
  TextView songDurationText;
  SeekBar progressBar;
  HighLightTextView slidePromptView;
  ImageView popupMenuButton;

  /**
   * Time and date formatters built for the default locale; updateClock formats one Date with both,
   * so the two lines come from the same instant.
   */
  SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.getDefault());
  SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.getDefault());
  /**
   * Created in onCreate only after the early-exit checks pass; messages it sends come back through
   * handleMessage because this activity is its Callback.
   */
  WeakHandler<LockScreenActivity> handler;

  /**
   * Display width in pixels, used so the drawer panel spans the whole screen.
   */
  int screenWidth;

  /**
   * Album whose art was last requested; it starts at 0 and lets loadAlbumArt skip repeat loads for
   * the same album.
   */
  private long currentAlbumId;
  /**
   * Kept in a field so the layout subscription can dispose of itself once the art container is
   * square.
   */
  Disposable artDisposable;
  /**
   * Non-null only while registered, which makes registering or unregistering twice do nothing.
   */
  private BroadcastReceiver unlockReceiver;
  private boolean playPauseRequested;
  /**
   * True from the start of a user drag on the seek bar until its stop event, so position ticks
   * don't move the thumb under the finger.
   */
  private boolean seeking;
  /**
   * Holds every subscription started here; onDestroy clears it in one step.
   */
  private CompositeDisposable disposables = new CompositeDisposable();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the preference turns the lock screen off, finish before the window is configured or any
    // layout is inflated.
    if(!BackupPrefs.getInstance(this).isLockScreenEnabled() ) {
      finish();
      return;
    }

    // If the device isn't actually locked, this screen has no purpose, so hand over to
    // MainActivity instead.
    if (!KeyguardUtils.isKeyguardLocked(this)) {
      finish();
      startActivity(new Intent(this, MainActivity.class));
      return;
    }

    Window window = getWindow();
    // These flags let the window show over the keyguard, ask for a non-secure keyguard to be
    // dismissed, and hide the status bar.
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Placeholder background; applyBlurBackground later makes the window background transparent so
    // the blurred art view shows instead.
    getWindow().setBackgroundDrawableResource(R.drawable.lock_screen_bg);
    setContentView(R.layout.activity_lock_screen_drawer);
    handler = new WeakHandler<>(this);
    screenWidth = getResources().getDisplayMetrics().widthPixels;

    // bindViews must run before setupViews, which dereferences every view it looked up.
    bindViews();
    setupViews();

    registerUnlockReceiver();
    // Each position tick from ProgressTimer updates the seek bar and position text on the main
    // thread.
    disposables.add(ProgressTimer.getInstance().positionUpdates().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
        .mainThread())
        .subscribe(position -> updateProgress(position), e ->
            LogUtils.error("LockScreenActivity", "PlayerPresenter: Error refreshing time text",e)));

    // While paused, read the position once off the main thread so the bar and text are filled in
    // right away.
    if (!AlbumUtils.isPlaying) {
      disposables.add(Single.fromCallable(
          () -> MusicPlayer.position())
          .subscribeOn(Schedulers.single())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(position -> updateProgress(position),
              Throwable::printStackTrace));
    }

    if (progressBar != null) {
      // share() lets the two subscribers below use a single seek-bar listener, and LATEST keeps
      // only the newest event when the UI lags.
      Flowable<SeekBarChangeEvent> seekEvents =
          RxSeekBar.changeEvents(progressBar).toFlowable(BackpressureStrategy.LATEST)
              .ofType(SeekBarChangeEvent.class)
              .observeOn(AndroidSchedulers.mainThread())
              .share();
      disposables.add(seekEvents
          .subscribe(event -> {
            // Start and stop events bracket a drag; updateProgress reads the flag they set.
            if (event instanceof SeekBarStartChangeEvent) {
              seeking = true;
            } else if (event instanceof SeekBarStopChangeEvent) {
              seeking = false;
            }
          }, error -> LogUtils.error(getClass().getSimpleName(), "Error in seek change event", error)));
      // Only user-made progress changes are used, debounced 15 ms. For example, events at 0, 5 and
      // 10 ms cause a single seek to the 10 ms value once 15 ms pass with no new event. The seek
      // runs on the single scheduler, then the position text is shown.
      disposables.add(seekEvents.ofType(SeekBarProgressChangeEvent.class)
          .filter(SeekBarProgressChangeEvent::fromUser)
          .debounce(15, TimeUnit.MILLISECONDS)
          .subscribe(progressEvent -> disposables.add(Completable.fromAction(() -> MusicPlayer.seek(progressEvent.progress())).subscribeOn(Schedulers.single())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(()-> {showPosition(progressEvent.progress());}, Throwable::printStackTrace)),
              error -> LogUtils.error(getClass().getSimpleName(), "Error receiving seekbar progress", error)));
    }

    // Keep the play/pause button in sync with the playback state.
    disposables.add(AlbumUtils.playStateChanges.share()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(state -> {updatePlayPauseIcon();},
            Throwable::printStackTrace));

    subscribeToBroadcasts();

    subscribeToSongChanges();

    // Called here and again after each art load, because the art container's size depends on
    // layout.
    adjustAlbumArtSize();
  }

  /**
   * Asks for confirmation before turning the lock screen off; only the positive button acts.
   */
  private void showDisableLockDialog() {
    MaterialDialog.Builder builder =
          new MaterialDialog.Builder(this);
      builder.title(planet.music.reader.pro.player.R.string.lock_screen_disable_confirm)
          .content(R.string.enable_lock_screen_tip)
          .negativeText(planet.music.reader.pro.player.R.string.dialog_cancel)
          .positiveText(planet.music.reader.pro.player.R.string.lock_screen_turn_off)
          .onPositive((materialDialog, dialogAction) -> {
                disableLockScreen();
          });
      builder.show();
  }

  /**
   * Stores the disabled setting, so the check at the top of onCreate finishes any later launch at
   * once, and then closes this screen.
   */
  private void disableLockScreen() {
    PlaybackUtils.trackEvent(this, "","");
    BackupPrefs.getInstance(this).disableLockScreen();

    finish();
  }

  private void subscribeToBroadcasts() {
    // Runs before subscribing to AlbumUtils.broadcasts.
    AlbumUtils.init();
    disposables.add(
        AlbumUtils.broadcasts.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(
                AndroidSchedulers.mainThread())
            .subscribe(
                intent -> {
                  String action = intent.getAction();
                  Log.e("BaseActivity", "receive action:" + action);
                  // Song-change and play-state actions both refresh the player state, refresh
                  // reloads content, a playlist change has its own handler, and any other action
                  // is ignored.
                  if (action.equals("planet.music.reader.pro.player.metachanged")) {
                    refreshPlayerState();
                  } else if (action.equals("planet.music.reader.pro.player.playstatechanged")) {
                    refreshPlayerState();
                  } else if (action.equals("planet.music.reader.pro.player.refresh")) {
                    refreshContent();
                  } else if (action.equals("planet.music.reader.pro.player.playlistchanged")) {
                    onPlaylistChanged();
                  }
                },
                e -> LogUtils.error("LockScreenActivity",
                    "PlayerPresenter: Error sending broadcast", e)));
  }

  /**
   * Takes milliseconds and shows whole seconds; for example, 75500 ms becomes 75 s before
   * formatting.
   */
  private void showPosition(int position) {
    songPositionText.setText(
        TimeUtils.formatDuration(this, position / 1000)
    );
  }

  /**
   * Finishes the activity when the user_present action arrives, covering unlocks that bypass the
   * drawer gesture.
   */
  private void registerUnlockReceiver() {
    if (unlockReceiver == null) {
      unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          finish();
        }
      };
      registerReceiver(unlockReceiver,
          new IntentFilter("planet.music.reader.pro.player.user_present"));
    }
  }

  private void unregisterUnlockReceiver() {
    if (unlockReceiver != null) {
      // The field is cleared after unregistering, so a second call from onDestroy cannot
      // unregister twice.
      unregisterReceiver(unlockReceiver);
      unlockReceiver = null;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    PlaybackUtils.trackScreen(this, "");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disposes every subscription, including seeks and blur jobs still in flight, so none of them
    // touch views after destruction.
    disposables.clear();
    if (progressBar != null) {
      // Detaches the touch listener so the seek bar no longer refers to it.
      progressBar.setOnTouchListener(null);
    }
    seekTouchListener = null;
    unregisterUnlockReceiver();
  }

  private void bindViews() {
    drawerLayout = findViewById(R.id.drawer_layout);
    drawerPanel = findViewById(R.id.drawer);
    timeText = findViewById(R.id.tv_time);
    dateText = findViewById(R.id.tv_date);
    albumArtView = findViewById(R.id.iv_album_art);
    songTitleText = findViewById(R.id.tv_song_title);
    previousButton = findViewById(R.id.iv_btn_pre);
    playPauseButton = findViewById(R.id.iv_btn_play_pause);
    nextButton = findViewById(R.id.iv_btn_next);
    songPositionText = findViewById(R.id.tv_song_position);
    songDurationText = findViewById(R.id.tv_song_duration);
    progressBar = findViewById(R.id.sb_song_progress);
    slidePromptView = findViewById(R.id.htv_slide_prompt);
    popupMenuButton = findViewById(R.id.iv_popup_menu);
    backgroundView = findViewById(R.id.iv_bg);
  }

  private void setupViews() {
    // The drawer starts open with the player panel showing; swiping it closed is the unlock
    // gesture handled in onDrawerClosed.
    drawerLayout.openDrawer(Gravity.END);
    drawerLayout.addDrawerListener(this);
    // Makes the panel as wide as the screen so the open drawer covers everything.
    drawerPanel.getLayoutParams().width = screenWidth;
    playPauseButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    popupMenuButton.setOnClickListener(this);
    progressBar.setOnTouchListener(seekTouchListener);
    progressBar.setThumb(VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_progress, null));
    // Without a custom accent the seek bar keeps the drawables' own colours.
    if (ThemeUtils.hasCustomAccent(this)) {
      progressBar.getProgressDrawable().setColorFilter(ThemeUtils.getAccentColor(this), PorterDuff.Mode.SRC_ATOP);
      progressBar.getThumb().setColorFilter(ThemeUtils.getAccentColor(this), PorterDuff.Mode.SRC_ATOP);
    }
    songTitleText.setText("");
    slidePromptView.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_slide, null), null, null, null);
    // Starts the prompt loop and the clock loop; after this, each one keeps itself going through
    // handler messages.
    updateSlidePrompt();
    updateClock();
  }

  /**
   * Stops the DrawerLayout from treating horizontal drags on the seek bar as drawer swipes.
   * ACTION_DOWN blocks the parent from intercepting and ACTION_UP allows it again.
   */
  private View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Disallow the parent to intercept touch events.
          v.getParent().requestDisallowInterceptTouchEvent(true);
          break;

        case MotionEvent.ACTION_UP:
          // Allow the parent to intercept touch events.
          v.getParent().requestDisallowInterceptTouchEvent(false);
          break;
      }

      // Passes the event to the seek bar's own handling so dragging still changes progress;
      // returning true consumes the event.
      v.onTouchEvent(event);
      return true;
    }
  };

  @Override
  public void onDrawerClosed(View drawerView) {
    PlaybackUtils.trackEvent(this, "","");
    slidePromptView.stopHighlight();
    finish();
  }

  @Override
  public void onDrawerOpened(View drawerView) {
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    super.onServiceConnected(name, service);
  }

  @Override
  public void refreshPlayerState() {
    super.refreshPlayerState();
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    switch (msg.what) {
      // Message 101 is the clock tick and message 103 is the next slide-prompt highlight. The
      // player-idle message closes the screen.
      case 101:
        this.updateClock();
        break;
      case 103:
        updateSlidePrompt();
        break;
      case MusicService.MSG_PLAYER_IDLE:
        finish();
        break;
    }
  }

  /**
   * Posts the message only if one with the same id is not already pending, so repeated calls never
   * stack into parallel loops.
   */
  private void sendDelayedMessage(int what, long delay) {
    if (!handler.hasMessages(what)) {
      handler.sendEmptyMessageDelayed(what, delay);
    }
  }

  /**
   * Reschedules itself every 500 ms, so a change of minute appears within half a second.
   */
  private void updateClock() {
    Date date = new Date();
    dateText.setText(dateFormat.format(date));
    timeText.setText(timeFormat.format(date));
    sendDelayedMessage(101, 500);
  }

  /**
   * Progress is in milliseconds because the seek bar max is the song duration in milliseconds. The
   * text still updates while the user drags.
   */
  private void updateProgress( long millis) {
    if (progressBar != null) {
      if (!seeking) {
          progressBar.setProgress((int) millis);
      }

      songPositionText.setText(TimeUtils.formatDuration(this, millis / 1000));
    }
  }

  private void updateSlidePrompt() {
    // Passes this activity as the listener. Each time the view calls scheduleSlidePrompt, message
    // 103 runs this method again 800 ms later, which forms a loop.
    slidePromptView.startHighlight(HighLightTextView.Side.RIGHT, this);
  }

  @Override
  public void scheduleSlidePrompt() {
    if (!handler.hasMessages(103)) {
      handler.sendEmptyMessageDelayed(103, 800);
    }
  }

  /**
   * The icon shows the available action: pause while playing, play otherwise.
   */
  private void updatePlayPauseIcon() {
    if (AlbumUtils.isPlaying) {
      playPauseButton.setImageResource(R.drawable.ic_lock_pause);
    } else {
      playPauseButton.setImageResource(R.drawable.ic_lock_play);
    }
  }

  private void subscribeToSongChanges() {
    // distinctUntilChanged ignores a repeat of the same song, and LATEST keeps only the newest
    // song if the main thread falls behind.
    disposables.add(AlbumUtils.currentSongSubject
        .toFlowable(BackpressureStrategy.LATEST)
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(song -> {
              loadAlbumArt(song);
              updatePlayPauseIcon();

              songTitleText.setText(song.title + " - " + song.artistName);
              long duration = song.duration;
              songDurationText.setText(TimeUtils.formatDuration(this, duration / 1000));
              // The max is in milliseconds, so ProgressTimer positions and seek values share this
              // scale; the long duration is cast to int.
              progressBar.setMax((int) duration);

            },
            Throwable::printStackTrace));
  }

  private void loadAlbumArt(PlaylistSong song) {
    // Skips reloading when the album is unchanged, unless a version entry for it exists. In that
    // case it always reloads, so updated artwork replaces the cached image.
    if (song.albumId == currentAlbumId
        && !(AlbumUtils.artworkVersions.containsKey(song.albumId))) {
      return;
    }
    currentAlbumId = song.albumId;
    Glide.with(
        getApplicationContext())
        .load(AlbumArtUris.getAlbumArtUri(song.albumId))
        .signature(new StringSignature(
            AlbumUtils.artworkVersions
                .containsKey(song.albumId)
                ? AlbumUtils.artworkVersions
                .get(song.albumId) + "" : ""))
        .error(R.drawable.ic_music_default_big)
        .dontAnimate()
        .into(albumArtView);
    // Resubscribes the square-sizing logic now that new art is going into the view.
    adjustAlbumArtSize();

    // A second, 128×128 centre-cropped load feeds the blurred background, which keeps the bitmap
    // small before blurring.
    Glide
        .with(this)
        .load(AlbumArtUris.getAlbumArtUri(song.albumId))
        .asBitmap()
        .centerCrop()
        .override(128, 128)
        .into(new SimpleTarget<Bitmap>() {

          @Override
          public void onResourceReady(Bitmap resource,
              GlideAnimation<? super Bitmap> animation) {
            applyBlurBackground(resource);
          }

          @Override
          public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(placeholder);
          }

          @Override
          public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            // If the art fails to load, the default music drawable is blurred instead, so the
            // background still changes.
            Glide.with(
                getApplicationContext())
                .load((Integer) R.drawable.ic_music_default_big)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(Bitmap resource,
                      GlideAnimation<? super Bitmap> animation) {
                    applyBlurBackground(resource);
                  }
                });
          }
        });
  }

  private void applyBlurBackground(Bitmap resource) {
    // Blurs on the io scheduler and swaps the image in on the main thread. The window background
    // is made transparent so the placeholder no longer shows behind the blurred image.
    disposables.add(
        Single.fromCallable(
            () -> BitmapHelper
                .createBlurredDrawable(resource, this, 2, 25,
                    0x44000000))
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread())
            .subscribe(drawable -> {
              getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
              backgroundView.setImageDrawable(drawable);
            }, Throwable::printStackTrace));
  }

  private void adjustAlbumArtSize() {
      // Waits for layout passes to settle for 30 ms, then sizes the art to a square whose side is
      // the smaller parent dimension; for example, a 1080×900 parent gives 900×900.
      artDisposable = RxView.globalLayouts(albumArtView).debounce(
          30, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
          .subscribe(event -> {
                FrameLayout parent = (FrameLayout) albumArtView.getParent();
                int width = parent.getMeasuredWidth();
                int height = parent.getMeasuredHeight();
                // Once the parent is square there is nothing to adjust, so the subscription
                // disposes of itself.
                if (width == height) {
                  artDisposable.dispose();
                  return;
                }
                int diameter = Math.min(width, height);
                FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) albumArtView.getLayoutParams();
                layoutParams.width = diameter;
                layoutParams.height = diameter;
                albumArtView.setLayoutParams(layoutParams);
                    },
              e ->  {
                e.printStackTrace();
              });
    disposables.add(artDisposable);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_btn_pre:
        PlaybackUtils.trackEvent(this, "","");
        // Previous and play/pause run on BackgroundTasks, while next is called directly on the
        // main thread.
        BackgroundTasks.run(() -> {
          MusicPlayer.previous(this, true);
        });
        break;
      case R.id.iv_btn_play_pause:
        if (AlbumUtils.isPlaying) {
          PlaybackUtils.trackEvent(this, "","");
        } else {
          PlaybackUtils.trackEvent(this, "","");
        }
        // The icon is not changed here; it follows playStateChanges once the player's state
        // actually changes.
        playPauseRequested = true;
        BackgroundTasks.run(() -> MusicPlayer.playOrPause());
        break;
      case R.id.iv_btn_next:
        PlaybackUtils.trackEvent(this, "","");
        MusicPlayer.next(this);
        break;
      case R.id.iv_popup_menu:
        PlaybackUtils.trackEvent(this,"","");
        // Opens the confirmation dialog rather than disabling the lock screen right away.
        showDisableLockDialog();
        break;
    }
  }
}
