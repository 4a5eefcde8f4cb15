/*
 * Returns a context whose resources resolve in the requested language, or the given context
 * unchanged when the language is empty.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleWrapper {

    private LocaleWrapper() {
    }

    /** The context in the chosen language; an empty language keeps the system's. */
    public static Context wrap(Context base, String language) {
        if (TextUtils.isEmpty(language)) {
            return base;
        }
        // Copies the configuration so the base context's own stays unchanged. A code such as "fr"
        // becomes a Locale with no country.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return base.createConfigurationContext(configuration);
    }
}
