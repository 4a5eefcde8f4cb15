package musicplayer.musicapps.music.mp3player.ads;

/** Ad slots. Ads are not shown in this build. */
public enum AdType {
    HOME_BANNER
}
