/*
 * Orders songs by ascending BPM, breaking ties by case-insensitive name with nameless songs first.
 * A new section starts at each distinct BPM value.
 */
package se.welriro.swedebeat.comparators;

import android.content.res.Resources;

import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.models.Song;

public class BPMComparator implements LibraryComparator {

    @Override
    public int compare(Song lhs, Song rhs) {
        if (lhs.bpm == rhs.bpm) {
            if (lhs.name == null && rhs.name == null) {
                return 0;
            }
            if (lhs.name == null) {
                return -1;
            }
            if (rhs.name == null) {
                return 1;
            }
            return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
        }
        // The result is negative when lhs is slower, so 100 against 128 gives -28.
        return lhs.bpm - rhs.bpm;
    }

    @Override
    public boolean getHeader(Song song, LibraryFragment.SongHeader sh, Resources resources) {
        try {
            // The header text is the BPM in decimal, so BPMs 120, 120 and 128 give headers "120",
            // none, "128".
            if (sh.name == null || !sh.name.equals(Integer.toString(song.bpm))) {
                sh.name = Integer.toString(song.bpm);
                return true;
            }
        } catch (Exception e) {
            //Do nothing
        }

        return false;
    }
}
