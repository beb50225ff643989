package com.varunest.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.varunest.loader.b.a_2;
import com.varunest.loader.b.b_2;
import com.varunest.loader.b.c_2;

/**
 * Loader of the list rows: a circle with a triangle inside it, drawn by the pieces in
 * {@link com.varunest.loader.b}. It shows them while it is visible.
 */
public class TheGlowingLoader extends FrameLayout {

    public TheGlowingLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        b_2 circle = new a_2(context);
        circle.setPaintColor(0xff2e7d32);
        addView(circle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        b_2 triangle = new c_2(context);
        triangle.setPaintColor(0xfffff59d);
        LayoutParams inside = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int inset = (int) (8 * getResources().getDisplayMetrics().density);
        inside.setMargins(inset, inset, inset, inset);
        addView(triangle, inside);
    }
}
