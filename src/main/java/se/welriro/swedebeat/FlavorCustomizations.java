/*
 * Holds per-flavor hooks that fragments call at fixed points; in this flavor every hook is empty
 * except setSearchBoxStroke. The onCreateOptionsMenu overloads are chosen by the fragment's static
 * type, so each screen can get its own menu changes without touching shared code.
 */
package se.welriro.swedebeat;

import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import se.welriro.swedebeat.crossfade.CrossfadeFragment;
import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.fragments.PlaylistsFragment;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.playlist.PlaylistFragment;
import se.welriro.swedebeat.trim.TrimFragment;

public class FlavorCustomizations {

    public static void customizeLibraryCheckboxColor(LibraryFragment fragment, final CheckBox cbAllSongs) {
    }

    /**
     * The search layout's background must be a GradientDrawable, or the cast throws
     * ClassCastException; setStroke takes its width in pixels, so the outline is one pixel thick
     * whatever the screen density.
     */
    public static void setSearchBoxStroke(LinearLayout llSearch, int color) {
        final GradientDrawable shape = (GradientDrawable)llSearch.getBackground();
        shape.setStroke(1, color);

    }

    public static void onCreateOptionsMenu(LibraryFragment fragment, Menu menu) {
    }

    public static void onCreateOptionsMenu(SwedebeatFragment fragment, Menu menu) {
    }

    public static void onCreateOptionsMenu(PlaylistsFragment fragment, Menu menu) {
    }

    public static void onCreateOptionsMenu(PlaylistFragment fragment, Menu menu) {
    }

    public static void onCreateOptionsMenu(CrossfadeFragment fragment, Menu menu) {}

    public static void onCreateOptionsMenu(TrimFragment fragment, Menu menu) {}
}
