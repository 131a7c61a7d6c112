/*
 * Runs when a swipe ends in this result: after the library slides the row aside, the row's item is
 * marked pinned. The adapter redraws the row only if that changed it.
 */
package se.welriro.swedebeat.playlist;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;

/**
 * Pins the swiped row, so it stays slid aside.
 */
class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {

    private PlaylistAdapter adapter;
    private final int position;

    SwipeLeftResultAction(PlaylistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    protected void onPerformAction() {
        super.onPerformAction();
        PlaylistDataProvider.Item item = adapter.getProvider().getItem(position);
        if (item.isPinned() != true) {
            item.setPinned(true);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void onCleanUp() {
        super.onCleanUp();
        // Dropped at clean-up, so the finished action keeps no adapter alive.
        adapter = null;
    }
}
