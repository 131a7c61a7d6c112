/*
 * An EditText made in code that loads its typeface from the asset path in BuildConfig.fontRegular
 * each time one is constructed.
 */
package se.welriro.swedebeat.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;

import se.welriro.swedebeat.BuildConfig;

/**
 * An EditText in the app's regular font.
 */
public class FontEditTextView extends EditText {

    public FontEditTextView(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), BuildConfig.fontRegular));
    }
}
