package com.varunest.loader.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class c_2 extends b_2{

    private int a;
    private int b;
    private Paint c;

    public c_2(Context context) {
        super(context);
        a();
    }

    private void a(){
        c = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.setStrokeCap(Paint.Cap.ROUND);
        c.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws an isosceles triangle that fills the view, with the apex at top center and the
        // base along the bottom edge. For a 40x30 view the points are (20,0), (40,30) and (0,30).
        Path path = new Path();
        path.moveTo(a/2, 0); // Top
        path.lineTo(a, b); // Bottom right
        path.lineTo(0, b); // Bottom left
        path.lineTo(a/2, 0); // Back to Top
        canvas.drawPath(path, c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached for onDraw. Before the first size change both are 0 and the path collapses to one
        // point.
        a = w;
        b = h;
    }

    @Override
    public void setPaintColor(int color) {
        c.setColor(color);
        invalidate();
    }

}
