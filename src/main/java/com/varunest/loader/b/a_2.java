package com.varunest.loader.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A circle view
 */
public class a_2 extends b_2{

    private int a;
    private int b;
    private Paint c;

    public a_2(Context context) {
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
        // The radius comes from the width only. A 40x60 view draws radius 20 at (20, 30). Integer
        // halving drops the odd pixel.
        canvas.drawCircle(a/2, b/2, a/2, c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached for onDraw. Both stay 0 until the first size change.
        a = w;
        b = h;
    }

    @Override
    public void setPaintColor(int color) {
        c.setColor(color);
        invalidate();
    }

}
