/*
 * Renders the 4x1 home-screen player widget from the track state carried in a work intent's
 * extras. onHandleWork binds tap targets for favourite, previous, next, play/pause, play queue and
 * cover, then sets the title and the play/pause and favourite icons from the theme and the extras.
 * It pushes these views to every StandardWidget4x1 instance. It then loads the album art through
 * Glide, center-crops, blurs and rounds it, and pushes the same RemoteViews again, so the controls
 * show up before the slower image work ends. Every exit path, including null input and caught
 * exceptions, ends with WidgetJobHelper.getInstance().finish.
 */
package planet.music.reader.pro.player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.zjsoft.funnyad.effects.DisplayUtils;

import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.BitmapHelper;
import musicplayer.musicapps.music.mp3player.utils.PlayQueueIntents;
import musicplayer.musicapps.music.mp3player.utils.WidgetImageBinder;
import musicplayer.musicapps.music.mp3player.utils.WidgetJobHelper;

import planet.music.reader.pro.player.MusicService;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.activities.MainActivity;
import planet.music.reader.pro.player.receiver.ToggleFavouriteReceiver;

public class StandardWidget4x1Service extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        // With no intent there is no track state to draw, so the job is finished without touching
        // the widget.
        if (intent == null) {
            WidgetJobHelper.getInstance().finish(StandardWidget4x1Service.this);
            return;
        }
        // All fields below are read from the extras, so a missing Bundle also ends the job early.
        if (intent.getExtras() == null) {
            WidgetJobHelper.getInstance().finish(StandardWidget4x1Service.this);
            return;
        }
        Bundle extras = intent.getExtras();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        try {
            // A fresh RemoteViews starts from the layout's defaults; every setter below
            // accumulates on this one object, and both updateAppWidget calls push all of it.
            RemoteViews appWidgetView = new RemoteViews(getPackageName(), R.layout.widget_standard_4x1);
            //Favorite icon
            Intent favoriteIntent = new Intent(this, ToggleFavouriteReceiver.class)
                    .setAction("planet.music.reader.pro.player.action.toggle_favourite")
                    .putExtras((Bundle) extras.clone());
            // PendingIntents are matched on the intent's action and component plus the request
            // code, not on extras. With code 5 and FLAG_UPDATE_CURRENT, each run replaces the
            // extras of the existing one, so a tap acts on the latest track. The cloned Bundle
            // gives the broadcast its own copy of the extras.
            PendingIntent favoritePendingIntent = PendingIntent.getBroadcast(
                    this, 5, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            appWidgetView.setOnClickPendingIntent(R.id.image_favourite, favoritePendingIntent);

            // Previous track
            Intent previousIntent = new Intent(this,
                    MusicService.class).setAction("planet.music.reader.pro.player.previous.force");
            previousIntent.putExtra("Sender", "StandardWidget4x1");
            // Request codes 2, 1 and 3 keep previous, next and play/pause as separate
            // PendingIntents even if their intents would otherwise match.
            PendingIntent previousPendingIntent = StandardWidget.musicServiceTap(StandardWidget4x1Service.this,
                    2, previousIntent);
            appWidgetView.setOnClickPendingIntent(R.id.image_prev, previousPendingIntent);

            // Next track
            Intent nextIntent = new Intent(this,
                    MusicService.class).setAction("fmusicplayer.musicapps.music.mp3player.next");
            nextIntent.putExtra("Sender", "StandardWidget4x1");
            PendingIntent nextPendingIntent = StandardWidget.musicServiceTap(StandardWidget4x1Service.this,
                    1, nextIntent);
            appWidgetView.setOnClickPendingIntent(R.id.image_next, nextPendingIntent);

            // Play and pause
            Intent playPauseIntent = new Intent(this,
                    MusicService.class).setAction("planet.music.reader.pro.player.togglepause");
            playPauseIntent.putExtra("Sender", "StandardWidget4x1");
            PendingIntent playPausePendingIntent = StandardWidget.musicServiceTap(StandardWidget4x1Service.this,
                    3, playPauseIntent);
            appWidgetView.setOnClickPendingIntent(R.id.image_playpause, playPausePendingIntent);

            //Play queue
            Intent playQueueIntent = PlayQueueIntents.create(this);
            playQueueIntent.putExtra("Sender", "StandardWidget");
            // With flags 0, an existing matching PendingIntent is returned as is, keeping the
            // extras it was first created with.
            PendingIntent playQueuePendingIntent = PendingIntent.getActivity(this, 6, playQueueIntent, 0);
            appWidgetView.setOnClickPendingIntent(R.id.image_playqueue, playQueuePendingIntent);
            // Open the main screen when the cover is clicked
            Intent coverIntent = new Intent(this, MainActivity.class);
            coverIntent.putExtra("Sender", "StandardWidget4x1");
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and drops
            // activities above it, instead of stacking a new copy.
            coverIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent clickIntent = PendingIntent.getActivity(this, 4, coverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            appWidgetView.setOnClickPendingIntent(R.id.imageView_cover, clickIntent);
            String trackName = extras.getString("track");
            // A null title leaves the layout's default text, because the views were built fresh.
            if (trackName != null) {
                appWidgetView.setTextViewText(R.id.textView_title, trackName);
            }
            boolean blueTheme = ThemeUtils.isBlueTheme(this);
            if (blueTheme) {
                // getBoolean returns false when "playing" is absent, so missing state shows the
                // play icon.
                if (extras.getBoolean("playing")) {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_playpause, R.drawable.icon_pause_big_vector_blue);
                } else {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_playpause, R.drawable.icon_play_big_vector_blue);
                }
            } else {
                if (extras.getBoolean("playing")) {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_playpause, R.drawable.icon_pause_big_vector);
                } else {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_playpause, R.drawable.icon_play_big_vector);
                }
            }

            WidgetImageBinder.setImage(this, appWidgetView, R.id.image_prev, R.drawable.icon_pre_vector);
            WidgetImageBinder.setImage(this, appWidgetView, R.id.image_next, R.drawable.icon_next_vector);
            WidgetImageBinder.setImage(this, appWidgetView, R.id.image_playqueue, R.drawable.icon_play_queue_vector);

            // Only the "added" icon has a blue variant; the not-favourite icon below is the same
            // in both themes.
            if (FavouriteQuery.isFavourite(this, extras.getString("path"))) {
                if (blueTheme) {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_favourite, R.drawable.icon_favourite_added_vector_blue);
                } else {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_favourite, R.drawable.icon_favourite_added_vector);
                }
            } else {
                WidgetImageBinder.setImage(this, appWidgetView, R.id.image_favourite, R.drawable.icon_favourite_vector);
            }

            //widget make visible
            appWidgetView.setViewVisibility(R.id.image_prev, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_next, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_playpause, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_favourite, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_playqueue, View.VISIBLE);

            // This first push shows the controls and title at once; the album art lookup below
            // blocks and may take a while.
            appWidgetManager.updateAppWidget(
                    new ComponentName(this, StandardWidget4x1.class), appWidgetView);

            // getLong returns 0 when "albumid" is missing, and 0 is not -1, so a lookup is still
            // attempted in that case.
            long albumId = extras.getLong("albumid");
            // Build the album art image
            Bitmap albumArtImage = null;

            // find the resource id corresponding to the image in the ArtView
            int widgetImageViewResourceId = R.id.imageView_cover;
            int widgetBackgroundImageResourceId = R.drawable.stand_widget4x1_bg;
            //If the album id is -1 the bg-drawable is used
            if (albumId != -1) {
                try {
                    // get() blocks this worker thread until Glide delivers a bitmap sized to 300
                    // by 80 dp, or throws.
                    albumArtImage = Glide
                            .with(StandardWidget4x1Service.this)
                            .load(AlbumArtUris.getAlbumArtUri(albumId))
                            .asBitmap()
                            .into(DisplayUtils.dpToPx(this, 300), DisplayUtils.dpToPx(this, 80))
                            .get();
                } catch (Exception e) {
                    // A failed load leaves albumArtImage null, which falls through to the default
                    // background below.
                    e.printStackTrace();
                }
                if (BitmapHelper.isValid(albumArtImage)) {
                    //Center Crop it
                    Bitmap tempBitmap = BitmapHelper.centerCrop(albumArtImage, DisplayUtils.dpToPx(this, 300), DisplayUtils.dpToPx(this, 80));
                    //Apply blur to inner bitmap
                    Bitmap blurredBitmap = BitmapHelper.blur(tempBitmap, 10 /*radius*/);
                    // tempBitmap is recycled only after blur has produced its output from it;
                    // blurredBitmap is recycled after roundCorners in the same way.
                    BitmapHelper.recycle(tempBitmap);
                    // Corners are rounded with a 4 dp radius at the same 300 by 80 dp size used
                    // for loading and cropping.
                    albumArtImage = BitmapHelper.roundCorners(blurredBitmap, DisplayUtils.dpToPx(this, 300), DisplayUtils.dpToPx(this, 80), DisplayUtils.dpToPx(this, 4));
                    BitmapHelper.recycle(blurredBitmap);
                }
            }
            // Both an invalid processed bitmap and a skipped lookup for album id -1 end in the
            // stand_widget4x1_bg drawable.
            if (BitmapHelper.isValid(albumArtImage)) {
                // Set the background album art image
                appWidgetView.setImageViewBitmap(widgetImageViewResourceId, albumArtImage);

            } else {
                // Set the background default album art image
                appWidgetView.setImageViewResource(widgetImageViewResourceId, widgetBackgroundImageResourceId);
            }

            // The second push sends the whole RemoteViews again, now with the cover image set.
            appWidgetManager.updateAppWidget(
                    new ComponentName(this, StandardWidget4x1.class), appWidgetView);


        } catch (Exception e) {
            // Any exception skips the remaining steps. If it is thrown after the first push, the
            // widget keeps its controls without new art.
            e.printStackTrace();
        }

        // Reached after success and after a caught exception alike, so the job is always finished.
        WidgetJobHelper.getInstance().finish(StandardWidget4x1Service.this);
    }
}
