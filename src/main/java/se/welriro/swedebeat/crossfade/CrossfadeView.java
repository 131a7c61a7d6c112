/*
 * Renders a crossfade preview in which the outgoing song's waveform tail and the incoming song's
 * waveform head are drawn as filled shapes, each scaled by a volume ramp taken from a Mixpoint.
 * The work happens in two stages: updatePathPoints resamples the waveform bytes into at most 600
 * heights per song, and updateWaveforms turns those heights into Paths through the outFader and
 * inFader envelopes. Both stages return early until the view has a size, a mixpoint and non-empty
 * samples, so setSamples, setMixpoint and layout may arrive in any order. onDraw paints the upper
 * half and then mirrors it for the lower half.
 */
package se.welriro.swedebeat.crossfade;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import io.reactivex.functions.Function3;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.superpowered.SongInfo;

import timber.log.Timber;

public class CrossfadeView extends View {
    /**
     * Waveform bytes per second of audio; together with the mixpoint duration it fixes how many
     * bytes each path point advances.
     */
    private static final int SAMPLES_PER_SECOND = 150;

    /**
     * Largest unsigned byte value, mapped to half the view height so that a full-scale sample
     * reaches the edge.
     */
    private static final int MAX_SAMPLE_VALUE = 255;
    /**
     * Upper bound on the points kept per path; longer resampled waveforms are cut to this many.
     */
    private static final int PATH_POINTS_SIZE = 600;

    private int backgroundColor;
    private int disabledOverlayColor;

    private Paint fadeOutPaint;
    private Path fadeOutPath;
    /**
     * Fraction of the view width the outgoing path spans; outFader also reads it. It is stored by
     * setFadeMax.
     */
    private float fadeOutMax = 1.0f;

    private Paint fadeInPaint;
    private Path fadeInPath;
    private float fadeInMax = 1.0f;

    private Mixpoint mixpoint;

    /**
     * Waveform bytes for each song, already cut when the playlist item is trimmed; set only by
     * setSamples.
     */
    private byte[] outSamples;
    private byte[] inSamples;

    /**
     * Pixel heights from getFadePathPoints; these stay null until updatePathPoints has every
     * input, and while they are null setFadePath draws nothing.
     */
    private float[] fadeOutPoints;
    private float[] fadeInPoints;

    public CrossfadeView(Context context) {
        this(context, null);
    }

