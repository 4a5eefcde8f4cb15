package musicplayer.musicapps.music.mp3player.lastfmapi.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The stored Last.fm session (sign-in is not part of the app): the session key and user name kept in
 * the default SharedPreferences. None is stored by default.
 */
public class LastfmUserSession {

    public static final String PREF_SESSION_KEY = "lastfm_session_key";
    public static final String PREF_USER_NAME = "lastfm_user_name";

    public final String mSessionKey;
    public final String mUsername;

    public LastfmUserSession(String sessionKey, String username) {
        this.mSessionKey = sessionKey;
        this.mUsername = username;
    }

    /** The stored session, or null when no session key is stored. */
    public static LastfmUserSession getSession(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = prefs.getString(PREF_SESSION_KEY, null);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return new LastfmUserSession(key, prefs.getString(PREF_USER_NAME, null));
    }

    /** Stores a session (what a sign-in would leave behind). */
    public static void store(Context context, String username, String sessionKey) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_SESSION_KEY, sessionKey).putString(PREF_USER_NAME, username).apply();
    }

    public static void clear(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_SESSION_KEY).remove(PREF_USER_NAME).apply();
    }
}
