package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.RemoteViews;

public final class WidgetImageBinder {

    private WidgetImageBinder() {
    }

    /** Sets a (vector) drawable on a RemoteViews image; below Lollipop it is drawn to a bitmap. */
    public static void setImage(Context context, RemoteViews views, int viewId, int drawableId) {
        if (Build.VERSION.SDK_INT >= 21) {
            views.setImageViewResource(viewId, drawableId);
            return;
        }
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), drawableId, null);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        views.setImageViewBitmap(viewId, bitmap);
    }
}
