package se.welriro.swedebeat.comparators;

import android.content.res.Resources;

import java.util.Comparator;

import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.models.Song;

/**
 * A sort order of My Music that also groups it: getHeader returns true when the song opens a new
 * group, and sets the group's name in the header.
 */
public interface LibraryComparator extends Comparator<Song> {
    boolean getHeader(Song song, LibraryFragment.SongHeader header, Resources resources);
}
