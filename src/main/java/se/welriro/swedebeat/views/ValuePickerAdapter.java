/*
 * RecyclerView adapter for a scrolling list of the integers min..max, with PADDING_ITEM_COUNT
 * blank rows before and after the values. Adapter positions are shifted by that padding when
 * looking up values. Each row shows its value formatted through a string resource.
 */
package se.welriro.swedebeat.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.welriro.swedebeat.R;

class ValuePickerAdapter extends RecyclerView.Adapter<ValuePickerAdapter.ViewHolder> {
    private static final int VIEW_TYPE_PADDING = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Package-visible so callers can convert between adapter positions and item indexes.
     */
    static final int PADDING_ITEM_COUNT = 2;

    private final List<Integer> items;
    private final int valueStringRes;

    ValuePickerAdapter(int min, int max, int valueStringRes) {
        this.valueStringRes = valueStringRes;
        this.items = new ArrayList<>();
        // When min > max, the list is empty and only the four padding rows exist.
        for (int i = min; i <= max; i++) {
            items.add(i);
        }
    }

    @Override
    public ValuePickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.value_picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ValuePickerAdapter.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            // With min 5 and max 10 there are 10 rows: positions 0, 1, 8 and 9 are padding, and
            // position 2 maps to items[0] = 5.
            holder.bindModel(items.get(position - PADDING_ITEM_COUNT), valueStringRes);
        } else {
            // Binding 0 makes bindModel clear the text, so padding rows show blank.
            holder.bindModel(0, valueStringRes);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + PADDING_ITEM_COUNT * 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < PADDING_ITEM_COUNT || position >= (getItemCount() - PADDING_ITEM_COUNT)) {
            return VIEW_TYPE_PADDING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Takes an index into the value list, not an adapter position; out-of-range indexes give 0.
     */
    int getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return 0;
        }
        return items.get(index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView valueText;

        ViewHolder(View itemView) {
            super(itemView);
            valueText = itemView.findViewById(R.id.value_picker_text);
        }

        void bindModel(int item, int valueStringRes) {
            // Any value of 0 or below shows as blank, including real values when min is 0 or
            // negative.
            if(item > 0) {
                // The value is passed as the format argument of the string resource given to the
                // adapter.
                valueText.setText(itemView.getContext().getResources().getString(valueStringRes, item));
            } else {
                valueText.setText("");
            }
        }
    }
}
