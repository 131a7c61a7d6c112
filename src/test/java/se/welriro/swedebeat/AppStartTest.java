package se.welriro.swedebeat;

import android.content.Intent;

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
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = host.launch(MainActivity.class, next);
        host.idleUntil(() -> Utils.registeredGCMWithServer(main));
        assertFalse(Utils.getRegistrationId(main).isEmpty());
        host.idle();
        int[] items = {R.id.menu_library, R.id.menu_playlists, R.id.menu_downloads, R.id.menu_news, R.id.menu_backup, R.id.menu_start};
        Class<?>[] screens = {LibraryFragment.class, PlaylistsFragment.class, SwedebeatLoginFragment.class,
                NewsFragment.class, BackupFragment.class, PlaybackFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationDrawerItemSelected(items[i]);
            host.idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
            assertTrue(shown.getClass().getSimpleName(), screens[i].isInstance(shown));
            assertTrue(shown.isResumed());
        }

        // Back from a menu screen returns to the start screen, and from there leaves for home.
        main.onNavigationDrawerItemSelected(R.id.menu_news);
        host.idle();
        main.onBackPressed();
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PlaybackFragment);
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        main.onNavigationDrawerItemSelected(R.id.menu_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.support_url), about.getDataString());
        host.close();
    }
}
