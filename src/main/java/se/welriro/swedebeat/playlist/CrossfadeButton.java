/*
 * Custom view that paints two filled shapes in configurable colors to show whether crossfade is
 * on. updateFadePaths rebuilds both paths from the current size and the enabled flag, and it runs
 * on each resize and on each setCrossfadeEnabled call. onDraw only paints the stored paths, with
 * fade-in drawn over fade-out. init must run before updateFadePaths because it creates the paths.
 */
package se.welriro.swedebeat.playlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import se.welriro.swedebeat.R;

public class CrossfadeButton extends View {

    private Paint fadeOutPaint;
    private Path fadeOutPath;

    private Paint fadeInPaint;
    private Path fadeInPath;

    private boolean crossfadeEnabled;

    public CrossfadeButton(Context context) {
        this(context, null);
    }

    public CrossfadeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossfadeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CrossfadeButton);
        // Attribute indices within the CrossfadeButton styleable
        final int fadeOutFillColor = typedArray.getColor(2,
                0xFF00FFFF);
        final int fadeInFillColor = typedArray.getColor(1,
                0xFFFF00FF);
        // Both colors must be read before recycle, which hands the TypedArray back for reuse; when
        // an attribute is unset, its fixed fallback color is used.
        typedArray.recycle();

        fadeOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeOutPaint.setColor(fadeOutFillColor);
        fadeOutPaint.setStyle(Paint.Style.FILL);
        fadeOutPath = new Path();

        fadeInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeInPaint.setColor(fadeInFillColor);
        fadeInPaint.setStyle(Paint.Style.FILL);
        fadeInPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(fadeOutPath, fadeOutPaint);
        canvas.drawPath(fadeInPath, fadeInPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The rebuild is skipped only when both sides are zero.
        if (w == 0 && h == 0) return;

        updateFadePaths();
    }

    public boolean isCrossfadeEnabled() {
        return crossfadeEnabled;
    }

    public void setCrossfadeEnabled(boolean crossfadeEnabled) {
        this.crossfadeEnabled = crossfadeEnabled;
        updateFadePaths();
    }

    private void updateFadePaths() {
        fadeOutPath.reset();
        fadeInPath.reset();

        // When enabled, the view shows two triangles. Fade-out fills the area below the top-left
        // to bottom-right diagonal and fade-in fills the area below the top-right to bottom-left
        // diagonal, so the two overlap in the lower middle.
        if (isCrossfadeEnabled()) {
            fadeOutPath.moveTo(0, 0);
            fadeOutPath.lineTo(0, getHeight());
            fadeOutPath.lineTo(getWidth(), getHeight());
            fadeOutPath.close();

            fadeInPath.moveTo(getWidth(), 0);
            fadeInPath.lineTo(getWidth(), getHeight());
            fadeInPath.lineTo(0, getHeight());
            fadeInPath.close();
        } else {
            fadeOutPath.moveTo(0, 0);
            fadeOutPath.lineTo(getWidth() / 2f, 0);
            fadeOutPath.lineTo(getWidth() / 2f, getHeight());
            fadeOutPath.lineTo(0, getHeight());
            fadeOutPath.close();

            fadeInPath.moveTo(getWidth(), 0);
            fadeInPath.lineTo(getWidth(), getHeight());
            fadeInPath.lineTo(getWidth() / 2f, getHeight());
            fadeInPath.lineTo(getWidth() / 2f, 0);
            fadeInPath.close();
        }

        // invalidate schedules onDraw so the rebuilt shapes appear.
        invalidate();
    }
}
