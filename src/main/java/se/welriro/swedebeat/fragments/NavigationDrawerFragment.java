/*
 * Builds the navigation drawer's list in code and routes a tapped row to the hosting activity,
 * which must implement NavigationDrawerCallbacks because onAttach casts it. ITEM_IDS and
 * ITEM_LABELS are parallel arrays: row i shows label i and reports id i, so both must keep the
 * same length and order. The activity must call setUp once its layout exists. setUp wires the
 * toggle, which onOptionsItemSelected then consults, and selects the first item on a fresh start.
 */
package se.welriro.swedebeat.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import se.welriro.swedebeat.R;

/**
 * The drawer of activity_main: a tap on an item closes the drawer and hands the item's id to
 * the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int id);
    }

    private static final int[] ITEM_IDS = {R.id.menu_start, R.id.menu_library, R.id.menu_playlists,
            R.id.menu_downloads, R.id.menu_news, R.id.menu_backup, R.id.menu_tutorial, R.id.menu_about};
    private static final int[] ITEM_LABELS = {R.string.menu_start, R.string.menu_library, R.string.menu_playlists,
            R.string.menu_downloads, R.string.menu_news, R.string.menu_backup, R.string.menu_tutorial, R.string.menu_about};

    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * True when the fragment was recreated from saved state; setUp then leaves the restored screen
     * in place.
     */
    private boolean restored;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;
        // Without this, the fragment's onOptionsItemSelected is not called, and the toolbar's
        // drawer button would not reach the toggle.
        setHasOptionsMenu(true);
    }

    /** The toolbar's drawer button opens and closes the drawer while the toggle shows it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // && binds before ||. Before setUp the toggle is null and the item goes to super;
        // otherwise super is asked only when the toggle did not handle it.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundResource(R.color.background_colour);
        String[] labels = new String[ITEM_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(ITEM_LABELS[i]);
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null until setUp runs; the id is still reported then.
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(fragmentContainerView);
                }
                callbacks.onNavigationDrawerItemSelected(ITEM_IDS[position]);
            }
        });
        return list;
    }

    /**
     * Ties the drawer to its layout and the toolbar's toggle, and opens the first item's screen
     * unless the activity is being restored.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // The drawer's own view, which closeDrawer needs; fragmentId must name a view in the
        // activity's current layout.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toggle's icon to whether the drawer is open right now.
        drawerToggle.syncState();
        if (!restored) {
            callbacks.onNavigationDrawerItemSelected(ITEM_IDS[0]);
        }
    }

    /**
     * Null until setUp has run.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }
}
