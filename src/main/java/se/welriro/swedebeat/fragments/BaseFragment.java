package se.welriro.swedebeat.fragments;

import androidx.fragment.app.Fragment;

/**
 * A screen of MainActivity. MainActivity asks it first when Back is pressed.
 */
public class BaseFragment extends Fragment {

    /** True when the screen consumed Back. */
    public boolean onBackPressed() {
        return false;
    }
}
