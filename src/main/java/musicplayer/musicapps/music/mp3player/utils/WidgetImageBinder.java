package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.widget.RemoteViews;

import planet.music.reader.pro.player.MusicService;

public final class WidgetImageBinder {

    private WidgetImageBinder() {
    }

    /** Sets a (vector) drawable on a RemoteViews image, as the service does for its notification. */
    public static void setImage(Context context, RemoteViews views, int viewId, int drawableId) {
        MusicService.setRemoteIconResource(context, views, viewId, drawableId);
    }
}
