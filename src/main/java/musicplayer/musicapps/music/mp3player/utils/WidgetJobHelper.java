/*
 * Shared counter of widget redraw jobs, each handed to JobIntentService. Callers enqueue through
 * here, and the job service calls finish when it is done.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues the widgets' redraw jobs and counts those not finished yet.
 */
public final class WidgetJobHelper {

    private static final WidgetJobHelper instance = new WidgetJobHelper();

    /**
     * The count goes up in enqueue and down in finish, with no lower bound of its own. Only the
     * logged figure is clamped at zero.
     */
    private final AtomicInteger pending = new AtomicInteger();

    private WidgetJobHelper() {
    }

    public static WidgetJobHelper getInstance() {
        return instance;
    }

    public void enqueue(Context context, Class<? extends JobIntentService> service, int jobId, Intent work) {
        // The count is raised before the work is queued, so a job that finishes at once never sees
        // a count below its own.
        pending.incrementAndGet();
        JobIntentService.enqueueWork(context, service, jobId, work);
    }

    public void finish(Context service) {
        Log.d("WidgetJobHelper", service.getClass().getSimpleName() + " done, "
                + Math.max(0, pending.decrementAndGet()) + " pending");
    }
}
