/*
 * Shows one fade, either out or in as a styled attribute chooses, as a filled ramp whose far edge
 * is a draggable cursor, with labels for the fade length in seconds and the end volume in percent.
 * Horizontal drags change fadeLength, clamped from 0.1 to maxFadeLength, and vertical drags change
 * fadeVolume, clamped from 0 to 1. Each drag reports the values to the listener and then calls
 * updateFade, which rebuilds the path and labels and requests a redraw. setFade pushes values in
 * through the same updateFade without notifying the listener, and touches are ignored while the
 * view is disabled.
 */
package se.welriro.swedebeat.crossfade;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.Locale;

import se.welriro.swedebeat.R;

public class FadeView extends View {
    public static final int FADE_OUT = 1;
    public static final int FADE_IN = 2;

    /**
     * FADE_OUT anchors the ramp at the left margin; any other value anchors it at the right
     * margin.
     */
    private int fadeType;

    private Paint cursorPaint;
    private Paint arrowPaint;
    private Paint fadeFillPaint;
    private Paint fadeStrokePaint;
    private Paint textPaint;
    private int backgroundColor;
    private int disabledOverlayColor;

    private Path fadePath;
    private final Rect textBounds = new Rect();

    /**
     * Fraction of the content width between the margins that the fade covers, measured from the
     * left margin for FADE_OUT and from the right margin for FADE_IN.
     */
    private float fadeLength = 1.0f;
    private float maxFadeLength = 1.0f;
    private float fadeVolume = 0.0f;
    /**
     * Used only to turn fadeLength into the seconds label.
     */
    private int durationSeconds = 10;
    private String lengthText = "10.00s";
    private String volumeText = "0%";

    private OnFadeChangedListener listener;
    private GestureDetectorCompat gestureDetector;

    private int margin;
    private float textMargin;
    private int textSize;

    public FadeView(Context context) {
        this(context, null);
    }

