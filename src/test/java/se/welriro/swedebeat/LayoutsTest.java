/*
 * Checks that each XML file in the layout resource folder inflates under the app theme, finding
 * each file's R.layout id by reflection.
 */
package se.welriro.swedebeat;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout inflates under the app's theme (activity_main needs its activity's fragments). */
    @Test
    public void everyLayoutInflates() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));
        // The path is relative to the working directory, and list returns null if the folder is
        // missing.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // activity_main is checked through the running activity instead, because its fragments
            // need that activity.
            if (name.equals("activity_main")) {
                assertNotNull(activity.findViewById(R.id.navigation_drawer));
                continue;
            }
            // The field lookup throws NoSuchFieldException for a file with no matching R.layout
            // entry. The FrameLayout parent only supplies layout params, since attachToRoot is
            // false.
            View view = inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false);
            assertNotNull(name, view);
        }
    }
}
