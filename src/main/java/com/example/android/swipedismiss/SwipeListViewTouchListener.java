/*
 * Detects a horizontal swipe over a list row and reports that row's position through the callback.
 * ACTION_DOWN records where the finger landed and which row lay under it, and ACTION_UP measures
 * the travel and decides. The scroll listener from makeScrollListener, once registered on the same
 * list, sets paused while the user drags the list, so those gestures are ignored.
 */
package com.example.android.swipedismiss;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Hands a left or right swipe across a row to the callback with the row's position. Swipes are
 * ignored while the list scrolls.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

    public interface OnSwipeCallback {
        void onSwipeLeft(ListView listView, int[] reverseSortedPositions);

        void onSwipeRight(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final OnSwipeCallback callback;
    private final boolean swipeLeft;
    private final boolean swipeRight;
    private boolean paused;
    private float downX;
    private float downY;
    private int downPosition = ListView.INVALID_POSITION;

    public SwipeListViewTouchListener(ListView listView, OnSwipeCallback callback, boolean swipeLeft, boolean swipeRight) {
        this.listView = listView;
        this.callback = callback;
        this.swipeLeft = swipeLeft;
        this.swipeRight = swipeRight;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a touch scroll pauses; idle and fling states clear the flag.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A row is remembered only when no scroll drag is under way; returning false lets
                // the list still handle the touch itself.
                downPosition = paused ? ListView.INVALID_POSITION : listView.pointToPosition((int) downX, (int) downY);
                return false;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int position = downPosition;
                // Cleared before any check, so a later ACTION_UP can never reuse this row.
                downPosition = ListView.INVALID_POSITION;
                // A swipe needs horizontal travel of at least a third of the list's width and
                // vertical travel of at most half the horizontal one: on a 900-pixel list, dx -400
                // with dy 150 passes (400 ≥ 300, 150 ≤ 200) and reports a left swipe.
                if (position == ListView.INVALID_POSITION || paused
                        || Math.abs(dx) < listView.getWidth() / 3f || Math.abs(dy) > Math.abs(dx) / 2) {
                    return false;
                }
                if (dx < 0 && swipeLeft) {
                    // Each callback gets a one-element array, and returning true keeps the list
                    // from handling this ACTION_UP itself.
                    callback.onSwipeLeft(listView, new int[]{position});
                    return true;
                }
                if (dx > 0 && swipeRight) {
                    callback.onSwipeRight(listView, new int[]{position});
                    return true;
                }
                return false;
        }
        return false;
    }
}
