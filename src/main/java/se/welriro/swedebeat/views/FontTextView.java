package se.welriro.swedebeat.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import se.welriro.swedebeat.BuildConfig;

/**
 * A TextView in the app's font: the bold one where the layout asks for bold.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean bold = getTypeface() != null && getTypeface().isBold();
        setTypeface(Typeface.createFromAsset(context.getAssets(), bold ? BuildConfig.fontBold : BuildConfig.fontRegular));
    }
}
