package musicplayer.musicapps.music.mp3player.widgets.indexScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import musicplayer.musicapps.music.mp3player.model.Artist;

/**
 * Section letters of the artist list, built off the main thread once the list is sorted by
 * name and read by ArtistAdapter.
 */
public final class IndexHelper {

    private static volatile List<String> sections = Collections.emptyList();

    private IndexHelper() {
    }

    /** Computes the distinct section letters, in order, of a list already sorted by name. */
    public static void buildSections(List<Artist> artists) {
        List<String> result = new ArrayList<>();
        for (Artist artist : artists) {
            String section = sectionOf(artist.name);
            if (result.isEmpty() || !result.get(result.size() - 1).equals(section)) {
                result.add(section);
            }
        }
        sections = Collections.unmodifiableList(result);
    }

    /** The sections of the last list given to buildSections. */
    public static List<String> getSections() {
        return sections;
    }

    /** The upper-case first letter of a name, or "#" when it does not start with a letter. */
    public static String sectionOf(String name) {
        if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            return "#";
        }
        return name.substring(0, 1).toUpperCase();
    }
}
