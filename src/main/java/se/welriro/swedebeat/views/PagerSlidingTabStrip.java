/*
 * Builds one equal-width TextView tab for each page of the ViewPager's adapter and keeps their
 * colours in step with the pager. setViewPager must be called after the pager has its adapter. Tab
 * clicks move the pager, page changes call updateTabs, and updateTabs compares each tab's child
 * index with the pager's current item.
 */
package se.welriro.swedebeat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import se.welriro.swedebeat.R;

/**
 * A tab per page title of the pager's adapter; a tap selects the page, and the selected tab has
 * its own colours.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Clears tabs from an earlier call, so calling again rebuilds them for the current
        // adapter.
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 splits the strip evenly between the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            // Tab i stands for page i, since tabs are added in page order.
            boolean selected = i == pager.getCurrentItem();
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(selected);
            tab.setBackgroundColor(ContextCompat.getColor(getContext(), selected ? R.color.tab_selected_bg_color : R.color.tab_un_selected_bg_color));
            tab.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.tab_selected_text_color : R.color.tab_un_selected_text_color));
        }
    }
}
