/*
 * Starts the app through its splash screen into MainActivity and can open one drawer item named by
 * the screen system property. It then prints the visible texts of the screen it reaches and saves
 * a PNG of the window. It runs as a test so that Robolectric supplies the Android runtime, with
 * native graphics so that drawing produces real pixels.
 */
package se.welriro.swedebeat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does (README): SwedebeatApp, then SplashScreenActivity, whose
 * timer runs into MainActivity, with the server stand-in on the port that the app's settings name. -Dscreen names a drawer item to open (menu_library, ...). It
 * prints the visible texts of the screen it reaches and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ServerStandIn.start();
        AppHost host = new AppHost();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Idling for six seconds lets the splash timer start MainActivity.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        host.idle();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, so a misspelt screen selects no known
            // item.
            main.onNavigationDrawerItemSelected(main.getResources().getIdentifier(screen, "id", main.getPackageName()));
            host.idle();
            // Items that start another activity instead of swapping a fragment are reported by the
            // intent they started.
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (opened != null) {
                System.out.println("Opened: " + opened);
            }
        }
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the size of the laid-out decor view, and root.draw renders the whole
        // window into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ is relative to the working directory and must exist, or FileOutputStream throws.
        // The try-with-resources closes the stream even if compress fails. PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Walks the view tree depth first. A view that is not shown is skipped along with its whole
     * subtree, and each TextView with non-empty text is printed, indented by two spaces.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
