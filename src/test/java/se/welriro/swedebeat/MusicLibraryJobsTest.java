/*
 * Exercises the music library through MainActivity. It covers the import of the device's Music
 * folder, the My Music list with sorting, search, play and delete, the playlists list, editing a
 * playlist, and the crossfade and trim editors. Each test adds songs and playlists through
 * Library, drives the UI, and checks the stored result by reading PlaylistsDatabase again. The
 * list helpers read row texts from attached child views. So row positions, such as song rows at
 * even indexes of a playlist with the transitions between them at odd ones, hold only for rows
 * that are laid out.
 */
package se.welriro.swedebeat;

import android.Manifest;
import android.os.Environment;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import se.welriro.swedebeat.crossfade.CrossfadeFragment;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.fragments.PlaybackFragmentCopy;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.playlist.PlaylistFragment;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayer;
import se.welriro.swedebeat.trim.TrimFragment;
import se.welriro.swedebeat.views.ValuePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music library, playlists, crossfade and trim, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MusicLibraryJobsTest {

    /**
     * A new host is made in setUp and closed after each test.
     */
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Keys songs by file name without the folder. If two songs share a file name in different
     * folders, only the one listed last is kept.
     */
    private static Map<String, Song> libraryByFile() {
        Map<String, Song> songs = new HashMap<>();
        for (Song song : PlaylistsDatabase.getInstance().getAllSongs()) {
            songs.put(new File(song.path).getName(), song);
        }
        return songs;
    }

    @Test
    public void importAddsTheDevicesMusicAndDropsSongsWhoseFilesAreGone() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Four files of different kinds go into the Music folder. Files.copy without a replace
        // option throws if a file is already there.
        for (String name : new String[]{"tagged.mp3", "untagged.mp3", "song.ogg", "library.mp3"}) {
            Files.copy(new File("src/test/resources/music", name).toPath(), new File(music, name).toPath());
        }
        // This song is registered but has no file on disk, so the import must remove it.
        Song gone = new Song("Gone", new File(music, "gone.mp3").getPath(), 120);
        gone.length = 100;
        PlaylistsDatabase.getInstance().addSong(gone);
        // Android 11 and later never grant the write permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = host.launchMain();
        host.idleUntil(() -> !libraryByFile().containsKey("gone.mp3")); // the import's last pass
        // With the write permission denied, the app must still import without asking for any
        // permission.
        assertNull("nothing to ask", shadowOf(main).getLastRequestedPermission());

        Map<String, Song> songs = libraryByFile();
        // The four copied files remain, and the song without a file is dropped.
        assertEquals(4, songs.size());
        // The tagged file's BPM and length come from the file itself, not from a Library entry.
        assertEquals(128, songs.get("tagged.mp3").bpm);
        assertEquals(61, songs.get("tagged.mp3").length);
        assertEquals(61, songs.get("song.ogg").length);
        Song plain = songs.get("untagged.mp3");
        // The tolerance of 2 accepts anything from 124 to 128 BPM.
        assertEquals("no tag: the analyzer's tempo of its 126 BPM beat", 126, plain.bpm, 2);
        Song listed = songs.get("library.mp3"); // from the media library, with its title and tag
        assertEquals("Big Song", listed.name);
        assertEquals(124, listed.bpm);

        main.onNavigationDrawerItemSelected(R.id.menu_library);
        host.idle();
        RecyclerView library = screen(main).getView().findViewById(R.id.recycler_view);
        // Waits until the list shows the untagged song under the name the import gave it.
        host.idleUntil(() -> names(library).contains(plain.name));
    }

    /**
     * Launches MainActivity, lets startup settle, then opens the given drawer item and settles
     * again, so the returned activity already shows that screen.
     */
    private MainActivity start(int drawerItem) {
        MainActivity main = host.launchMain();
        host.idle();
        main.onNavigationDrawerItemSelected(drawerItem);
        host.idle();
        return main;
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The names that the rows of a list show, headers included. */
    private static List<String> names(ViewGroup list) {
        // Reads R.id.list_name in each attached child, so a child without that view makes this
        // throw a NullPointerException.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_name)).getText().toString());
        }
        return names;
    }

    /**
     * An index in names equals the child index, so the returned view is that row. A name that is
     * not shown fails the test.
     */
    private static View row(ViewGroup list, String name) {
        int position = names(list).indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " not shown");
        }
        return list.getChildAt(position);
    }

    @Test
    public void myMusicSortsSearchesAndPlaysOrDeletesTickedSongs() {
        // "abba" in lower case sorts with "Avicii" under one "A" header, as the next assert shows.
        Library.song("abba", 128, 100);
        Library.song("Avicii", 120, 100);
        Song coldplay = Library.song("Coldplay", 120, 100);
        Library.playlist("Run", coldplay);
        MainActivity main = start(R.id.menu_library);
        RecyclerView list = screen(main).getView().findViewById(R.id.recycler_view);
        // Five rows: two letter headers and three songs.
        host.idleUntil(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("A", "abba", "Avicii", "C", "Coldplay"), names(list));

        // The BPM sort groups songs under tempo headers: 120 holds Avicii and Coldplay, and 128
        // holds abba.
        screen(main).getView().findViewById(R.id.list_sort_bpm).performClick();
        host.idleUntil(() -> names(list).get(0).equals("120"));
        assertEquals(Arrays.asList("120", "Avicii", "Coldplay", "128", "abba"), names(list));

        shadowOf(main).clickMenuItem(R.id.searchSong);
        host.idleUntil(() -> names(list).size() == 5);
        ((EditText) main.findViewById(R.id.etSearchSong)).setText("co");
        // The search for "co" leaves only Coldplay and drops the headers.
        host.idleUntil(() -> names(list).equals(Arrays.asList("Coldplay")));
        // A sort tab ends the search and shows every song again.
        screen(main).getView().findViewById(R.id.list_sort_alpha).performClick();
        host.idleUntil(() -> names(list).size() == 5);
        // After the sort only the search item is visible again, not the close-search item.
        assertEquals(Arrays.asList(R.id.searchSong), host.searchItemsShown(main));

        ((CheckBox) row(list, "Avicii").findViewById(R.id.list_check)).performClick();
        list.getAdapter().notifyDataSetChanged(); // rows bound again, as a scroll does
        host.idle();
        // Play is visible once a song is ticked.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.play).isVisible());
        shadowOf(main).clickMenuItem(R.id.play);
        host.idle();
        assertTrue(screen(main) instanceof PlaybackFragmentCopy);
        SuperPoweredPlaybackService player = host.service(SuperPoweredPlaybackService.class);
        assertEquals("Avicii", player.getSong().name);
        assertTrue(player.isPlaying());

        main.onNavigationDrawerItemSelected(R.id.menu_library);
        host.idle();
        // The screen is rebuilt when reopened, so the list is looked up again.
        RecyclerView again = screen(main).getView().findViewById(R.id.recycler_view);
        host.idleUntil(() -> names(again).contains("Coldplay"));
        ((CheckBox) row(again, "Coldplay").findViewById(R.id.list_check)).performClick();
        shadowOf(main).clickMenuItem(R.id.delete);
        // Delete asks for confirmation first. The positive answer removes the ticked song from the
        // library and from the playlists that hold it.
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> !names(again).contains("Coldplay"));
        assertFalse(libraryByFile().containsKey("Coldplay.mp3"));
        assertTrue("played before, not ticked now", libraryByFile().containsKey("Avicii.mp3"));
        // Run held only Coldplay, so deleting that song leaves Run empty.
        assertTrue(PlaylistsDatabase.getInstance().getPlaylist("Run").getPlaylistItems().isEmpty());
    }

    @Test
    public void playlistsAreCreatedListedSearchedDeletedOpenedAndPlayed() {
        Song song = Library.song("Runner", 120, 100);
        Playlist run = new Playlist("Run", null, null, null, null);
        PlaylistItem item = new PlaylistItem(song);
        item.setCustomBpm(124);
        run.getPlaylistItems().add(item);
        PlaylistsDatabase.getInstance().addPlaylist(run);
        Library.playlist("Empty");
        MainActivity main = start(R.id.menu_playlists);
        ListView list = screen(main).getView().findViewById(R.id.list);
        host.idleUntil(() -> names(list).size() == 2);
        // A playlist's type line shows its tempo, here the item's custom 124, or "Empty" when it
        // has no songs.
        assertEquals("124 BPM", ((TextView) row(list, "Run").findViewById(R.id.list_type)).getText().toString());
        assertEquals("Empty", ((TextView) row(list, "Empty").findViewById(R.id.list_type)).getText().toString());

        createPlaylist(main, "Evening");
        host.idleUntil(() -> names(list).contains("Evening"));
        // Creating the same name again is refused with a toast, and the count stays at three: Run,
        // Empty and Evening.
        createPlaylist(main, "Evening");
        host.idleUntil(() -> main.getString(R.string.playlist_name_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, PlaylistsDatabase.getInstance().getAllPlaylists().size());

        assertEquals(Arrays.asList(R.id.searchSong), host.searchItemsShown(main));
        shadowOf(main).clickMenuItem(R.id.searchSong);
        // Opening search swaps the search item for the close-search item.
        assertEquals(Arrays.asList(R.id.closeSearch), host.searchItemsShown(main));
        ((EditText) main.findViewById(R.id.etSearchSong)).setText("ru");
        host.idleUntil(() -> names(list).equals(Arrays.asList("Run")));
        shadowOf(main).clickMenuItem(R.id.closeSearch);
        host.idleUntil(() -> names(list).size() == 3);
        assertEquals(Arrays.asList(R.id.searchSong), host.searchItemsShown(main));

        View evening = row(list, "Evening");
        // A swipe across Evening's row at its vertical centre, from 10 px inside the right edge to
        // x 10 in 100 ms, asks to delete the playlist.
        long t = SystemClock.uptimeMillis();
        float y = evening.getTop() + evening.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> !names(list).contains("Evening"));
        assertFalse(PlaylistsDatabase.getInstance().playlistExists("Evening"));
        shadowOf(main).clickMenuItem(R.id.searchSong);
        ((EditText) main.findViewById(R.id.etSearchSong)).setText("ev");
        // After the delete, the search for "ev" matches nothing, and closing the search restores
        // both remaining rows.
        host.idleUntil(() -> names(list).isEmpty());
        shadowOf(main).clickMenuItem(R.id.closeSearch);
        host.idleUntil(() -> names(list).size() == 2);

        // A tap on an empty playlist's cover shows the empty_playlist toast.
        row(list, "Empty").findViewById(R.id.list_cover).performClick();
        assertEquals(main.getString(R.string.empty_playlist), ShadowToast.getTextOfLatestToast());
        // A tap on the row itself opens the playlist's detail screen.
        list.performItemClick(row(list, "Run"), names(list).indexOf("Run"), 0);
        host.idle();
        assertTrue(screen(main) instanceof PlaylistFragment);

        main.onNavigationDrawerItemSelected(R.id.menu_playlists);
        host.idle();
        ListView again = screen(main).getView().findViewById(R.id.list);
        host.idleUntil(() -> names(again).contains("Run"));
        // A tap on the cover plays the whole playlist.
        row(again, "Run").findViewById(R.id.list_cover).performClick();
        host.idle();
        SuperPoweredPlaybackService player = host.service(SuperPoweredPlaybackService.class);
        assertEquals("Run", player.getPlaylist().getName());
        assertTrue(player.isPlaying());
    }

    /**
     * Fills the first EditText found in the latest dialog. If the dialog has none, findEditText
     * returns null and setText throws.
     */
    private void createPlaylist(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.add);
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the mean of the unsigned byte values from index from up to, but not including, to.
     * For example, bytes 0x10 and 0xF0 give (16 + 240) / 2 = 128. When from equals to, the double
     * division gives NaN.
     */
    private static double loudness(byte[] waveform, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += waveform[i] & 0xff;
        }
        return sum / (to - from);
    }

        /**
         * Returns the song names in the order the playlist stores them.
         */
        private static List<String> songNames(Playlist playlist) {
        List<String> names = new ArrayList<>();
        for (PlaylistItem item : playlist.getPlaylistItems()) {
            names.add(item.getSong().name);
        }
        return names;
    }

    /**
     * Reads the playlist from the database on each call, so waits and asserts see the latest saved
     * state.
     */
    private static Playlist stored(String name) {
        return PlaylistsDatabase.getInstance().getPlaylist(name);
    }

    @Test
    public void aPlaylistTakesSongsFromMyMusicAndIsEditedAndPlayed() {
        Song one = Library.song("One", 120, 100);
        Library.song("Two", 128, 110);
        Library.song("Three", 132, 90);
        MainActivity main = start(R.id.menu_library);
        // Mix starts with One only, so the detail screen shows a single row until songs are added.
        main.onShowPlaylistDetail(Library.playlist("Mix", one));
        host.idleUntil(() -> screen(main) instanceof PlaylistFragment
                && ((RecyclerView) screen(main).getView().findViewById(R.id.recycler_view)).getChildCount() == 1);

        // Add goes to My Music for ticking songs, and Done returns to the playlist with the ticked
        // songs appended.
        shadowOf(main).clickMenuItem(R.id.add);
        host.idleUntil(() -> screen(main) instanceof LibraryFragment);
        RecyclerView library = screen(main).getView().findViewById(R.id.recycler_view);
        host.idleUntil(() -> names(library).contains("Two"));
        ((CheckBox) row(library, "Two").findViewById(R.id.list_check)).performClick();
        ((CheckBox) row(library, "Three").findViewById(R.id.list_check)).performClick();
        shadowOf(main).clickMenuItem(R.id.done);
        host.idleUntil(() -> screen(main) instanceof PlaylistFragment);
        assertEquals("ticked songs follow in My Music's order", Arrays.asList("One", "Three", "Two"), songNames(stored("Mix")));
        TextView length = screen(main).getView().findViewById(R.id.playlist_length_text);
        // 100 + 90 + 110 = 300 s, which is shown as 5:00.
        assertEquals("5:00", length.getText().toString());

        RecyclerView songs = screen(main).getView().findViewById(R.id.recycler_view);
        host.idle();
        // Rows alternate song, transition, song, so child 4 is the third song, Two.
        songs.getChildAt(4).performClick(); // a tap on a song row, not on its cover, removes it
        host.idleUntil(() -> songNames(stored("Mix")).equals(Arrays.asList("One", "Three")));
        // Moves adapter item 2, which is Three, to position 0, as a drag would. After the removal
        // the adapter holds One, a transition, and Three.
        WrapperAdapterUtils.findWrappedAdapter(songs.getAdapter(), DraggableItemAdapter.class).onMoveItem(2, 0);
        host.idleUntil(() -> songNames(stored("Mix")).equals(Arrays.asList("Three", "One")));

        TextView tempo = (TextView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.select_bpm).getActionView();
        assertTrue("songs added from My Music share one tempo", stored("Mix").hasFixedCustomTempo());
        tempo.performClick();
        host.idleUntil(() -> !stored("Mix").hasFixedCustomTempo()); // a tap clears the fixed tempo
        tempo.performClick();
        host.answerDialog(DialogInterface.BUTTON_NEUTRAL);
        // With Three first, its 132 BPM becomes the fixed tempo.
        host.idleUntil(() -> Integer.valueOf(132).equals(stored("Mix").getFixedCustomTempo())); // Auto: the first song's

        // Child 2 is now the second song, One, and a tap on its cover plays it.
        songs.getChildAt(2).findViewById(R.id.cover_image).performClick();
        host.idle();
        SuperPoweredPlaybackService player = host.service(SuperPoweredPlaybackService.class);
        assertEquals("One", player.getSong().name);
        assertTrue(player.isPlaying());
    }

    /**
     * Sends down, a move to the midpoint, a move to the end, and up, each 50 ms apart under one
     * down time. For example, going from 180 to 80 on a 200 px wide view passes 130 on the way.
     */
    private static void drag(View view, float fromX, float toX, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Waits only for the fragment type, not for its rows.
     */
    private RecyclerView openPlaylist(MainActivity main, Playlist playlist) {
        main.onShowPlaylistDetail(playlist);
        host.idleUntil(() -> screen(main) instanceof PlaylistFragment);
        return screen(main).getView().findViewById(R.id.recycler_view);
    }

    /**
     * Child 1 is the transition between the first two songs. The wait also requires the analysis
     * loader to be hidden, so the editor is ready for input.
     */
    private CrossfadeFragment openCrossfade(MainActivity main, RecyclerView songs) {
        songs.getChildAt(1).findViewById(R.id.container).performClick();
        host.idleUntil(() -> screen(main) instanceof CrossfadeFragment
                && !screen(main).getView().findViewById(R.id.content_loading_progress_bar).isShown());
        return (CrossfadeFragment) screen(main);
    }

    @Test
    public void theCrossfadeEditorPreviewsAndSavesTheMixpoint() throws Exception {
        MainActivity main = start(R.id.menu_playlists);
        Song out = Library.song("Out", 120, 61), in = Library.song("In", 124, 61);
        // In's file is replaced by the tagged MP3, so the two songs have different audio, which is
        // checked through their waveforms below.
        Files.copy(Paths.get("src/test/resources/music/tagged.mp3"), Paths.get(in.path), StandardCopyOption.REPLACE_EXISTING);
        RecyclerView songs = openPlaylist(main, Library.playlist("Fade", out, in));
        // With no mixpoint, the transition row reads as gapless.
        assertEquals(main.getString(R.string.gapless), ((TextView) songs.getChildAt(1).findViewById(R.id.title_text)).getText());

        songs.getChildAt(1).findViewById(R.id.container).performClick();
        host.idleUntil(() -> screen(main) instanceof CrossfadeFragment);
        View editor = screen(main).getView(), loader = editor.findViewById(R.id.content_loading_progress_bar);
        // Until the two songs are analyzed, the editor shows its loader and offers no Play.
        assertTrue(loader.isShown());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.play).isVisible());
        host.idleUntil(() -> !loader.isShown());
        assertTrue(toolbar.getMenu().findItem(R.id.play).isVisible());
        // The editor draws the songs' waveforms: the Out song's quiet first half and loud second half.
        host.idleUntil(() -> PlaylistsDatabase.getInstance().getSongInfo(out.path) != null
                && PlaylistsDatabase.getInstance().getSongInfo(in.path) != null);
        byte[] outWave = PlaylistsDatabase.getInstance().getSongInfo(out.path).getWaveform();
        assertFalse(Arrays.equals(outWave, PlaylistsDatabase.getInstance().getSongInfo(in.path).getWaveform()));
        // The average of Out's second half must be more than three times that of its first half.
        // For example, if the first half averages 20, the second half must exceed 60.
        assertTrue(3 * loudness(outWave, 0, outWave.length / 2) < loudness(outWave, outWave.length / 2, outWave.length));
        editor.findViewById(R.id.crossfade_duration_value).performClick();
        host.idle();
        ValuePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.value_picker);
        // Scrolls the picker by five item heights before confirming.
        picker.scrollBy(0, 5 * picker.getChildAt(0).getHeight());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("15 s", ((TextView) editor.findViewById(R.id.crossfade_duration_value)).getText().toString());
        View fadeOut = editor.findViewById(R.id.fade_out_view);
        // Drags from 90% to 40% of the width at mid-height. The saved mixpoint shows this as an
        // earlier fade-out end.
        drag(fadeOut, fadeOut.getWidth() * 0.9f, fadeOut.getWidth() * 0.4f, fadeOut.getHeight() * 0.5f, fadeOut.getHeight() * 0.5f);

        SuperPoweredPlayer player = SuperPoweredPlayer.getInstance(main);
        // Play toggles the editor preview on, and the second click turns it off.
        shadowOf(main).clickMenuItem(R.id.play);
        assertTrue(player.isEditorPlaying());
        shadowOf(main).clickMenuItem(R.id.play);
        assertFalse(player.isEditorPlaying());

        shadowOf(main).clickMenuItem(R.id.done);
        host.idleUntil(() -> screen(main) instanceof PlaylistFragment);
        Mixpoint saved = stored("Fade").getMixpoints().get(0);
        assertEquals(15, saved.durationSeconds());
        assertTrue("the drag shortened the fade-out", saved.fadeOutEnd() < 0.9f);
        RecyclerView shown = screen(main).getView().findViewById(R.id.recycler_view);
        host.idle();
        // The transition row now shows the 15 s duration.
        assertEquals(main.getString(R.string.crossfade_duration, 15), ((TextView) shown.getChildAt(1).findViewById(R.id.title_text)).getText());

        ((SwitchCompat) openCrossfade(main, shown).getView().findViewById(R.id.crossfade_switch)).setChecked(false);
        // With the switch turned off, saving makes the pair gapless again.
        shadowOf(main).clickMenuItem(R.id.done);
        host.idleUntil(() -> screen(main) instanceof PlaylistFragment);
        assertTrue("gapless removes the mixpoint", stored("Fade").getMixpoints().isEmpty());
    }

    @Test
    public void theTrimEditorSetsTheBoundsThatThePlaylistAndPlaybackUse() {
        MainActivity main = start(R.id.menu_playlists);
        // One 61 s song, opened straight into the trim editor through its edit button.
        RecyclerView songs = openPlaylist(main, Library.playlist("Short", Library.song("Whole", 120, 61)));
        songs.getChildAt(0).findViewById(R.id.edit_song_button).performClick();
        host.idleUntil(() -> screen(main) instanceof TrimFragment);
        ViewGroup editor = (ViewGroup) screen(main).getView();
        List<SeekBar> bars = new ArrayList<>();
        // The SeekBars are collected from the editor's direct children in layout order, so index 0
        // sets the start bound and index 1 the end bound.
        for (int i = 0; i < editor.getChildCount(); i++) {
            if (editor.getChildAt(i) instanceof SeekBar) bars.add((SeekBar) editor.getChildAt(i));
        }
        // A start of 10 and an end of 40 give a 30 s section, which the preview reports.
        bars.get(0).setProgress(10);
        bars.get(1).setProgress(40);
        // The preview plays the song between the bounds now set; a second tap stops it.
        SuperPoweredPlayer preview = SuperPoweredPlayer.getInstance(main);
        editor.findViewById(R.id.play).performClick();
        assertTrue(preview.isEditorPlaying());
        assertEquals(30, preview.getDurationSeconds());
        // Waits until the preview has moved past 0 ms.
        host.idleUntil(() -> preview.getPositionMs() > 0);
        editor.findViewById(R.id.play).performClick();
        assertFalse(preview.isEditorPlaying());
        editor.findViewById(R.id.play).performClick(); // and leaving the editor stops it
        editor.findViewById(R.id.done).performClick();
        host.idleUntil(() -> screen(main) instanceof PlaylistFragment);
        assertFalse(preview.isEditorPlaying());

        RecyclerView shown = screen(main).getView().findViewById(R.id.recycler_view);
        host.idle();
        // The trimmed 30 s is shown in the playlist row and is also the duration that playback
        // reports.
        assertEquals("0:30", ((TextView) shown.getChildAt(0).findViewById(R.id.duration_text)).getText().toString());
        shown.getChildAt(0).findViewById(R.id.cover_image).performClick();
        host.idle();
        SuperPoweredPlaybackService player = host.service(SuperPoweredPlaybackService.class);
        assertTrue(player.isPlaying());
        assertEquals(30, SuperPoweredPlayer.getInstance(main).getDurationSeconds());
    }
}
