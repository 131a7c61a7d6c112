package se.welriro.swedebeat.fragments;

/**
 * A screen reached from another one, which the toolbar's Up leaves.
 */
public class UpNavFragment extends BaseFragment {
}
