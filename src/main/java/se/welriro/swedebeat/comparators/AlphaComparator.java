/*
 * Orders songs alphabetically by name, ignoring case, with nameless songs last. A new list section
 * starts whenever the upper-cased first letter changes.
 */
package se.welriro.swedebeat.comparators;

import android.content.res.Resources;

import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.models.Song;

public class AlphaComparator implements LibraryComparator {

    @Override
    public int compare(Song lhs, Song rhs) {
        if (lhs.name == null && rhs.name == null) {
            return 0;
        }
        if (lhs.name == null) {
            return 1;
        }
        if (rhs.name == null) {
            return -1;
        }
        return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
    }

    @Override
    public boolean getHeader(Song song, LibraryFragment.SongHeader sh, Resources resources) {
        try {
            // Names apple, Avocado and banana give headers A, none, B. A null or empty name throws
            // inside the try and yields false.
            if (sh.name == null || !sh.name.substring(0, 1).equals(song.name.substring(0, 1).toUpperCase())) {
                sh.name = song.name.substring(0, 1).toUpperCase();
                return true;
            }
        } catch (Exception e) {
            //Do nothing
        }

        return false;
    }
}
