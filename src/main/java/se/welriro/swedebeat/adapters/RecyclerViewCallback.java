package se.welriro.swedebeat.adapters;

/**
 * A tap on a row of a list of the server's items.
 */
public interface RecyclerViewCallback {
    void onItemClick(int position, Object item);
}
