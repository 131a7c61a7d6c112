/*
 * Checks whether a point lies within a view's parent-space bounds shifted by its current
 * translation, counting the edges as inside.
 */
package se.welriro.swedebeat.playlist;

import android.view.View;

class ViewUtils {

    static boolean hitTest(View v, int x, int y) {
        final int tx = (int) (v.getTranslationX() + 0.5f);
        final int ty = (int) (v.getTranslationY() + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }
}
