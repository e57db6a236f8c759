package com.garretra.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ortiz.touchview.TouchImageView;

/**
 * ViewPager whose swiping can be turned off. It also lets certain child views decide whether a
 * drag scrolls them.
 */
public class ExtendedViewPager extends ViewPager {
    private boolean pagingEnabled;

    public ExtendedViewPager(Context context) {
        super(context);
        pagingEnabled=true;
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagingEnabled=true;
    }

    /**
     * Override canScroll to check if panning is enable in the current image.
     *
     * @param v      View to be scrolled.
     * @param checkV Whether v can be scrolled.
     * @param dx     Delta scrolled in pixels. Positive numbers mean that the finger/cursor is moving
     *               left on the screen.
     *               Values less than zero mean user wants to reveal content at the left.
     * @param x      X coordinate of the active touch point
     * @param y      Y coordinate of the active touch point
     * @return Return true if child views should be check view scrolls, false otherwise.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // For TouchImageView views, canScrollHorizontally(-dx) replaces the default check. Note
        // the flipped sign.
        if (v instanceof TouchImageView) {
            // need to check if panning is enabled
            TouchImageView zoomView = (TouchImageView) v;
            return zoomView.canScrollHorizontally(-dx);
        }

        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the pager neither consumes touches nor intercepts them, so children still
        // get them.
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * Takes effect from the next touch event.
     */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
