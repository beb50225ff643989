/*
 * Part of the FunTabLayout stand-in (see FunTabLayout): makes and marks the tabs. Each tab has the
 * pager page's title and an icon from the IconSource; the selected tab is drawn in the colour
 * given to the builder, the others in that colour at half alpha.
 */
package com.tompee.funtablayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.TextView;

public class TabAdapter {

    /** Icon source: getSelectedIcon for the selected tab, getIcon for the others. */
    public interface IconSource {
        int getSelectedIcon(int position);

        int getIcon(int position);
    }

    private final Context context;
    ViewPager pager;
    private int left, top, right, bottom;
    private int textStyle;
    private int color;
    private IconSource icons;
    private int iconSize;

    private TabAdapter(Context context) {
        this.context = context;
    }

    TextView createTab(int position) {
        TextView tab = new TextView(context);
        if (textStyle != 0) {
            tab.setTextAppearance(context, textStyle);
        }
        tab.setText(pager.getAdapter().getPageTitle(position));
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(left, top, right, bottom);
        return tab;
    }

    void mark(TextView tab, int position, boolean selected) {
        tab.setSelected(selected);
        tab.setTextColor(selected ? color : (color & 0x00ffffff) | 0x80000000);
        Drawable icon = context.getResources().getDrawable(selected ? icons.getSelectedIcon(position) : icons.getIcon(position));
        icon.setBounds(0, 0, iconSize, iconSize);
        tab.setCompoundDrawables(null, icon, null, null);
    }

    public static class Builder {
        private final TabAdapter adapter;

        public Builder(Context context) {
            adapter = new TabAdapter(context);
        }

        /** The pager whose pages get tabs. */
        public Builder setViewPager(ViewPager pager) {
            adapter.pager = pager;
            return this;
        }

        /** Padding of each tab. */
        public Builder setTabPadding(int left, int top, int right, int bottom) {
            adapter.left = left;
            adapter.top = top;
            adapter.right = right;
            adapter.bottom = bottom;
            return this;
        }

        /** Text appearance of the titles. */
        public Builder setTabTextAppearance(int styleRes) {
            adapter.textStyle = styleRes;
            return this;
        }

        /** Colour of the selected tab. */
        public Builder setTabTextColor(int color) {
            adapter.color = color;
            return this;
        }

        public Builder setIconSource(IconSource icons) {
            adapter.icons = icons;
            return this;
        }

        /** Icon size in pixels. */
        public Builder setIconSize(int size) {
            adapter.iconSize = size;
            return this;
        }

        public TabAdapter build() {
            return adapter;
        }
    }
}