    public CrossfadeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossfadeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossfadeView);
        backgroundColor = a.getColor(
                0,
                Color.LTGRAY);
        disabledOverlayColor = a.getColor(
                1,
                Color.WHITE);
        int fadeOutColor = a.getColor(
                3,
                Color.CYAN);
        int fadeInColor = a.getColor(
                2,
                Color.MAGENTA);

        // The TypedArray must be recycled once its values are read.
        a.recycle();

        this.fadeOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeOutPaint.setColor(fadeOutColor);
        fadeOutPaint.setStyle(Paint.Style.FILL);
        fadeOutPath = new Path();

        this.fadeInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeInPaint.setColor(fadeInColor);
        fadeInPaint.setStyle(Paint.Style.FILL);
        fadeInPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a fully zero size is skipped here; the update methods also return early if either
        // dimension is zero.
        if (w == 0 && h == 0) {
            return;
        }

        // The points depend on the height through scaleY, so a resize recomputes them before
        // rebuilding the paths.
        updatePathPoints();
        updateWaveforms();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Saved so that restore drops the mirror scale applied below.
        canvas.save();

        canvas.drawColor(backgroundColor);
        canvas.drawPath(fadeOutPath, fadeOutPaint);
        canvas.drawPath(fadeInPath, fadeInPaint);

        // Mirror vertically around the center line to draw the lower half
        canvas.scale(1.0f, -1.0f, 0.0f, getHeight() / 2f);
        canvas.drawPath(fadeOutPath, fadeOutPaint);
        canvas.drawPath(fadeInPath, fadeInPaint);

        // The overlay comes after both halves so that it tints the whole view.
        if (!isEnabled()) {
            canvas.drawColor(disabledOverlayColor);
        }

        canvas.restore();
    }

    public void setSamples(PlaylistItem outItem, PlaylistItem inItem, SongInfo outSongInfo, SongInfo inSongInfo) {
        byte[] outSamples = outSongInfo.getWaveform();
        byte[] inSamples = inSongInfo.getWaveform();

        if (outItem.isTrimmed()) {
            outSamples = getTrimmedSamples(outItem, outSongInfo, outSamples.length);
        }
        if (inItem.isTrimmed()) {
            inSamples = getTrimmedSamples(inItem, inSongInfo, inSamples.length);
        }

        this.outSamples = outSamples;
        this.inSamples = inSamples;

        updatePathPoints();
        updateWaveforms();
    }

    private static byte[] getTrimmedSamples(
            PlaylistItem item,
            SongInfo songInfo,
            int sampleCount
    ) {
        // Maps the trim positions, given in audio samples, to waveform indices by proportion.
        // Example: 1,000,000 audio samples, a 400-byte waveform and trims at 250,000 and 750,000
        // give indices 100 and 300, so 200 bytes are copied. Clamping to sampleCount - 1 keeps
        // both indices inside the array.
        float relativeTrimStart = item.getTrimStartSamples() / (float) songInfo.getDurationSamples();
        int trimStart = Math.min(
                Math.round(sampleCount * relativeTrimStart), sampleCount - 1);

        float relativeTrimEnd = item.getTrimEndSamples() / (float) songInfo.getDurationSamples();
        int trimEnd = Math.min(
                Math.round(sampleCount * relativeTrimEnd), sampleCount - 1);

        int trimmedCount = trimEnd - trimStart;
        byte[] trimmedSamples = new byte[trimmedCount];
        System.arraycopy(songInfo.getWaveform(), trimStart, trimmedSamples, 0, trimmedCount);
        return trimmedSamples;
    }

    /**
     * Only stores the values; the paths pick them up on the next updateWaveforms, which
     * setSamples, setMixpoint or a size change runs.
     */
    public void setFadeMax(float fadeOutMax, float fadeInMax) {
        this.fadeOutMax = fadeOutMax;
        this.fadeInMax = fadeInMax;
    }

    public void setMixpoint(Mixpoint mixpoint) {
        // Point heights depend on the duration but not on the fade positions or volumes. The
        // points are therefore recomputed only for the first mixpoint or a new duration, while the
        // paths are always rebuilt because the faders read the new mixpoint.
        boolean mixpointChanged =
                this.mixpoint == null || this.mixpoint.durationSeconds() != mixpoint.durationSeconds();

        this.mixpoint = mixpoint;

        if (mixpointChanged) {
            updatePathPoints();
        }
        updateWaveforms();
    }


    private void updatePathPoints() {
        if (this.mixpoint == null) {
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (outSamples == null || outSamples.length <= 0) {
            return;
        }
        if (inSamples == null || inSamples.length <= 0) {
            return;
        }

        // Example: a 300 px tall view gives 150 / 255, about 0.59 px per unit, and an 8 second mix
        // gives 150 * 8 / 600 = 2 bytes per point, so 1200 bytes fill the 600 points.
        float scaleY = getHeight() / 2f / MAX_SAMPLE_VALUE;
        float sampleIncrement =
                SAMPLES_PER_SECOND * mixpoint.durationSeconds() / (float) PATH_POINTS_SIZE;
        this.fadeOutPoints = getFadePathPoints(scaleY, sampleIncrement, outSamples, true);
        this.fadeInPoints = getFadePathPoints(scaleY, sampleIncrement, inSamples, false);
    }

    /**
     * Set up the path used to paint the waveforms.
     */
    private void updateWaveforms() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The faders are declared to throw, so a failure is logged and the previous paths stay
        // without an invalidate.
        try {
            setFadePath(fadeOutPoints, fadeOutPath, fadeOutMax, outFader, true);
            setFadePath(fadeInPoints, fadeInPath, fadeInMax, inFader, false);

            invalidate();
        } catch (Exception e) {
            Timber.e(e, "updateWaveforms failed");
        }
    }

    private void setFadePath(
            float[] points,
            Path fadePath,
            float fadeMax,
            Function3<Float, Integer, Integer, Float> fader,
            boolean isOutFade
    ) throws Exception {
        if (points == null || points.length <= 0) {
            return;
        }
        // Spaces the points so that their points.length - 1 gaps span fadeMax of the width; 600
        // points on a 600 px view with fadeMax 1 are about 1 px apart.
        float hSpace = getWidth() * fadeMax / (points.length - 1);
        float centerY = getHeight() / 2f;

        float startX;
        // The outgoing path spans fadeMax of the width and is shifted left so that it ends at
        // fadeOutEnd of the width; the incoming path starts at fadeInStart of the width.
        if (isOutFade) {
            startX = -((fadeMax - mixpoint.fadeOutEnd()) * getWidth());
        } else {
            startX = mixpoint.fadeInStart() * getWidth();
        }

        int totalPoints = points.length;

        fadePath.reset();
        fadePath.moveTo(startX, centerY);
        // Each cubic uses points i and i + 1 as control heights and i + 2 as the end height, so x
        // advances by two gaps per curve.
        for (int i = 0; i < totalPoints - 2; i += 2) {
            // Curves more than four gaps left of the edge are skipped while x still advances, so
            // the first drawn curve starts from the off-screen moveTo point.
            if (startX >= -(hSpace * 4)) {
                fadePath.cubicTo(
                        startX,
                        centerY + fader.apply(points[i], i, totalPoints),
                        startX + hSpace,
                        centerY + fader.apply(points[i + 1], i + 1, totalPoints),
                        startX + hSpace * 2,
                        centerY + fader.apply(points[i + 2], i + 2, totalPoints)
                );
            }
            startX += hSpace * 2;
            // Stops once past the right edge, since later curves would not be visible.
            if (startX > getWidth()) {
                break;
            }
        }
        // Drops back to the center line; the outgoing path also runs back to x = 0 so that its
        // fill closes along the center.
        fadePath.lineTo(startX, centerY);
        if (isOutFade) {
            fadePath.lineTo(0, centerY);
        }
    }

    private static float[] getFadePathPoints(
            float scaleY,
            float sampleIncrement,
            byte[] samples,
            boolean isOutFade
    ) {
        // Number of points needed to step through every byte at sampleIncrement. Example: 3000
        // bytes at 2 per point give 1500 points, of which 600 are kept.
        int size = (int) (samples.length / sampleIncrement);
        float[] fullPoints = new float[size];
        float i = 0;
        for (int x = 0; x < size; x++) {
            // Rounding the float position can land on samples.length, so the index is clamped.
            int index = Math.min(Math.round(i), samples.length - 1);
            fullPoints[x] = toUnsignedInt(samples[index]) * scaleY;
            i += sampleIncrement;
        }
        int pointsSize = Math.min(size, PATH_POINTS_SIZE);
        float[] points = new float[pointsSize];
        // The outgoing song keeps its last points, the part that fades out, and the incoming song
        // keeps its first.
        int start = isOutFade ? fullPoints.length - pointsSize : 0;
        System.arraycopy(fullPoints, start, points, 0, pointsSize);
        return points;
    }

    private static int toUnsignedInt(byte x) {
        // Java bytes are signed; masking maps, for example, (byte) -1 to 255, so heights run from
        // 0 to 255.
        return ((int) x) & 0xff;
    }

    private Function3<Float, Integer, Integer, Float> outFader = new Function3<Float, Integer, Integer, Float>() {
        @Override
        public Float apply(Float v, Integer index, Integer total) throws Exception {
            // The scale is 1 at triggerValue and falls linearly to fadeOutEndVolume at the last
            // index. Example: total 600, fadeOutMax 1, fadeOutEnd 0.5 and end volume 0.2 give
            // trigger 300, and index 450 gets fade 0.5 and scale 0.6.
            float triggerValue = total * (fadeOutMax - mixpoint.fadeOutEnd());
            float fade = 1 - (index - triggerValue) / (total - triggerValue);
            float scale = fade * (1 - mixpoint.fadeOutEndVolume()) + mixpoint.fadeOutEndVolume();
            return v * scale;
        }
    };

    private Function3<Float, Integer, Integer, Float> inFader = new Function3<Float, Integer, Integer, Float>() {
        @Override
        public Float apply(Float v, Integer index, Integer total) throws Exception {
            // The scale rises linearly from fadeInStartVolume at index 0 to 1 at triggerValue.
            // Example: total 600 and fadeInStart 0.25 give trigger 450; with start volume 0, index
            // 225 gets scale 0.5.
            float triggerValue = total * (1 - mixpoint.fadeInStart());
            float scale =
                    (index / triggerValue) * (1 - mixpoint.fadeInStartVolume()) + mixpoint.fadeInStartVolume();
            return v * scale;
        }
    };
}
