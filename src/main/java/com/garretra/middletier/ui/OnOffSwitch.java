/*
 * A compound view that inflates a layout with an image button and a title, keeps an on/off flag
 * and shows one of two drawables for it. Tapping the button while the view is enabled flips the
 * flag and then tells the listener, if one is set, about the new state.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretra.timestampcamera.trial.R;

public class OnOffSwitch extends LinearLayout{
    private ImageButton toggleButton;
    /**
     * Starts true, but the button shows the layout's own image until setOn is first called.
     */
    private boolean on = true;
    private SwitchListener listener;
    private TextView titleView;
    public OnOffSwitch(Context context)
    {
        super(context);
        setupView(context);
    }

    public OnOffSwitch(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setupView(context);
    }
    private void setupView(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.on_off_switch,null);
        toggleButton = (ImageButton)view.findViewById(R.id.imageButton);
        titleView = (TextView)view.findViewById(R.id.textViewTitle);
        // The title is taken from the view's content description, which with the XML constructor
        // comes from the layout attributes.
        titleView.setText(getContentDescription());
        addView(view);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A disabled switch ignores taps: no change and no callback.
                if (!isEnabled()){
                    return;
                }
                // The state is changed before the listener runs, so isOn() inside the callback
                // already returns the new value.
                setOn(!on);
                if (listener!=null)
                {
                    listener.onSwitchChanged(on);
                }
            }
        });
    }

    public boolean isOn()
    {
        return on;
    }

    public void setOn(boolean on)
    {
        this.on = on;
        if (on){
            toggleButton.setImageResource(R.drawable.switch_on2);
        }
        else{
            toggleButton.setImageResource(R.drawable.switch_off2);
        }
    }

    public SwitchListener getListener() {
        return listener;
    }

    public void setListener(SwitchListener listener) {
        this.listener = listener;
    }

    public void setText(String title){
        titleView.setText(title);
    }
}
