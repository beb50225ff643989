/*
 * Fills an anti-aliased triangle spanning the whole view, with its apex at the top center and its
 * base along the bottom edge, using the size stored by onSizeChanged and the color set by
 * setPaintColor, which also triggers a redraw.
 */
package com.varunest.loader.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class TriangleView extends PaintableView{

    private int width;
    private int height;
    private Paint paint;

    public TriangleView(Context context) {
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
        // The path is rebuilt on each draw from the current size; a 100x80 view gives the points
        // (50,0), (100,80) and (0,80).
        Path path = new Path();
        path.moveTo(width/2, 0); // Top
        path.lineTo(width, height); // Bottom right
        path.lineTo(0, height); // Bottom left
        path.lineTo(width/2, 0); // Back to Top
        canvas.drawPath(path, paint);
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
