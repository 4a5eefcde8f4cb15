package musicplayer.musicapps.music.mp3player.storage;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** The folder for edited album art, ending in "/". */
    public static String getArtworkDirectory(Context context) {
        return new File(context.getFilesDir(), "artwork").getPath() + "/";
    }
}
