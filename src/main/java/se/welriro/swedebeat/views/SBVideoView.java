/*
 * A VideoView subclass whose four constructors and seekTo override all pass straight to VideoView,
 * so it behaves exactly like its parent.
 */
package se.welriro.swedebeat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SBVideoView extends VideoView {
    public SBVideoView(Context context) {
        super(context);
    }

    public SBVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SBVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Delegates unchanged; seeking behaves as in VideoView.
     */
    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
    }
}
