/*
 * Groups songs by source: by type first, then playlist, then index, then name. Section headers
 * follow the same grouping and are labelled with the playlist name, or otherwise with a display
 * string for the type.
 */
package se.welriro.swedebeat.comparators;

import android.content.res.Resources;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.Utils;

public class SourceComparator implements LibraryComparator {

    @Override
    public int compare(Song lhs, Song rhs) {
        if ((lhs.type == null && rhs.type == null) || (lhs.type != null && rhs.type != null && lhs.type.equals(rhs.type))) {
            if ((lhs.playlist == null && rhs.playlist == null) || (lhs.playlist != null && rhs.playlist != null && lhs.playlist.equals(rhs.playlist))) {
                // Within the same playlist, index ascends, and equal indices fall back to
                // case-insensitive name with nameless songs first.
                if (lhs.index == rhs.index) {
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
                return lhs.index - rhs.index;
            }
            // Within one type, songs without a playlist come first, then playlists in natural
            // string order.
            if (lhs.playlist == null) {
                return -1;
            }
            if (rhs.playlist == null) {
                return 1;
            }
            return lhs.playlist.compareTo(rhs.playlist);
        }
        // Across types, null sorts last and "swedebeat" first, so types b, null, swedebeat and a
        // sort as swedebeat, a, b, null.
        if (lhs.type == null) {
            return 1;
        }
        if (rhs.type == null) {
            return -1;
        }
        if (lhs.type.equals("swedebeat")) {
            return -1;
        }
        if (rhs.type.equals("swedebeat")) {
            return 1;
        }
        return lhs.type.compareTo(rhs.type);
    }

    @Override
    public boolean getHeader(Song song, LibraryFragment.SongHeader sh, Resources resources) {
        try {
            String n;
            if (song.playlist != null && !song.playlist.isEmpty()) {
                n = song.playlist;
            } else {
                n = SwedebeatApp.getInstance().getString(Utils.getNameForType(song.type));
            }
            // An empty type label is replaced by the local tracks resource, and if n is null or
            // that lookup throws, the literal "Local Tracks" is used.
            try {
                if (n.isEmpty()) {
                    n = SwedebeatApp.getInstance().getString(R.string.local_tracks);
                }
            } catch (Exception e) {
                n = "Local Tracks";
            }

            // With no current header, a section starts only when the song has a playlist, which
            // may be empty; otherwise a changed label starts one. Failures in the outer try leave
            // sh unchanged and return false.
            if ((sh.name == null && song.playlist != null) || (sh.name != null && !sh.name.equals(n))) {
                sh.name = n;
                return true;
            }
        } catch (Exception e) {
            //Do nothing
        }

        return false;
    }
}
