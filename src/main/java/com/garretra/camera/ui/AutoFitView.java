/*
 * An overlay view sized to an optional aspect ratio that paints camera guides on each draw: a
 * 4-by-4 grid, a zoom indicator of two fixed boxes with a moving box between them, a thick border,
 * and corner brackets for a focus area colored by focus state. Each setter stores its flag or
 * value and, except for the zoom limits, invalidates so onDraw repaints with it. Every element
 * shares one stroke Paint, and onDraw resets its width and color before each element, so settings
 * from one element do not carry into the next.
 */
package com.garretra.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AutoFitView extends View {
    /**
     * Focus state codes compared in onDraw: 0 draws white brackets, 2 green, and any other value,
     * including 1, red.
     */
    public static int STATE_FAILED=1;
    public static int STATE_FOCUSING=0;
    public static int STATE_FOCUSED=2;
    /**
     * These geometry fields are overwritten during onDraw; viewWidth and viewHeight come from the
     * canvas on every frame.
     */
    float viewWidth;
    float viewHeight;
    float zoomBoxLeft;
    float zoomBoxTop;
    float innerBoxLeft;
    float innerBoxTop;
    float outerWidth;
    float outerHeight;
    float innerWidth;
    float innerHeight;
    float zoomRatio;
    float zoomLeft;
    float zoomTop;
    private int aspectWidth = 0;
    private int aspectHeight = 0;
    private boolean drawGrid = false;
    private boolean drawZoom = false;
    private boolean drawBorder = false;
    /**
     * The zoom limits set the range that maps zoomLevel onto the indicator, which draws only while
     * maxZoom exceeds minZoom; that condition also keeps the ratio's divisor nonzero.
     */
    private float maxZoom = 4f;
    private float minZoom = 1f;
    private float zoomLevel;
    private int focusState=STATE_FOCUSING; // 0 - focusing, 1 - failed, 2 - success
    private Rect focusRect;
    private Paint paint = new Paint();

    public AutoFitView(Context context) {
        this(context, null);
    }

    public AutoFitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.WHITE);
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Keeps the offered width when it is narrower than the ratio demands and derives the
            // height from it; otherwise keeps the height and derives the width.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        // Three evenly spaced lines in each direction split the view into a 4-by-4 grid.
        if (drawGrid) {
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            canvas.drawLine(0, viewHeight / 4, viewWidth, viewHeight / 4, paint);
            canvas.drawLine(0, 2 * viewHeight / 4, viewWidth, 2 * viewHeight / 4, paint);
            canvas.drawLine(0, 3 * viewHeight / 4, viewWidth, 3 * viewHeight / 4, paint);
            canvas.drawLine(viewWidth / 4, 0, viewWidth / 4, viewHeight, paint);
            canvas.drawLine(2 * viewWidth / 4, 0, 2 * viewWidth / 4, viewHeight, paint);
            canvas.drawLine(3 * viewWidth / 4, 0, 3 * viewWidth / 4, viewHeight, paint);
        }

        if (drawZoom && maxZoom > minZoom) {
            zoomBoxLeft = viewWidth / 4;
            zoomBoxTop = viewHeight / 4;
            innerBoxLeft = 3 * viewWidth / 8;
            innerBoxTop = 3 * viewHeight / 8;
            outerWidth = viewWidth / 2;
            outerHeight = viewHeight / 2;
            innerWidth = viewWidth / 4;
            innerHeight = viewHeight / 4;

            // zoomRatio is 1 at minZoom and 0 at maxZoom. With limits 1 and 4 and zoom 2.5 it is
            // 0.5; on an 800-wide view the blue box then starts at (300+200)/2 = 250 and spans
            // (200+400)/2 = 300, halfway between the inner and outer guides.
            zoomRatio = (maxZoom - zoomLevel) / (maxZoom - minZoom);
            // A zoom outside the limits pushes the ratio past 0..1 and places the moving box
            // beyond the guides.
            zoomLeft = innerBoxLeft * zoomRatio + zoomBoxLeft * (1 - zoomRatio);
            zoomTop = innerBoxTop * zoomRatio + zoomBoxTop * (1 - zoomRatio);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            // The outer guide spans the central half of each dimension and the inner guide the
            // central quarter, both centered.
            canvas.drawRect(zoomBoxLeft, zoomBoxTop, zoomBoxLeft + outerWidth, zoomBoxTop + outerHeight, paint);
            canvas.drawRect(innerBoxLeft, innerBoxTop, innerBoxLeft + innerWidth, innerBoxTop + innerHeight, paint);

            paint.setColor(0xff17bef7);
            canvas.drawRect(zoomLeft, zoomTop,
                    zoomLeft + innerWidth * zoomRatio + outerWidth * (1 - zoomRatio),
                    zoomTop + innerHeight * zoomRatio + outerHeight * (1 - zoomRatio),
                    paint);
        }

        if (drawBorder) {
            // The stroke is centered on the view edge, so only half of its 24 pixels falls inside
            // the canvas.
            paint.setStrokeWidth(24);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        }

        // Draws only corner brackets: at each corner, two lines reach inward a quarter of the
        // rectangle's width and height.
        if (focusRect!=null){
            paint.setStrokeWidth(4);
            if(focusState==STATE_FOCUSING){
                paint.setColor(Color.WHITE);
            }else if(focusState==STATE_FOCUSED){
                paint.setColor(Color.GREEN);
            }else{ // focus failed
                paint.setColor(Color.RED);
            }

            // left top upper left
            canvas.drawLine(focusRect.left,focusRect.top,focusRect.left+focusRect.width()/4f,focusRect.top,paint);
            // left top lower left
            canvas.drawLine(focusRect.left,focusRect.top,focusRect.left,focusRect.top+focusRect.height()/4f,paint);

            // left bottom upper left
            canvas.drawLine(focusRect.left,focusRect.bottom,focusRect.left+focusRect.width()/4f,focusRect.bottom,paint);
            // left bottom lower left
            canvas.drawLine(focusRect.left,focusRect.bottom,focusRect.left,focusRect.bottom-focusRect.height()/4f,paint);


            // right top upper right
            canvas.drawLine(focusRect.right,focusRect.top,focusRect.right-focusRect.width()/4f,focusRect.top,paint);
            // right top lower right
            canvas.drawLine(focusRect.right,focusRect.top,focusRect.right,focusRect.top+focusRect.height()/4f,paint);

            // right bottom upper right
            canvas.drawLine(focusRect.right,focusRect.bottom,focusRect.right-focusRect.width()/4f,focusRect.bottom,paint);
            // right bottom lower right
            canvas.drawLine(focusRect.right,focusRect.bottom,focusRect.right,focusRect.bottom-focusRect.height()/4f,paint);
        }
    }

    public boolean isDrawGrid() {
        return drawGrid;
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
        invalidate();
    }

    public void setDrawZoom(boolean drawZoom) {
        this.drawZoom = drawZoom;
        invalidate();
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Neither zoom limit setter invalidates, so a new limit appears at the next redraw, for
     * example after setZoom.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getZoom() {
        return zoomLevel;
    }

    public void setZoom(float zoom) {
        this.zoomLevel = zoom;
        invalidate();
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        invalidate();
    }

    public Rect getFocusRect() {
        return focusRect;
    }

    /**
     * The rectangle is stored by reference and drawn in this view's coordinates; null removes the
     * brackets.
     */
    public void setFocusRect(Rect focusRect) {
        this.focusRect = focusRect;
        invalidate();
    }

    /**
     * Accepts any int; see the state constants for the resulting colors.
     */
    public void setFocusState(int focusState) {
        this.focusState = focusState;
        invalidate();
    }
}
