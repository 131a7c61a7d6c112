package se.welriro.swedebeat.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The lines of a backup or restore, one row each.
 */
public class ResultsAdapter extends ArrayAdapter<String> {

    public ResultsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
