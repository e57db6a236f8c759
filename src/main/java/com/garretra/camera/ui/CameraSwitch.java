/*
 * A horizontal photo/video mode switch built from an inflated layout of three text labels. setMode
 * stores the mode, sets the labels for video, and attaches a click handler to one side label that
 * slides the whole switch by a fixed distance. The switch is its own animation listener, so when
 * the slide ends it reports the stored mode to the CameraSwitchListener. setMode relies on the
 * label fields filled during construction, and a listener must be set before any slide finishes.
 */
package com.garretra.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.timestampcamera.trial.R;

public class CameraSwitch extends LinearLayout implements Animation.AnimationListener {
    public static int MODE_PHOTO = 0;
    public static int MODE_VIDEO = 1;
    private CameraSwitchListener listener;
    private int mode;
    private TextView rightText, centerText, leftText;
    /**
     * Distance each slide moves the switch, obtained once in initViews.
     */
    private float slideDistance;
    private int animationDuration = 300;
    private CameraSwitch owner;

    public CameraSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CameraSwitch(Context context) {
        super(context);
        initViews(context);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;

        // Photo mode: tapping the right label slides the switch left by slideDistance over
        // animationDuration milliseconds, and fill-after leaves it in the slid position.
        if (mode == CameraSwitch.MODE_PHOTO) {
            rightText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TranslateAnimation animation = new TranslateAnimation(0, -slideDistance, 0, 0);    // new TranslateAnimation(xFrom,xTo, yFrom,yTo)
                    animation.setDuration(animationDuration);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(animation);
                    animationSet.setAnimationListener(owner);
                    animationSet.setFillAfter(true);    // keep the effects after the end of animation

                    owner.startAnimation(animationSet);
                }
            });
        } else { // video
            // Video mode: the labels read photo, video and blank, and tapping the left label
            // slides the switch right.
            leftText.setText(R.string.photo);
            centerText.setText(R.string.video);
            rightText.setText("");
            leftText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TranslateAnimation animation = new TranslateAnimation(0, slideDistance, 0, 0);
                    animation.setDuration(animationDuration);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(animation);
                    animationSet.setAnimationListener(owner);
                    animationSet.setFillAfter(true);    // keep the effects after the end of animation

                    owner.startAnimation(animationSet);
                }
            });
        }
    }

    public void setCameraSwitchListener(CameraSwitchListener l) {
        this.listener = l;
    }

    private void initViews(Context context) {
        // Keeps a reference to this switch for the anonymous click handlers, which use it as both
        // the animation target and the animation listener.
        this.owner = this;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added as this layout's child view.
        View v = inflater.inflate(R.layout.camera_switch, null);
        rightText = v.findViewById(R.id.textViewRight);
        centerText = v.findViewById(R.id.textViewCenter);
        leftText = v.findViewById(R.id.textViewLeft);

        slideDistance = BitmapUtils.dpToPx(60,context);
        addView(v);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Reports the mode last passed to setMode; it calls the listener directly, so one must be
        // registered first.
        listener.onModeSelected(mode);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
