/*
 * A plain holder that pairs a news header and preamble text with a cover drawable.
 */
package se.welriro.swedebeat.models;

import android.graphics.drawable.Drawable;

public class NewsItem {

    public String mHeader;
    public String mPreamble;
    public Drawable mCover;

    public NewsItem(String header, String preamble, Drawable cover) {
        this.mHeader = header;
        this.mPreamble = preamble;
        this.mCover = cover;
    }
}
