/*
 * An ImageButton drawn rotated by degree around its centre. startRotation animates the angle from
 * one value to another in fixed 30 ms steps posted on a Handler, redrawing each step.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RotateImageButton2 extends ImageButton{
    private float degree;
    private int stepDelayMs = 30;
    private float degreeStep;
    private int stepCount;
    private int currentStep;

    public RotateImageButton2(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas){
        canvas.save();
        // Rotating the canvas around half the width and height turns the image about the button's
        // centre.
        canvas.rotate(degree, getWidth()/2,getHeight()/2);
        super.onDraw(canvas);
        canvas.restore();
    }

    public float getDegree(){
        return degree;
    }

    public void setDegree(float degree){
        this.degree = degree;
        invalidate();
    }

    /**
     * A 270-degree difference becomes 90 degrees the other way: from 0 to 270 sets to -90, so the
     * button turns back a quarter instead of three quarters.
     */
    public void startRotation(int from, int to, int duration){
        // Turn the short way round instead of 270 degrees
        int diff = to - from;
        if (diff == 270){
            to = from - 90;
        }
        else if (diff == -270){
            to = from + 90;
        }
        // For example, a 300 ms duration gives 10 steps, and turning 90 degrees moves 9 degrees
        // per step.
        stepCount = duration/stepDelayMs;
        degreeStep = ((to-from)*1.0f)/stepCount;
        degree = from;
        currentStep = 0;
        handler.postDelayed(rotateTask,stepDelayMs);
    }

    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the view.
     */
    Handler handler = new Handler();
    Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Stops after stepCount steps, when degree has reached the target.
            if (currentStep == stepCount) {
                handler.removeCallbacks(rotateTask);
                return;
            }
            // invalidate only schedules a redraw, which runs after this method returns and so
            // draws the updated degree; that is why the final step's frame shows the end angle
            // even though the next run returns without invalidating.
            invalidate();
            degree = degree + degreeStep;
            currentStep++;
            handler.postDelayed(this,stepDelayMs);
        }
    };
}
