/*
 * Buffers timestamped log lines in memory, echoes each one to Logcat, and appends the buffer to
 * debug.log in the app's files directory on flush. One instance is created from the first caller's
 * application context and kept. log and flush are synchronized on it, so a flush never writes half
 * a line.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the service's log lines and appends them to debug.log in the app's files on flush.
 */
public final class DebugLogger {

    private static DebugLogger instance;

    private final File file;
    /**
     * Lines not yet written, each in the form "millis message\n".
     */
    private final StringBuilder pending = new StringBuilder();

    private DebugLogger(Context context) {
        file = new File(context.getFilesDir(), "debug.log");
    }

    public static synchronized DebugLogger getInstance(Context context) {
        if (instance == null) {
            instance = new DebugLogger(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void log(String message) {
        Log.d("DebugLogger", message);
        pending.append(System.currentTimeMillis()).append(' ').append(message).append('\n');
    }

    public void log(Throwable throwable, boolean fatal) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // Goes through the synchronized log, so the whole stack trace joins the buffer as one
        // entry.
        log((fatal ? "FATAL " : "") + trace);
    }

    public synchronized void flush() {
        // Opens the file in append mode. The buffer is emptied only after the write succeeds, so
        // after an IOException the lines stay for the next flush.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(pending.toString());
            pending.setLength(0);
        } catch (IOException e) {
            Log.e("DebugLogger", "flush failed", e);
        }
    }
}
