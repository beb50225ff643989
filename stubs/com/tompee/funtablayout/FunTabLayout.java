/*
 * Stand-in for the FunTabLayout library (not served by the registry): a row of tabs over a
 * ViewPager, one per page, built by a TabAdapter. A tap on a tab switches the pager to its page,
 * and the tab of the current page is marked.
 */
package com.tompee.funtablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FunTabLayout extends LinearLayout {

    public FunTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** That many tabs share the width. */
    public void setTabVisibleCount(int count) {
        setWeightSum(count);
    }

    public void setUpWithAdapter(final TabAdapter adapter) {
        removeAllViews();
        final ViewPager pager = adapter.pager;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = adapter.createTab(position);
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(adapter, position);
            }
        });
        select(adapter, pager.getCurrentItem());
    }

    private void select(TabAdapter adapter, int position) {
        for (int i = 0; i < getChildCount(); i++) {
            adapter.mark((TextView) getChildAt(i), i, i == position);
        }
    }
}
