/*
 * Receives the inner SeekBar itself, whose progress already includes the step when this is called.
 */
package com.garretra.middletier.ui;

import android.widget.SeekBar;

/**
 * Told by AdvancedSeekBar after one of its buttons has stepped the bar: direction is -1 for minus
 * and 1 for plus.
 */
public interface SeekBarButtonListener {
    public void onSeekBarButtonClicked(SeekBar seekBar, int direction);
}
