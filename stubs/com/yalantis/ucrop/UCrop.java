// Stand-in for the unserved uCrop library: UCrop crops without a crop screen. start(activity)
// decodes the source Uri, cuts the centred region of the aspect ratio given (the whole picture
// without one), scales it down to fit the maximum result size, compresses it into the destination
// Uri, and then (posted to the main looper) calls the activity's onActivityResult with
// REQUEST_CROP and either RESULT_OK and an intent for getOutput, or RESULT_ERROR and an intent for
// getError. The UI options are accepted and have nothing to show.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    private static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    private static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    private static final int COMPRESSION_QUALITY = 90;

    private final Uri source;
    private final Uri destination;
    private float aspectX;
    private float aspectY;
    private int maxWidth;
    private int maxHeight;
    private Options options = new Options();

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public UCrop withOptions(Options options) {
        this.options = options != null ? options : new Options();
        return this;
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent intent) {
        return (Throwable) intent.getSerializableExtra(EXTRA_ERROR);
    }

    /** Crops now; the result reaches activity.onActivityResult(REQUEST_CROP, ...) from the main looper. */
    public void start(Activity activity) {
        int resultCode;
        Intent result = new Intent();
        try {
            crop(activity);
            resultCode = Activity.RESULT_OK;
            result.putExtra(EXTRA_OUTPUT_URI, destination);
        } catch (Exception | OutOfMemoryError e) {
            resultCode = RESULT_ERROR;
            result.putExtra(EXTRA_ERROR, e);
        }
        deliver(activity, resultCode, result);
    }

    private void crop(Context context) throws IOException {
        // bounds first, to decode no larger than needed
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openInput(context, source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && maxWidth > 0 && maxHeight > 0) {
            Rect region = cropRegion(bounds.outWidth, bounds.outHeight);
            while (region.width() / (decode.inSampleSize * 2) >= maxWidth
                    && region.height() / (decode.inSampleSize * 2) >= maxHeight) {
                decode.inSampleSize *= 2;
            }
        }
        Bitmap picture;
        try (InputStream in = openInput(context, source)) {
            picture = BitmapFactory.decodeStream(in, null, decode);
        }
        if (picture == null) {
            throw new IOException("Cannot decode the image " + source);
        }

        Rect region = cropRegion(picture.getWidth(), picture.getHeight());
        int outWidth = region.width();
        int outHeight = region.height();
        if (maxWidth > 0 && maxHeight > 0 && (outWidth > maxWidth || outHeight > maxHeight)) {
            float scale = Math.min((float) maxWidth / outWidth, (float) maxHeight / outHeight);
            outWidth = Math.max(1, Math.round(outWidth * scale));
            outHeight = Math.max(1, Math.round(outHeight * scale));
        }
        Bitmap cropped = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(picture, region, new Rect(0, 0, outWidth, outHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        picture.recycle();
        try (OutputStream out = openOutput(context, destination)) {
            if (!cropped.compress(options.compressionFormat, COMPRESSION_QUALITY, out)) {
                throw new IOException("Cannot write the image to " + destination);
            }
        } finally {
            cropped.recycle();
        }
    }

    /** The largest centred region of the aspect ratio, or the whole picture without one. */
    private Rect cropRegion(int width, int height) {
        if (aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, width, height);
        }
        float ratio = aspectX / aspectY;
        int cropWidth = width;
        int cropHeight = height;
        if ((float) width / height > ratio) {
            cropWidth = Math.max(1, Math.round(height * ratio));
        } else {
            cropHeight = Math.max(1, Math.round(width / ratio));
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    private static InputStream openInput(Context context, Uri uri) throws FileNotFoundException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }

    private static OutputStream openOutput(Context context, Uri uri) throws FileNotFoundException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            return new FileOutputStream(file);
        }
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return out;
    }

    /** Calls the activity's (protected) onActivityResult from the main looper, as a real result would arrive. */
    private static void deliver(final Activity activity, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isDestroyed()) {
                return;
            }
            Method method = null;
            for (Class<?> type = activity.getClass(); type != null && method == null; type = type.getSuperclass()) {
                try {
                    method = type.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            try {
                method.setAccessible(true);
                method.invoke(activity, REQUEST_CROP, resultCode, data);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static class Options {

        private Bitmap.CompressFormat compressionFormat = Bitmap.CompressFormat.JPEG;
        private boolean hideBottomControls;
        private boolean showCropFrame = true;

        public Options() {
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            compressionFormat = format != null ? format : Bitmap.CompressFormat.JPEG;
        }

        public void setHideBottomControls(boolean hide) {
            hideBottomControls = hide;
        }

        public void setShowCropFrame(boolean show) {
            showCropFrame = show;
        }
    }
}
