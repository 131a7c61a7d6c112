package se.welriro.swedebeat.playlist;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.welriro.swedebeat.AppHost;
import se.welriro.swedebeat.Library;
import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.trim.TrimFragment;
import se.welriro.swedebeat.views.ValuePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
    }

    private Fragment shown() {
        host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theTrimEditorSavesTheBoundsOnThePlaylistItem() {
        Song song = Library.song("Long Run", 128, 200);
        Playlist playlist = Library.playlist("Trimmed", song);

        main.onSongEdit(song.path, playlist.getName(), 0);
        View editor = shown().getView();
        assertTrue(shown() instanceof TrimFragment);
        findSeekBars(editor)[0].setProgress(10);
        findSeekBars(editor)[1].setProgress(70);
        editor.findViewById(R.id.done).performClick();
        host.idle();

        PlaylistItem item = PlaylistsDatabase.getInstance().getPlaylist("Trimmed").getPlaylistItems().get(0);
        assertEquals(10 * 44100, item.getTrimStartSamples());
        assertEquals(70 * 44100, item.getTrimEndSamples());
        assertEquals(60, item.getSongLength());
    }

    private static SeekBar[] findSeekBars(View root) {
        android.view.ViewGroup group = (android.view.ViewGroup) root;
        SeekBar[] bars = new SeekBar[2];
        int found = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SeekBar) bars[found++] = (SeekBar) group.getChildAt(i);
        }
        return bars;
    }

    @Test
    public void theValuePickerGivesTheValueInItsMiddleRow() {
        View dialog = main.getLayoutInflater().inflate(R.layout.value_picker_dialog, null);
        ValuePicker picker = dialog.findViewById(R.id.value_picker);
        picker.setValues(90, 190, R.string.tempo_picker_bpm, 120);
        main.setContentView(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, picker.getSelectedValue());

        picker.scrollBy(0, 3 * picker.getChildAt(0).getHeight());
        assertEquals(123, picker.getSelectedValue());
    }

    @Test
    public void aLongPressAndDragReordersThePlaylists() {
        Library.playlist("Alpha", Library.song("A1", 120, 100));
        Library.playlist("Beta", Library.song("B1", 120, 100));
        Library.playlist("Gamma", Library.song("C1", 120, 100));
        main.onNavigationDrawerItemSelected(R.id.menu_playlists);
        ListView list = shown().getView().findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        String first = ((Playlist) list.getItemAtPosition(0)).getName();

        View row = list.getChildAt(0);
        row.performLongClick();
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).getTop() + 5, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 5, 0));

        assertEquals(first, ((Playlist) list.getItemAtPosition(2)).getName());
    }

    @Test
    public void aSwipePinsASongRowAndAnotherUnpinsIt() {
        Playlist playlist = Library.playlist("Pinned", Library.song("P1", 120, 100), Library.song("P2", 124, 100));
        main.onShowPlaylistDetail(playlist);
        RecyclerView recycler = shown().getView().findViewById(R.id.recycler_view);
        PlaylistAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(recycler.getAdapter(), PlaylistAdapter.class);

        adapter.onSwipeItem(null, 0, SwipeableItemConstants.RESULT_SWIPED_LEFT).performAction();
        assertTrue(adapter.getProvider().getItem(0).isPinned());
        adapter.onSwipeItem(null, 0, SwipeableItemConstants.RESULT_SWIPED_RIGHT).performAction();
        assertTrue(!adapter.getProvider().getItem(0).isPinned());
    }
}
