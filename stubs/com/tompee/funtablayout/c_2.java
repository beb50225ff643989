/*
 * Part of the FunTabLayout stand-in (see FunTabLayout): makes and marks the tabs. Each tab has the
 * pager page's title and an icon from the b_2 source; the selected tab is drawn in the colour
 * given to the builder, the others in that colour at half alpha.
 */
package com.tompee.funtablayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.TextView;

public class c_2 {

    /** Icon source: a(position) for the selected tab, b(position) for the others. */
    public interface b_2 {
        int a(int position);

        int b(int position);
    }

    private final Context context;
    ViewPager pager;
    private int left, top, right, bottom;
    private int textStyle;
    private int color;
    private b_2 icons;
    private int iconSize;

    private c_2(Context context) {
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
        Drawable icon = context.getResources().getDrawable(selected ? icons.a(position) : icons.b(position));
        icon.setBounds(0, 0, iconSize, iconSize);
        tab.setCompoundDrawables(null, icon, null, null);
    }

    public static class a_2 {
        private final c_2 adapter;

        public a_2(Context context) {
            adapter = new c_2(context);
        }

        /** The pager whose pages get tabs. */
        public a_2 a_8(ViewPager pager) {
            adapter.pager = pager;
            return this;
        }

        /** Padding of each tab. */
        public a_2 a_7(int left, int top, int right, int bottom) {
            adapter.left = left;
            adapter.top = top;
            adapter.right = right;
            adapter.bottom = bottom;
            return this;
        }

        /** Text appearance of the titles. */
        public a_2 b_5(int styleRes) {
            adapter.textStyle = styleRes;
            return this;
        }

        /** Colour of the selected tab. */
        public a_2 a_6(int color) {
            adapter.color = color;
            return this;
        }

        public a_2 a(b_2 icons) {
            adapter.icons = icons;
            return this;
        }

        /** Icon size in pixels. */
        public a_2 c(int size) {
            adapter.iconSize = size;
            return this;
        }

        public c_2 c() {
            return adapter;
        }
    }
}
