/*
 * Drives MainActivity through AppHost to test two playlist gestures: long-pressing and dragging a
 * row in the playlists list, and swiping a song row in a playlist's detail screen to pin and unpin
 * it. setUp launches the activity and idles; shown() idles again before fetching the fragment in
 * R.id.content, so a navigation call has taken effect by then. Playlists are created through
 * Library before navigating, so the screen lists them when it opens.
 */
package se.welriro.swedebeat.playlist;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.welriro.swedebeat.AppHost;
import se.welriro.swedebeat.Library;
import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private AppHost host;
    private MainActivity main;

    @After
    public void tearDown() {
        // Each test gets a fresh AppHost from setUp, so the one from this test is closed here.
        host.close();
    }

    @Before
    public void setUp() {
        host = new AppHost();
        main = host.launchMain();
        host.idle();
    }

    private Fragment shown() {
        host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void aLongPressAndDragReordersThePlaylists() {
        // Three playlists give a row two places below the first to drop it onto.
        Library.playlist("Alpha", Library.song("A1", 120, 100));
        Library.playlist("Beta", Library.song("B1", 120, 100));
        Library.playlist("Gamma", Library.song("C1", 120, 100));
        main.onNavigationDrawerItemSelected(R.id.menu_playlists);
        ListView list = shown().getView().findViewById(R.id.list);
        // Idles again so the list's rows exist before getItemAtPosition and getChildAt read them.
        shadowOf(Looper.getMainLooper()).idle();
        String first = ((Playlist) list.getItemAtPosition(0)).getName();

        View row = list.getChildAt(0);
        // The long press starts the drag; MOVE and UP are then sent straight to the ListView
        // without a DOWN, at the row's horizontal centre and 5 px below the top of row 2.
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
        // The recycler's adapter is wrapped by the swipe library, so the PlaylistAdapter is found
        // through WrapperAdapterUtils.
        PlaylistAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(recycler.getAdapter(), PlaylistAdapter.class);

        // onSwipeItem is called with a null view holder for row 0 and its action runs at once, so
        // no touch gesture is needed; left pins and right unpins.
        adapter.onSwipeItem(null, 0, SwipeableItemConstants.RESULT_SWIPED_LEFT).performAction();
        assertTrue(adapter.getProvider().getItem(0).isPinned());
        adapter.onSwipeItem(null, 0, SwipeableItemConstants.RESULT_SWIPED_RIGHT).performAction();
        assertTrue(!adapter.getProvider().getItem(0).isPinned());
    }
}
