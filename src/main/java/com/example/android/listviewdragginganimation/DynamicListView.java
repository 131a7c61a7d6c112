/*
 * Reorders a list by long press and drag: the long-click listener records the pressed row, and
 * onTouchEvent then takes the gesture's move, up and cancel events instead of the list. In swap
 * mode each move onto another row swaps the two entries in items and follows the dragged one.
 * Otherwise the entry is removed and reinserted under the finger on release. Each change redraws
 * through the adapter, which must be an ArrayAdapter.
 */
package com.example.android.listviewdragginganimation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * A ListView whose rows are reordered by a long press and a drag. With swapping allowed, rows
 * trade places while the finger passes them; otherwise the row moves where it is dropped.
 */
public class DynamicListView extends ListView {

    /**
     * Edited in place; changes show only if this is the list the adapter displays.
     */
    private List items;
    private boolean allowSwap = true;
    /**
     * INVALID_POSITION when no drag is under way; otherwise the dragged entry's current index in
     * items.
     */
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                draggedPosition = position;
                return true;
            }
        });
    }

    public void setItemsList(List items) {
        this.items = items;
    }

    public void setAllowSwap(boolean allowSwap) {
        this.allowSwap = allowSwap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedPosition != INVALID_POSITION && items != null) {
            // INVALID_POSITION when the finger is off every row, which both branches then skip.
            int target = pointToPosition((int) event.getX(), (int) event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (allowSwap && target != INVALID_POSITION && target != draggedPosition) {
                        Collections.swap(items, draggedPosition, target);
                        // Follows the entry so the next swap starts from where it now sits:
                        // dragging from 2 over 3 and then 4 gives two adjacent swaps.
                        draggedPosition = target;
                        ((ArrayAdapter) getAdapter()).notifyDataSetChanged();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (target != INVALID_POSITION && target != draggedPosition) {
                        // Removal first shifts later entries down one, so moving 1 to 4 in
                        // [a,b,c,d,e] gives [a,c,d,e,b].
                        items.add(target, items.remove(draggedPosition));
                        ((ArrayAdapter) getAdapter()).notifyDataSetChanged();
                    }
                    draggedPosition = INVALID_POSITION;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    draggedPosition = INVALID_POSITION;
                    return true;
            }
        }
        // Without a drag, or before setItemsList, the list handles the touch normally.
        return super.onTouchEvent(event);
    }
}