    public FadeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FadeView);
        fadeType = a.getInteger(8, FADE_OUT);
        backgroundColor = a.getColor(
                0,
                Color.LTGRAY);
        disabledOverlayColor = a.getColor(
                2,
                Color.WHITE);
        int fadeFillColor = a.getColor(
                3,
                Color.CYAN);
        int fadeStrokeColor = a.getColor(
                5,
                Color.MAGENTA);

        int textColor = a.getColor(6, Color.BLACK);

        int cursorColor = a.getColor(
                1,
                Color.GREEN);

        // These pixel defaults apply when the attributes are absent; the text margin is a quarter
        // of the text size.
        margin = a.getDimensionPixelSize(4, 48);
        textSize = a.getDimensionPixelSize(7, 30);
        textMargin = textSize * 0.25f;
        a.recycle();

        this.cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setColor(cursorColor);
        cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cursorPaint.setStrokeWidth(6);

        this.arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(cursorColor);
        arrowPaint.setStyle(Paint.Style.FILL);

        this.fadeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeFillPaint.setColor(fadeFillColor);
        fadeFillPaint.setStyle(Paint.Style.FILL);

        this.fadeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeStrokePaint.setColor(fadeStrokeColor);
        fadeStrokePaint.setStyle(Paint.Style.STROKE);
        fadeStrokePaint.setStrokeWidth(1);
        fadePath = new Path();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        gestureDetector = new GestureDetectorCompat(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        boolean changed = false;
                        if (getWidth() > 0) {
                            // distanceX is the previous x minus the current x, so dragging right
                            // gives a negative value. FADE_OUT then lengthens and FADE_IN
                            // shortens, and in both cases the cursor moves right with the finger.
                            fadeLength = fadeType == FADE_OUT ?
                                    fadeLength - (distanceX / getWidth()) : fadeLength + (distanceX / getWidth());
                            // The 0.1 floor keeps at least a tenth of the content width in the
                            // fade.
                            fadeLength = Math.max(.1f, Math.min(fadeLength, maxFadeLength));
                            changed = true;
                        }
                        if (getHeight() > 0) {
                            // Dragging up gives a positive distanceY and raises the volume; a drag
                            // over the full height changes it by 0.4.
                            fadeVolume += (0.4 * distanceY / getHeight());
                            fadeVolume = Math.max(0, Math.min(fadeVolume, 1));
                            changed = true;
                        }
                        if (changed) {
                            if (listener != null) {
                                listener.onFadeChanged(fadeType, fadeLength, fadeVolume);
                            }
                            updateFade();
                        }
                        // Returning true consumes the scroll even when nothing changed.
                        return true;
                    }
                });
    }

    @Override
    public boolean callOnClick() {
        return super.callOnClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // True is returned even when the view is disabled, so it keeps receiving the gesture's
        // events and consumes them.
        if (isEnabled()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 && h == 0) {
            return;
        }

        // The ramp and cursor are placed from the width and height, so they are rebuilt on every
        // non-empty resize.
        updateFade();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(backgroundColor);
        canvas.drawPath(fadePath, fadeFillPaint);
        // The 1 px stroke outlines the filled ramp.
        canvas.drawPath(fadePath, fadeStrokePaint);

        int endX = getFadeEndX();
        canvas.drawLine(endX, 0, endX, getHeight(), cursorPaint);
        // The length label sits one text height plus a margin below the top, and the volume label
        // sits near the bottom.
        canvas.drawText(lengthText, getTextStartX(endX, lengthText), textSize + textMargin, textPaint);
        canvas.drawText(volumeText, getTextStartX(endX, volumeText), getHeight() - textMargin * 2, textPaint);
        // The 48 by 16 arrow starts 24 px left of the cursor so that it is centered on it.
        canvas.drawPath(
                createArrow(endX - 24, getHeight() / 2, 48, 16),
                arrowPaint
        );

        if (!isEnabled()) {
            canvas.drawColor(disabledOverlayColor);
        }
    }

    public void setOnFadeChangedListener(OnFadeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Does not call the listener, so values set from outside are not echoed back.
     */
    public void setFade(int durationSeconds, float fadeLength, float maxFadeLength, float fadeVolume) {
        this.durationSeconds = durationSeconds;
        this.fadeLength = fadeLength;
        this.maxFadeLength = maxFadeLength;
        this.fadeVolume = fadeVolume;
        updateFade();
    }

    private void updateFade() {
        int startX;
        if (fadeType == FADE_OUT) {
            startX = margin;
        } else {
            startX = getWidth() - margin;
        }
        int startY = margin;
        int endY = getHeight() - margin;

        int endX = getFadeEndX();

        // A higher volume moves the cursor-side top of the ramp up. Example: height 400, margin 48
        // and volume 0.25 give fadeTop 0.75 and lineOut (int) (0.75 * 304) + 48 = 276.
        float fadeTop = 1f - fadeVolume;
        int lineOut = (int) (fadeTop * (getHeight() - margin * 2)) + margin;
        fadePath.reset();
        // The path runs down the anchored edge, along the bottom to the cursor and up to the
        // volume height, then closes back to the top corner, forming a ramp from full height to
        // the fade volume.
        fadePath.moveTo(startX, startY);
        fadePath.lineTo(startX, endY);
        fadePath.lineTo(endX, endY);
        fadePath.lineTo(endX, lineOut);
        fadePath.close();

        lengthText = getLengthText();
        volumeText = getVolumeText();

        invalidate();
    }

    private int getFadeEndX() {
        int endX;
        // Example: width 600 and margin 48 give a content width of 504; fadeLength 0.5 gives
        // offset 252 and an end of 300 for either fade type.
        int contentWidth = getWidth() - 2 * margin;
        int fadeOffset = (int) (fadeLength * contentWidth);
        if (fadeType == FADE_IN) {
            endX = margin + contentWidth - fadeOffset;
        } else {
            endX = margin + fadeOffset;
        }

        return endX;
    }

    private float getTextStartX(int endX, String text) {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // For FADE_OUT the text ends one average character width left of the cursor; for FADE_IN
        // it starts textMargin right of the cursor. Example: text 60 px wide with 6 characters and
        // the cursor at 300 gives x = 300 - 10 - 60 = 230.
        return fadeType == FADE_OUT ?
                endX - (textBounds.width() / text.length()) - textBounds.width() :
                endX + textMargin;
    }

    private String getLengthText() {
        double length =
                fadeType == FADE_OUT ? durationSeconds * fadeLength : durationSeconds * (1 - fadeLength);
        return String.format(Locale.US, "%.2fs", length);
    }

    private String getVolumeText() {
        // The cast truncates, so 0.999 shows as 99%; %% prints a literal percent sign.
        int volume = (int) (fadeVolume * 100);
        return String.format(Locale.US, "%d%%", volume);
    }

    /**
     * Builds a horizontal double-headed arrow with tips at x and x + width, heads as tall as
     * height, and a shaft height / 4 thick between the two thirds.
     */
    private static Path createArrow(float x, float y, float width, float height) {
        Path arrow = new Path();
        arrow.moveTo(x, y);
        arrow.lineTo(x + width / 3, y - height / 2);

        arrow.lineTo(x + width / 3, y - height / 8);
        arrow.lineTo(x + width / 3 * 2, y - height / 8);
        arrow.lineTo(x + width / 3 * 2, y - height / 2);
        arrow.lineTo(x + width, y);

        arrow.lineTo(x + width / 3 * 2, y + height / 2);
        arrow.lineTo(x + width / 3 * 2, y + height / 8);
        arrow.lineTo(x + width / 3, y + height / 8);
        arrow.lineTo(x + width / 3, y + height / 2);
        arrow.close();
        return arrow;
    }

    /**
     * Called only from drag gestures, after clamping and before the path is rebuilt.
     */
    interface OnFadeChangedListener {
        void onFadeChanged(int fadeType, float fadeLength, float fadeVolume);
    }
}
