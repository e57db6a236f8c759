/*
 * A compound view that inflates a layout holding a SeekBar and two buttons, and routes each button
 * click through step, which moves the bar and then notifies the SeekBarButtonListener. Callers set
 * up the inner bar through setMax, setProgress and setOnSeekBarChangeListener, or reach it
 * directly with getSeekBar.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garretra.timestampcamera.trial.R;

/**
 * A SeekBar between a minus and a plus button. Each button steps the bar by one (the bar keeps
 * it within 0..max), which reaches the bar's change listener as usual, then the button listener
 * hears the bar and the direction (-1 or 1).
 */
public class AdvancedSeekBar extends LinearLayout {
    private SeekBar seekBar;
    private Button minusButton;
    private Button plusButton;
    private SeekBarButtonListener seekBarButtonListener;

    public AdvancedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's children to this LinearLayout, so
        // the findViewById calls below find them; if an id is missing, the setOnClickListener
        // calls fail on null.
        View view = View.inflate(context, R.layout.advanced_seekbar, this);
        seekBar = (SeekBar) view.findViewById(R.id.seekBarAdvanced);
        minusButton = (Button) view.findViewById(R.id.buttonSeekBarMinus);
        plusButton = (Button) view.findViewById(R.id.buttonSeekBarPlus);
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
    }

    private void step(int direction) {
        // setProgress clamps to 0..max, so at an end the bar does not move, yet the listener is
        // still told the direction: at progress 0, minus leaves 0 and the listener hears -1. The
        // change listener sees this step with fromUser false, because it comes from setProgress.
        seekBar.setProgress(seekBar.getProgress() + direction);
        if (seekBarButtonListener != null) {
            seekBarButtonListener.onSeekBarButtonClicked(seekBar, direction);
        }
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setSeekBarButtonListener(SeekBarButtonListener listener) {
        this.seekBarButtonListener = listener;
    }

    /**
     * The bar and both buttons follow, so a disabled AdvancedSeekBar takes no input.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
    }
}
