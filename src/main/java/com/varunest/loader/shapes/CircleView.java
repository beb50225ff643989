/*
 * Draws a filled anti-aliased circle whose center and radius come from the size stored by
 * onSizeChanged, in the color given to setPaintColor, which also requests a redraw.
 */
package com.varunest.loader.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A circle view
 */
public class CircleView extends PaintableView{

    private int width;
    private int height;
    private Paint paint;

    public CircleView(Context context) {
        super(context);
        init();
    }

    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the width, so a 200x100 view clips the circle at top and bottom;
        // before the first size change every value is 0 and nothing shows.
        canvas.drawCircle(width/2, height/2, width/2, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

}
