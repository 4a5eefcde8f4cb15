/*
 * Renders the standard home-screen player widget from the track state in a work intent's extras.
 * onHandleWork wires tap targets for cover, favourite, next, previous, play/pause and play queue,
 * and fills the title plus an "artist - album" subtitle. It picks the play/pause and favourite
 * icons by theme and state, then pushes the views to every StandardWidget instance. A Glide load
 * of the album art follows, center-cropped, blurred and rounded at 300 by 132 dp. The same
 * RemoteViews is then pushed again. Each path, including null input and caught exceptions, ends
 * with WidgetJobHelper.getInstance().finish.
 */
package planet.music.reader.pro.player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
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

public class StandardWidgetIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        // With no intent there is nothing to render, so the job is finished right away.
        if (intent == null) {
            WidgetJobHelper.getInstance().finish(StandardWidgetIntentService.this);
            return;
        }
        // Every value drawn below comes from the extras, so a missing Bundle also ends the job.
        if (intent.getExtras() == null) {
            WidgetJobHelper.getInstance().finish(StandardWidgetIntentService.this);
            return;
        }
        Bundle extras = intent.getExtras();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        try {
            // Built fresh from the layout each run; all setters below collect on this object, and
            // both updateAppWidget calls push it whole.
            RemoteViews appWidgetView = new RemoteViews(getPackageName(), R.layout.widget_standard);
            //Add pending intent for album art click
            Intent coverIntent = new Intent(this, MainActivity.class);
            coverIntent.putExtra("Sender", "StandardWidget");
            coverIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 4 with FLAG_UPDATE_CURRENT matches the 4x1 widget's cover intent on
            // component and code. Both widgets therefore share one PendingIntent, whose Sender
            // extra is set by whichever service ran last.
            PendingIntent clickIntent = PendingIntent.getActivity(StandardWidgetIntentService.this,
                    4, coverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            appWidgetView.setOnClickPendingIntent(R.id.imageView_cover, clickIntent);

            //Add pending intent for favourite click
            Intent favoriteIntent = new Intent(this, ToggleFavouriteReceiver.class)
                    .setAction("planet.music.reader.pro.player.action.toggle_favourite")
                    .putExtras((Bundle) extras.clone());
            // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT swaps in this
            // run's cloned track extras and a tap toggles the latest track.
            PendingIntent favoritePendingIntent = PendingIntent.getBroadcast(
                    this, 5, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            appWidgetView.setOnClickPendingIntent(R.id.image_favourite, favoritePendingIntent);

            // Next track
            Intent nextIntent = new Intent(this, MusicService.class)
                    .setAction("fmusicplayer.musicapps.music.mp3player.next");
            nextIntent.putExtra("Sender", "StandardWidget");
            // Distinct request codes 1, 2 and 3 keep next, previous and play/pause from collapsing
            // into one PendingIntent.
            PendingIntent nextPending = StandardWidget.musicServiceTap(StandardWidgetIntentService.this, 1, nextIntent);
            appWidgetView.setOnClickPendingIntent(R.id.image_next, nextPending);

            // Previous track
            Intent previousIntent = new Intent(this, MusicService.class)
                    .setAction("planet.music.reader.pro.player.previous.force");
            previousIntent.putExtra("Sender", "StandardWidget");
            PendingIntent previousPending = StandardWidget.musicServiceTap(StandardWidgetIntentService.this, 2, previousIntent);
            appWidgetView.setOnClickPendingIntent(R.id.image_prev, previousPending);

            // Play and pause
            Intent playPauseIntent = new Intent(this, MusicService.class)
                    .setAction("planet.music.reader.pro.player.togglepause");
            playPauseIntent.putExtra("Sender", "StandardWidget");
            PendingIntent playPausePending = StandardWidget.musicServiceTap(StandardWidgetIntentService.this, 3, playPauseIntent);
            appWidgetView.setOnClickPendingIntent(R.id.image_playpause, playPausePending);


            //Play queue
            Intent playQueueIntent = PlayQueueIntents.create(this);
            playQueueIntent.putExtra("Sender", "StandardWidget");
            // With flags 0, a matching existing PendingIntent is reused with the extras it was
            // created with.
            PendingIntent playQueuePendingIntent = PendingIntent.getActivity(this, 6, playQueueIntent, 0);
            appWidgetView.setOnClickPendingIntent(R.id.image_playqueue, playQueuePendingIntent);

            // Update the track title and subtitle
            String trackName = extras.getString("track");
            // A null title keeps the layout's default text, because the views were just inflated.
            if (trackName != null) {
                appWidgetView.setTextViewText(R.id.textView_title, trackName);
            }
            String subTitle = extras.getString("artist");
            // Without an artist the subtitle keeps its layout default and the album is ignored.
            // Artist "A" with album "B" gives "A - B"; with a null or empty album it stays "A".
            if (subTitle != null) {
                String album = extras.getString("album");
                if (!TextUtils.isEmpty(album)) {
                    subTitle = subTitle + " - " + album;
                }
                appWidgetView.setTextViewText(R.id.textView_subtitle, subTitle);
            }

            boolean blueTheme = ThemeUtils.isBlueTheme(this);
            if (blueTheme) {
                // A missing "playing" extra reads as false and shows the play icon.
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


            // Only the favourite-added state has a blue-theme icon; the plain icon is shared by
            // both themes.
            if (FavouriteQuery.isFavourite(this, extras.getString("path"))) {
                if (blueTheme) {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_favourite, R.drawable.icon_favourite_added_vector_blue);
                } else {
                    WidgetImageBinder.setImage(this, appWidgetView, R.id.image_favourite, R.drawable.icon_favourite_added_vector);
                }

            } else {
                WidgetImageBinder.setImage(this, appWidgetView, R.id.image_favourite, R.drawable.icon_favourite_vector);

            }

            //Visible everything
            appWidgetView.setViewVisibility(R.id.image_prev, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_next, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_playpause, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_favourite, View.VISIBLE);
            appWidgetView.setViewVisibility(R.id.image_playqueue, View.VISIBLE);

            // Pushed before the album art is fetched, so the controls and text show while the
            // blocking image load runs.
            appWidgetManager.updateAppWidget(
                    new ComponentName(this, StandardWidget.class), appWidgetView);

            // A missing "albumid" reads as 0, which still triggers a lookup; only -1 skips it.
            long albumId = extras.getLong("albumid");
            // Build the album art image
            Bitmap albumArtImage = null;

            // find the resource id corresponding to the image in the ArtView
            int widgetImageViewResourceId = R.id.imageView_cover;
            int widgetBackgroundImageResourceId = R.drawable.widget_big_bg;
            //If the album id is -1 the bg-drawable is used
            if (albumId != -1) {
                try {
                    // get() blocks this background thread until a 300 by 132 dp bitmap arrives or
                    // an exception is thrown.
                    albumArtImage = Glide
                            .with(StandardWidgetIntentService.this)
                            .load(AlbumArtUris.getAlbumArtUri(albumId))
                            .asBitmap()
                            .into(DisplayUtils.dpToPx(this, 300), DisplayUtils.dpToPx(this, 132))
                            .get();
                } catch (Exception e) {
                    // On failure albumArtImage stays null, and the default widget_big_bg drawable
                    // is used below.
                    e.printStackTrace();
                }
                if (BitmapHelper.isValid(albumArtImage)) {
                    //CenterCrop it
                    Bitmap tempBitmap = BitmapHelper.centerCrop(albumArtImage, DisplayUtils.dpToPx(this, 300), DisplayUtils.dpToPx(this, 132));
                    //Apply Blur inner bitmap
                    Bitmap blurredBitmap = BitmapHelper.blur(tempBitmap, 10 /*radius*/);
                    // Each intermediate bitmap is recycled only after the next stage has read it:
                    // tempBitmap after blur, blurredBitmap after roundCorners.
                    BitmapHelper.recycle(tempBitmap);
                    // The 4 dp corner radius and the 300 by 132 dp size match the crop, so the
                    // result fills the cover view.
                    albumArtImage = BitmapHelper.roundCorners(blurredBitmap, DisplayUtils.dpToPx(this, 300), DisplayUtils.dpToPx(this, 132), DisplayUtils.dpToPx(this, 4));
                    BitmapHelper.recycle(blurredBitmap);
                }
            }
            // Both a skipped lookup for id -1 and an invalid result fall back to the drawable
            // resource.
            if (BitmapHelper.isValid(albumArtImage)) {
                // Set the background album art image
                appWidgetView.setImageViewBitmap(widgetImageViewResourceId, albumArtImage);

            } else {
                // Set the background default album art image
                appWidgetView.setImageViewResource(widgetImageViewResourceId, widgetBackgroundImageResourceId);
            }

            // The second push repeats every earlier setting and adds the cover image.
            appWidgetManager.updateAppWidget(
                    new ComponentName(this, StandardWidget.class), appWidgetView);


        } catch (Exception e) {
            // A caught exception skips whatever remains. If it comes after the first push, the
            // widget shows current controls with the old or default art.
            e.printStackTrace();
        }

        // Runs after both normal completion and a caught exception, so every run finishes the job.
        WidgetJobHelper.getInstance().finish(StandardWidgetIntentService.this);
    }
}
