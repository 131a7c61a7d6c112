/*
 * A text view that loads an Exo font from the app's assets, picked by the android:textStyle
 * attribute. While receiveFocus is true, it reports itself as focused and ignores focus loss,
 * which keeps TextView marquee scrolling running.
 */
package se.welriro.swedebeat.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {
    private boolean receiveFocus = true;

    public MarqueeTextView(Context context) {
        super(context);
        init(null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        // Built without attributes, the view keeps its default typeface.
        if (attrs == null) return;
        // The raw attribute string is compared, so a combined value like "bold|italic" matches
        // neither branch and gets the regular font.
        String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        // Generate a typeface from an asset, that supports italic, bold
        Typeface mTf;
        if (style != null && style.equals("italic")) {
            mTf = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Exo-Italic.ttf");
        } else if (style != null && style.equals("bold")) {
            mTf = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Exo-Bold.ttf");
        } else {
            // normal
            mTf = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/Exo-Regular.ttf");
        }
        setTypeface(mTf);

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // While receiveFocus is true, losing focus never reaches the superclass, so the view keeps
        // behaving as focused; gaining focus always passes through.
        if (focused || !receiveFocus)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused || !receiveFocus)
            super.onWindowFocusChanged(focused);
    }

    @Override
    public boolean isFocused() {
        return receiveFocus || super.isFocused();
    }

    /**
     * Setting false lets focus loss through and makes isFocused report the real focus state.
     */
    public void setReceiveFocus(boolean receiveFocus)
    {
        this.receiveFocus = receiveFocus;
    }
}
