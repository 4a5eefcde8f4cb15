/*
 * Bitmap utilities: validity checks and recycling, center cropping, a pure-Java box blur, blurred
 * drawables with an overlay, and rounded-corner copies. Apart from recycle, each method returns a
 * new ARGB_8888 bitmap, or a drawable over one, and leaves the source unchanged. blur reads the
 * pixels into an array, runs boxBlur along the rows and then down the columns, and writes the
 * result to a new bitmap. createBlurredDrawable shrinks the image first, so blur has fewer pixels
 * to average.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapHelper {

    private BitmapHelper() {
    }

    /**
     * A recycled bitmap can no longer be drawn, so both null and recycled count as invalid.
     */
    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static void recycle(Bitmap bitmap) {
        if (isValid(bitmap)) {
            bitmap.recycle();
        }
    }

    /** Scales the bitmap to cover width x height and cuts off what lies outside. */
    public static Bitmap centerCrop(Bitmap source, int width, int height) {
        // Taking the larger of the two ratios makes the scaled image cover both sides. For 200x100
        // into 100x100, scale is 1.0, left is -50 and top is 0, so the middle 100 columns are
        // kept.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        float left = (width - scale * source.getWidth()) / 2;
        float top = (height - scale * source.getHeight()) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, null,
                new RectF(left, top, left + scale * source.getWidth(), top + scale * source.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** A box blur of the given radius, horizontal then vertical; the source is left as it is. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pass = new int[w * h];
        // The first pass runs along rows (neighbours 1 apart, rows w apart) from pixels into pass.
        // The second treats columns as lines (neighbours w apart) and writes back into pixels.
        boxBlur(pixels, pass, w, h, radius, 1, w);
        boxBlur(pass, pixels, h, w, radius, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    // Blurs each line of the image along one direction: step is the distance of neighbours in a
    // line, lineStep the distance of lines.
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends, so edge pixels average fewer neighbours. With
                // radius 1, i = 0 averages 2 pixels and interior pixels average 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[line * lineStep + k * step];
                    // The unsigned shift keeps the alpha byte non-negative.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel becomes the integer mean of its window, repacked into one ARGB int.
                out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static Drawable blur(Bitmap source, Context context, int downscale, int radius) {
        // An overlay of 0 is fully transparent, so the blurred image shows unchanged.
        return createBlurredDrawable(source, context, downscale, radius, 0);
    }

    /** Scales down by downscale, blurs, and lays the overlay colour over it. */
    public static Drawable createBlurredDrawable(Bitmap source, Context context, int downscale, int radius,
                                                 int overlayColor) {
        // Divides the sizes by downscale but keeps each at least 1: a 400x300 source with
        // downscale 4 becomes 100x75.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / downscale),
                Math.max(1, source.getHeight() / downscale), true);
        Bitmap blurred = blur(small, radius);
        // When scaling returns the source itself, it is not recycled, so the caller's bitmap stays
        // usable.
        if (small != source) {
            small.recycle();
        }
        new Canvas(blurred).drawColor(overlayColor);
        return new BitmapDrawable(context.getResources(), blurred);
    }

    public static Bitmap roundCorners(Bitmap source, int width, int height, int radius) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats the edge pixels if the source is smaller than width x height. The source
        // is drawn unscaled from the top-left corner.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }
}
