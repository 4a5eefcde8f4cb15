package musicplayer.musicapps.music.mp3player.lastfmapi.models;

import java.util.List;

/** An artist.getinfo answer: the name and its images ordered by size (small, medium, large, extralarge, mega). */
public class LastfmArtist {

    public static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};

    public String mName;
    public String mUrl;
    /** At least the five sizes of SIZES, in that order; null when the answer has no full set. */
    public List<Artwork> mArtwork;

    public static class Artwork {
        public String mUrl;
        public String mSize;

        public Artwork(String url, String size) {
            this.mUrl = url;
            this.mSize = size;
        }
    }
}
