/*
 * Draws a horizontal row of 13 small circles near the top of the view, painting the one at the
 * chosen index opaque white and the rest translucent white.
 */
package se.welriro.swedebeat.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PositionCirclesView extends View {
    private static final int NUM_CIRCLES = 13;
    private static final float DIST_COEFF = 2;

    private Paint paint;
    private Paint selectedPaint;
    private int index = 0;
    private float radius;
    private float width;

    public PositionCirclesView(Context context) {
        super(context);
        init();
    }

    public PositionCirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PositionCirclesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x55FFFFFF);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(0xFFFFFFFF);

        radius = 7;
        // width is 14 here, and sizes are raw pixels, not scaled by screen density.
        width = DIST_COEFF * radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        // Centers are width * DIST_COEFF = 28 apart. For a 400-pixel view, the base is 200 - (364
        // - 14) / 2 = 25, so the first center is at 39 and the thirteenth at 39 + 12 * 28 = 375.
        float circleCenterBase = viewWidth / 2.0f - (NUM_CIRCLES * width * DIST_COEFF - DIST_COEFF * 0.5f * width) / 2.0f;
        // The y center equals the radius (7), so the circles touch the view's top edge.
        float centerYBase = 0.5f * width;
        for (int i = 0; i < NUM_CIRCLES; i++) {
            canvas.drawCircle(circleCenterBase + i * width * DIST_COEFF + DIST_COEFF * 0.5f * width,
                    centerYBase, radius, i == index ? selectedPaint : paint);
        }
    }

    /**
     * No invalidate is called, so the new highlight shows on the next draw; an index outside 0..12
     * highlights no circle.
     */
    public void setIndex(int i) {
        index = i;
    }
}
