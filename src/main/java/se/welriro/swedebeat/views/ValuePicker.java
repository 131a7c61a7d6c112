package se.welriro.swedebeat.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A scrolling list of values from min to max. The value in the middle row is the selected one:
 * with two blank rows above it, that is the list index of the first visible row.
 */
public class ValuePicker extends RecyclerView {

    private ValuePickerAdapter adapter;
    private int selectedIndex;

    public ValuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        new LinearSnapHelper().attachToRecyclerView(this);
    }

    public void setValues(int min, int max, @StringRes int valueStringRes) {
        setValues(min, max, valueStringRes, min);
    }

    public void setValues(int min, int max, @StringRes int valueStringRes, int selected) {
        adapter = new ValuePickerAdapter(min, max, valueStringRes);
        setAdapter(adapter);
        selectedIndex = Math.max(0, Math.min(selected, max) - min);
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(selectedIndex, 0);
    }

    /** The value in the middle row; before the list is laid out, the one set. */
    public int getSelectedValue() {
        int first = ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return adapter.getItem(first == NO_POSITION ? selectedIndex : first);
    }
}
