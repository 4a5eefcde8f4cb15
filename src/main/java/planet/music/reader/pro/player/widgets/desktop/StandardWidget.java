package planet.music.reader.pro.player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import musicplayer.musicapps.music.mp3player.utils.WidgetJobHelper;
import planet.music.reader.pro.player.MusicService;

/**
 * The standard (big) widget. MusicService's META_CHANGED, PLAYSTATE_CHANGED and REFRESH broadcasts
 * carry the track state, which is handed unchanged to the widget's job service for drawing.
 * StandardWidget4x1 is the same provider with its own job service.
 */
public class StandardWidget extends AppWidgetProvider {

    static final int JOB_ID = 1101;

    private final Class<? extends JobIntentService> jobService;
    private final int jobId;

    public StandardWidget() {
        this(StandardWidgetIntentService.class, JOB_ID);
    }

    StandardWidget(Class<? extends JobIntentService> jobService, int jobId) {
        this.jobService = jobService;
        this.jobId = jobId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MusicService.META_CHANGED.equals(action) || MusicService.PLAYSTATE_CHANGED.equals(action)
                || MusicService.REFRESH.equals(action)) {
            enqueue(context, jobService, jobId, intent.getExtras());
        } else {
            super.onReceive(context, intent);
        }
    }

    /** A widget was placed or needs redrawing: the service answers with a REFRESH broadcast. */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent refresh = new Intent(context, MusicService.class)
                .setAction(MusicService.REFRESH)
                .putExtra("Sender", "Widget");
        // On O and later the service calls startForeground for Sender=Widget, as a foreground start needs.
        ContextCompat.startForegroundService(context, refresh);
    }

    /**
     * A widget tap that starts MusicService. From Android O onward, a background app may not start a
     * service with startService: getForegroundService lets MusicService start from the tap, and
     * MusicService then has to call startForeground promptly.
     */
    static PendingIntent musicServiceTap(Context context, int requestCode, Intent intent) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, requestCode, intent, 0)
                : PendingIntent.getService(context, requestCode, intent, 0);
    }

    /** Redraws both widgets from the track extras (those of the MusicService broadcasts). */
    public static void updateAll(Context context, Bundle extras) {
        enqueue(context, StandardWidgetIntentService.class, JOB_ID, extras);
        enqueue(context, StandardWidget4x1Service.class, StandardWidget4x1.JOB_ID, extras);
    }

    static void enqueue(Context context, Class<? extends JobIntentService> service, int jobId, Bundle extras) {
        Intent work = new Intent();
        if (extras != null) {
            Bundle copy = new Bundle(extras);
            // The job services do not read the Parcelable song, so it does not travel with the job.
            copy.remove("song");
            work.putExtras(copy);
        }
        WidgetJobHelper.getInstance().enqueue(context, service, jobId, work);
    }
}
