// Stand-in for the unserved Material Icon Library: its MaterialDrawableBuilder. It draws
// each icon as a plain shape with lines (no icon font), at the size and colour given.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialDrawableBuilder {

    /** The icons. */
    public enum IconValue {
        SHUFFLE
    }

    private final Context context;
    private IconValue icon = IconValue.SHUFFLE;
    private int sizeDp = 24;
    private int color = 0xFF000000;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int sizeDp) {
        this.sizeDp = sizeDp;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public Drawable build() {
        float density = context.getResources().getDisplayMetrics().density;
        return new IconDrawable(icon, Math.round(sizeDp * density), color);
    }

    /** The icon drawn in a 24 x 24 grid, scaled to its bounds. */
    private static final class IconDrawable extends Drawable {
        private final IconValue icon;
        private final int sizePx;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IconDrawable(IconValue icon, int sizePx, int color) {
            this.icon = icon;
            this.sizePx = sizePx;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float side = Math.min(bounds.width(), bounds.height());
            if (side <= 0) {
                return;
            }
            float scale = side / 24f;
            canvas.save();
            canvas.translate(bounds.left + (bounds.width() - side) / 2f,
                    bounds.top + (bounds.height() - side) / 2f);
            canvas.scale(scale, scale);
            canvas.drawPath(path(icon), paint);
            canvas.restore();
        }

        private static Path path(IconValue icon) {
            Path path = new Path();
            switch (icon) {
                case SHUFFLE:
                default:
                    // two crossing lines, each with an arrow head at its right end
                    path.moveTo(4f, 18f);
                    path.lineTo(19f, 6f);
                    path.moveTo(15f, 5.5f);
                    path.lineTo(19.5f, 5.5f);
                    path.lineTo(19.5f, 10f);
                    path.moveTo(4f, 6f);
                    path.lineTo(19f, 18f);
                    path.moveTo(19.5f, 14f);
                    path.lineTo(19.5f, 18.5f);
                    path.lineTo(15f, 18.5f);
                    break;
            }
            return path;
        }

        @Override
        public int getIntrinsicWidth() {
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
