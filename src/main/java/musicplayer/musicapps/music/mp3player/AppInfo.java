package musicplayer.musicapps.music.mp3player;

/** The version of this build, as the manifest gives it. */
public final class AppInfo {

    private static final int VERSION_CODE = 1;
    private static final int BUILD_NUMBER = 1;

    private AppInfo() {
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static int getBuildNumber() {
        return BUILD_NUMBER;
    }
}
