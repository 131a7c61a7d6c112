/*
 * Drives the app from its splash screen into MainActivity and then through the navigation a user
 * can reach: each drawer item's screen, the tutorial opened from the drawer and swiped, the
 * toolbar button acting as back inside a playlist, the back key, and the About item. After each UI
 * action the host's looper is idled before the fragment in R.id.content is checked, because
 * fragment transactions and drawer slides complete only once their posted work runs.
 */
package se.welriro.swedebeat;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import se.welriro.swedebeat.fragments.BackupFragment;
import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.fragments.NewsFragment;
import se.welriro.swedebeat.fragments.PlaybackFragment;
import se.welriro.swedebeat.fragments.PlaylistsFragment;
import se.welriro.swedebeat.fragments.SwedebeatLoginFragment;
import se.welriro.swedebeat.fragments.TutorialFragment;
import se.welriro.swedebeat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesMainActivityAndDrawerOpensEachScreen() {
        AppHost host = new AppHost();
        // The splash activity must be fully set up before the main looper is idled for six
        // seconds, so that the timer it posts has run and started MainActivity.
        // getNextStartedActivity then returns that intent.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = host.launch(MainActivity.class, next);
        // Waits until registration with the server is marked done, and only then checks that a
        // registration id was stored.
        host.idleUntil(() -> Utils.registeredGCMWithServer(main));
        assertFalse(Utils.getRegistrationId(main).isEmpty());
        host.idle();
        // items and screens are read in pairs: items[i] must show screens[i]. For example,
        // menu_downloads is expected to show SwedebeatLoginFragment. Both arrays must keep the
        // same length and order.
        int[] items = {R.id.menu_library, R.id.menu_playlists, R.id.menu_downloads, R.id.menu_news, R.id.menu_backup, R.id.menu_start};
        Class<?>[] screens = {LibraryFragment.class, PlaylistsFragment.class, SwedebeatLoginFragment.class,
                NewsFragment.class, BackupFragment.class, PlaybackFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationDrawerItemSelected(items[i]);
            host.idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
            // The failure message is the simple name of the class actually shown, which tells
            // which item led to the wrong screen.
            assertTrue(shown.getClass().getSimpleName(), screens[i].isInstance(shown));
            assertTrue(shown.isResumed());
        }

        // The toolbar's button opens the drawer; its Tutorial item closes it and shows the tutorial.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawerButton(main).performClick();
        // A device's frames move the sliding drawer on; here computeScroll stands for them.
        host.idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        ListView drawerItems = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The tutorial entry is taken as the second-last row, so in a list of 8 entries it is
        // position 6. The next assert confirms its text before it is clicked.
        int tutorial = drawerItems.getCount() - 2;
        assertEquals(main.getString(R.string.menu_tutorial), drawerItems.getItemAtPosition(tutorial));
        // getChildAt takes a child index, which equals the adapter position only while the list is
        // scrolled to its top.
        drawerItems.performItemClick(drawerItems.getChildAt(tutorial), tutorial, 0);
        host.idleUntil(() -> {
            drawer.computeScroll();
            // isDrawerVisible stays true while any part of the drawer shows, so this waits until
            // the drawer is fully closed, not just closing.
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        Fragment tutorialScreen = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(tutorialScreen instanceof TutorialFragment);
        View page = tutorialScreen.getView();
        View image = page.findViewById(R.id.image_switcher);
        long t = SystemClock.uptimeMillis();
        // These three events share one down time and make a leftward swipe from x 400 to x 200, in
        // two 100 px steps 50 ms apart.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 100, 0));
        assertEquals("the swipe shows page 2", 1, image.getId());
        assertEquals(View.GONE, page.findViewById(R.id.text_switcherlink).getVisibility());
        page.findViewById(R.id.bottom_switcher).performClick();
        host.idle();
        // The bottom button leaves the tutorial for the start screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PlaybackFragment);

        // Where a playlist turns back navigation on, the same button goes back.
        main.onShowPlaylistDetail(Library.playlist("Mix"));
        host.idle();
        // Once a playlist detail is shown, the same toolbar button returns to the playlists list
        // instead of opening the drawer.
        drawerButton(main).performClick();
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PlaylistsFragment);

        // Back from a menu screen returns to the start screen, and from there leaves for home.
        main.onNavigationDrawerItemSelected(R.id.menu_news);
        host.idle();
        // The first back press, from News, goes to Playback. The second, from the start screen,
        // starts an intent with the home category.
        main.onBackPressed();
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PlaybackFragment);
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // About starts an activity whose data is the support URL string, rather than swapping the
        // fragment.
        main.onNavigationDrawerItemSelected(R.id.menu_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.support_url), about.getDataString());
        host.close();
    }

    /**
     * Returns the first ImageButton child of the toolbar, which the test uses as the drawer and
     * back button. It fails the test with an AssertionError when the toolbar holds no ImageButton.
     */
    private static View drawerButton(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer button");
    }
}
