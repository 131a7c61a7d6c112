/*
 * Draws a vertical red cursor whose x position sweeps linearly across the view's width during a
 * crossfade preview. startProgress has an ObjectAnimator drive the "progress" property from 0 to 1
 * over the given seconds, and setProgress turns each fraction into pixels and redraws.
 * stopProgress cancels the animation and parks the cursor off screen.
 */
package se.welriro.swedebeat.crossfade;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CrossfadeProgressView extends View {

  private ObjectAnimator animator;
  private Paint cursorPaint;
  /**
   * Stored in pixels; -20 keeps the cursor off screen until the first update.
   */
  private float progress = -20;

  public CrossfadeProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public CrossfadeProgressView(Context context) {
    this(context, null);
  }

  public CrossfadeProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void init() {
    cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    cursorPaint.setColor(Color.RED);
    cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    cursorPaint.setStrokeWidth(6.0f);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.drawLine(progress, 0, progress, getHeight(), cursorPaint);
  }

  @SuppressWarnings("unused") // called through property ("progress")
  public void setProgress(float progress) {
    // Update cursor position for future draw calls
    this.progress = progress *getWidth();
    invalidate();
  }

  public void startProgress(int durationSeconds) {
    stopProgress();
    // The animator finds setProgress by the property name "progress", so renaming that method
    // breaks the animation.
    animator = ObjectAnimator.ofFloat(this, "progress", 0, 1);
    // Seconds to milliseconds, so 8 s runs for 8000 ms.
    animator.setDuration(durationSeconds * 1000);
    animator.setInterpolator(new LinearInterpolator());
    animator.addListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animation) {}
      @Override public void onAnimationCancel(Animator animation) {}
      @Override public void onAnimationRepeat(Animator animation) {}

      @Override public void onAnimationEnd(Animator animation) {
        stopProgress();
      }
    });
    animator.start();
  }

  public void stopProgress() {
    if (animator != null) {
      animator.cancel();
    }
    // A fraction of -1 places the cursor one full width to the left, out of view.
    setProgress(-1.0f);
  }
}
