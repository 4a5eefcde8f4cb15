/*
 * Wraps one private SharedPreferences file with typed getters and a few setters, each getter with
 * its own default. getInstance keeps one wrapper and rebuilds it when the application context
 * differs, so all callers in an application read the same file. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: sort orders, language, lock screen and what the last backups recorded.
 */
public final class BackupPrefs {

    /**
     * Replaced rather than reused when a different application context asks for it.
     */
    private static BackupPrefs instance;

    private final Context context;
    private final SharedPreferences prefs;

    private BackupPrefs(Context context) {
        this.context = context;
        // MODE_PRIVATE makes the file readable by this app only.
        prefs = context.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized BackupPrefs getInstance(Context context) {
        // one per application: a new application (a new test) reads its own settings
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackupPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public String getArtistSortOrder() {
        // Defaults to "artist_key" when no order was ever stored.
        return prefs.getString("artist_sort_order", "artist_key");
    }

    public boolean isArtistSortDescending() {
        return prefs.getBoolean("artist_sort_descending", false);
    }

    public String getAlbumSongSortOrder() {
        return prefs.getString("album_song_sort_order", "track");
    }

    public void setAlbumSongSortOrder(String order) {
        prefs.edit().putString("album_song_sort_order", order).apply();
    }

    public String getLanguage() {
        // The empty default means no language was chosen.
        return prefs.getString("language", "");
    }

    public boolean isLockScreenEnabled() {
        // Returns true until disableLockScreen stores false; no method here sets it back to true.
        return prefs.getBoolean("lock_screen_enabled", true);
    }

    public void disableLockScreen() {
        prefs.edit().putBoolean("lock_screen_enabled", false).apply();
    }

    public long getManualBackupTime() {
        // Each backup getter returns 0 until a value has been stored under its key.
        return prefs.getLong("manual_backup_time", 0);
    }

    public int getManualBackupSongCount() {
        return prefs.getInt("manual_backup_song_count", 0);
    }

    public int getManualBackupPlaylistCount() {
        return prefs.getInt("manual_backup_playlist_count", 0);
    }

    public long getAutoBackupTime() {
        return prefs.getLong("auto_backup_time", 0);
    }

    public int getAutoBackupSongCount() {
        return prefs.getInt("auto_backup_song_count", 0);
    }

    public int getAutoBackupPlaylistCount() {
        return prefs.getInt("auto_backup_playlist_count", 0);
    }
}
