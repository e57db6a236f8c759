/*
 * A custom View that paints two circles of the same radius at its centre: one filled in the chosen
 * colour (white until setColor) and a grey 2-pixel outline over it. setColor invalidates the view,
 * so the next draw uses the new colour.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round swatch of one colour, with a thin grey ring so that light colours show too.
 */
public class DotView extends View {
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        ringPaint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 2-pixel inset keeps the ring's stroke, which is centred on the radius, inside the
        // view; a 40 x 30 view gives radius 15 - 2 = 13.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
    }
}
