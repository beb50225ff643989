package com.varunest.loader.shapes;

import android.content.Context;
import android.view.View;

/**
 * Custom view that can be colored by setting a paint color.
 */
public abstract class PaintableView extends View{

    public PaintableView(Context context) {
        super(context);
    }

    /**
     * Implementations set this color on their paint and then redraw so it shows.
     */
    public abstract void setPaintColor(int color);
}
