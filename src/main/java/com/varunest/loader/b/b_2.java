package com.varunest.loader.b;

import android.content.Context;
import android.view.View;

/**
 * Custom view that can be colored by setting a paint color.
 */
public abstract class b_2 extends View{

    public b_2(Context context) {
        super(context);
    }

    /**
     * Implementations set this color on their paint and then redraw so it shows.
     */
    public abstract void setPaintColor(int color);
}
