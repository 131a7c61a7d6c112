/*
 * Checks the library's alphabetical, BPM and source comparators by sorting songs and listing the
 * group headers each reports, and checks how trimming changes a PlaylistItem's length. headers()
 * adds the shared SongHeader's name each time getHeader returns true, which the expected lists
 * show happens once per group.
 */
package se.welriro.swedebeat.comparators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryComparatorsTest {

    private static Song song(String name, int bpm, String type, String playlist) {
        // The path is built from the name; type and playlist are the fields SourceComparator
        // groups by.
        Song song = new Song(name, "/music/" + name + ".mp3", bpm);
        song.type = type;
        song.playlist = playlist;
        return song;
    }

    /** Sorts the songs and returns the header before each group. */
    private static List<String> headers(LibraryComparator comparator, Song... songs) {
        List<Song> list = new ArrayList<>(Arrays.asList(songs));
        list.sort(comparator);
        // One SongHeader is reused, so its name is read right after each true result, before the
        // next call overwrites it.
        LibraryFragment.SongHeader header = new LibraryFragment.SongHeader(null);
        List<String> result = new ArrayList<>();
        for (Song s : list) {
            if (comparator.getHeader(s, header, RuntimeEnvironment.getApplication().getResources())) {
                result.add(header.name);
            }
        }
        return result;
    }

    @Test
    public void eachSortOrderGroupsMyMusicUnderItsHeaders() {
        Song abba = song("abba", 128, "", ""), avicii = song("Avicii", 120, "", ""), coldplay = song("Coldplay", 120, "", "");
        // "abba" and "Avicii" share header A despite their case, giving two headers for three
        // songs.
        assertEquals(Arrays.asList("A", "C"), headers(new AlphaComparator(), coldplay, abba, avicii));
        // Two songs at 120 fall under one "120" header, ahead of "128".
        assertEquals(Arrays.asList("120", "128"), headers(new BPMComparator(), abba, coldplay, avicii));

        Song mix = song("Run", 160, "swedebeat", "Morning Run"), local = song("Home", 100, "", "");
        // local is passed first, yet the "swedebeat" song's playlist group sorts ahead of "Local
        // tracks".
        assertEquals(Arrays.asList("Morning Run", "Local tracks"), headers(new SourceComparator(), local, mix));
    }

    @Test
    public void aTrimmedItemPlaysItsSpanAndAnUntrimmedOneTheSong() {
        Song song = song("Run", 160, "", "");
        song.length = 200;
        PlaylistItem item = new PlaylistItem(song);
        assertFalse(item.isTrimmed());
        assertEquals(200, item.getSongLength());
        // Trim points are in samples at 44100 per second: 10 s to 70 s gives 60 s, which replaces
        // the untrimmed 200.
        item.setTrimStartSamples(10 * 44100);
        item.setTrimEndSamples(70 * 44100);
        assertTrue(item.isTrimmed());
        assertEquals(60, item.getSongLength());
    }
}
