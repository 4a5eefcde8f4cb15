package planet.music.reader.pro.player;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the stores and repositories that are reached without one.
 */
public class MusicApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
