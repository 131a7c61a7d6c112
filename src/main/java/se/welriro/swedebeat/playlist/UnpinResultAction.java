/*
 * After the default swipe result, marks the row's item unpinned and redraws the row only if it was
 * pinned; the position is fixed when the action is created.
 */
package se.welriro.swedebeat.playlist;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;

/**
 * Unpins the row, so it slides back.
 */
class UnpinResultAction extends SwipeResultActionDefault {

    private PlaylistAdapter adapter;
    private final int position;

    UnpinResultAction(PlaylistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    protected void onPerformAction() {
        super.onPerformAction();
        PlaylistDataProvider.Item item = adapter.getProvider().getItem(position);
        if (item.isPinned() != false) {
            item.setPinned(false);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void onCleanUp() {
        super.onCleanUp();
        // Released at clean-up, so the finished action holds no reference to the adapter.
        adapter = null;
    }
}
