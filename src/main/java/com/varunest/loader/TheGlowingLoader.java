package com.varunest.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.varunest.loader.shapes.CircleView;
import com.varunest.loader.shapes.PaintableView;
import com.varunest.loader.shapes.TriangleView;

/**
 * Loader of the list rows: a circle with a triangle inside it, drawn by the pieces in
 * {@link com.varunest.loader.shapes}. It shows them while it is visible.
 */
public class TheGlowingLoader extends FrameLayout {

    public TheGlowingLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        PaintableView circle = new CircleView(context);
        circle.setPaintColor(0xff2e7d32);
        addView(circle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        PaintableView triangle = new TriangleView(context);
        triangle.setPaintColor(0xfffff59d);
        LayoutParams inside = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int inset = (int) (8 * getResources().getDisplayMetrics().density);
        inside.setMargins(inset, inset, inset, inset);
        addView(triangle, inside);
    }
}
