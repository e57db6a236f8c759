/*
 * A SurfaceView that draws camera guides on its own canvas: a 3-by-3 grid, a zoom indicator, a
 * thick border and focus corner brackets colored by focus state. Setters store a value and
 * invalidate so onDraw repaints; the zoom limits take effect only on a later redraw. The focus
 * rectangle and its state are set together in one call, and onMeasure fits the view to an optional
 * aspect ratio.
 */
package com.garretra.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class DrawView extends SurfaceView {
    /**
     * Focus state codes: 0 draws white, 2 green, and any other value red.
     */
    public static int STATE_FAILED=1;
    public static int STATE_FOCUSING=0;
    public static int STATE_FOCUSED=2;
    /**
     * Scratch geometry written during onDraw; viewWidth and viewHeight are read from the canvas on
     * each frame.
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
     * The zoom indicator appears only while maxZoom exceeds minZoom, which also keeps the ratio's
     * divisor above zero.
     */
    private float maxZoom = 4f;
    private float minZoom = 1f;
    private float zoomLevel;
    private int focusState=STATE_FOCUSING; // 0 - focusing, 1 - failed, 2 - success
    private Rect focusRect;
    private Paint paint = new Paint();

    public DrawView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.WHITE);
        // SurfaceView skips onDraw by default; clearing this flag makes the framework call it.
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
            // Example: offered 1200 by 800 with ratio 16:9 gives 800*16/9 = 1422; 1200 is
            // narrower, so the view measures 1200 by 1200*9/16 = 675. If either ratio term is
            // zero, the view keeps the offered size.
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
        if (drawGrid) {
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // Two lines in each direction, at the thirds, divide the view into a 3-by-3 grid.
            canvas.drawLine(0, viewHeight / 3, viewWidth, viewHeight / 3, paint);
            canvas.drawLine(0, 2 * viewHeight / 3, viewWidth, 2 * viewHeight / 3, paint);
            canvas.drawLine(viewWidth / 3, 0, viewWidth / 3, viewHeight, paint);
            canvas.drawLine(2 * viewWidth / 3, 0, 2 * viewWidth / 3, viewHeight, paint);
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

            // The ratio runs from 1 at minZoom to 0 at maxZoom. With limits 1 and 4, a zoom of 4
            // gives 0, so the blue box matches the outer guide; a zoom of 1 makes it match the
            // inner guide.
            zoomRatio = (maxZoom - zoomLevel) / (maxZoom - minZoom);
            zoomLeft = innerBoxLeft * zoomRatio + zoomBoxLeft * (1 - zoomRatio);
            zoomTop = innerBoxTop * zoomRatio + zoomBoxTop * (1 - zoomRatio);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            // The outer guide covers the central half of each dimension and the inner guide the
            // central quarter.
            canvas.drawRect(zoomBoxLeft, zoomBoxTop, zoomBoxLeft + outerWidth, zoomBoxTop + outerHeight, paint);
            canvas.drawRect(innerBoxLeft, innerBoxTop, innerBoxLeft + innerWidth, innerBoxTop + innerHeight, paint);

            paint.setColor(0xff17bef7);
            canvas.drawRect(zoomLeft, zoomTop,
                    zoomLeft + innerWidth * zoomRatio + outerWidth * (1 - zoomRatio),
                    zoomTop + innerHeight * zoomRatio + outerHeight * (1 - zoomRatio),
                    paint);
        }

        if (drawBorder) {
            // Half of the 24-pixel stroke lies outside the canvas because strokes are centered on
            // the edge.
            paint.setStrokeWidth(24);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
        }

        // Each corner gets two lines running inward a quarter of the rectangle's width and height;
        // nothing is drawn while no rectangle is set.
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
     * No invalidate here; the new limit shows on the next draw.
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

    /**
     * Zoom values outside the limits give a ratio outside 0..1 and place the blue box beyond the
     * guides.
     */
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
     * Sets state and rectangle before a single invalidate, so both reach the same repaint; a null
     * rectangle hides the brackets.
     */
    public void setFocusRect(Rect rect,int state){
        this.focusState = state;
        this.focusRect = rect;
        invalidate();
    }
}
