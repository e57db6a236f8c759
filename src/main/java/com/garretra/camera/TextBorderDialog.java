/*
 * Lets the user edit the text border for either the video or the photo camera, picked by the video
 * flag, in a dialog built anew on each show(). show() loads the stored on/off, width and colour
 * into the views. It wires the width slider and the colour row, then opens an AlertDialog. Width
 * lives only in the SeekBar as an offset from MIN_WIDTH, while the colour lives in the color
 * field. Both the picker callback and the OK handler touch that field.
 */
package com.garretra.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.ui.DotView;
import com.garretra.timestampcamera.trial.R;
import com.garretra.videocamera.prefs.VideoPreferences;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Sets the outline drawn around the stamped text: on or off, its width (1 to 20 px) and its
 * colour (through the colour picker). OK stores the three in CameraSettings, or in
 * VideoPreferences for the video camera, and sets the label to "Add text border? Yes/No";
 * Cancel changes nothing.
 */
public class TextBorderDialog {
    /**
     * MIN_WIDTH is the offset between SeekBar progress and pixel width, and MAX_WIDTH caps it, so
     * progress runs 0 to 19.
     */
    private static final int MIN_WIDTH = 1;
    private static final int MAX_WIDTH = 20;
    private Activity activity;
    private TextView label;
    private boolean video;
    /**
     * Reloaded from storage on every show(), then changed only by the picker callback, so a colour
     * picked before Cancel is not kept into the next show().
     */
    private int color;

    public TextBorderDialog(Activity activity, TextView label, boolean video) {
        this.activity = activity;
        this.label = label;
        this.video = video;
    }

    public void show() {
        View view = View.inflate(activity, R.layout.text_border_dialog, null);
        final CheckBox borderCheck = (CheckBox) view.findViewById(R.id.checkBoxTextBorder);
        final TextView widthLabel = (TextView) view.findViewById(R.id.textViewBorderWidth);
        final SeekBar widthSeekBar = (SeekBar) view.findViewById(R.id.seekBarBorderWidth);
        final DotView colorView = (DotView) view.findViewById(R.id.dotViewBorderColor);

        borderCheck.setChecked(video ? VideoPreferences.isUseTextBorder() : CameraSettings.isTextBorder());
        int width = video ? VideoPreferences.getTextBorderWidth() : CameraSettings.getTextBorderWidth();
        color = video ? VideoPreferences.getTextBorderColor() : CameraSettings.getTextBorderColor();
        colorView.setColor(color);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is zero-based, so progress 4 is shown as width 5.
                widthLabel.setText(activity.getString(R.string.text_border_width, progress + MIN_WIDTH));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        widthSeekBar.setMax(MAX_WIDTH - MIN_WIDTH);
        // Clamps before offsetting: a stored 0 gives progress 0 (width 1), and a stored 25 gives
        // progress 19 (width 20).
        widthSeekBar.setProgress(Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width)) - MIN_WIDTH);
        // Sets the label directly rather than relying on the listener to report the initial
        // progress.
        widthLabel.setText(activity.getString(R.string.text_border_width, widthSeekBar.getProgress() + MIN_WIDTH));

        view.findViewById(R.id.layoutBorderColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current field value, so a second pick starts from the
                // first pick rather than the stored colour.
                ColorPickerDialog picker = new ColorPickerDialog(activity, color);
                picker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int newColor) {
                        // Updates only the field and the dot. Storage is written only when OK is
                        // pressed.
                        color = newColor;
                        colorView.setColor(newColor);
                    }
                });
                picker.show();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.text_border_title);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean on = borderCheck.isChecked();
                // Turns progress back into pixels, so progress 19 is stored as 20. Clamped
                // out-of-range stored widths are thus overwritten on OK.
                int newWidth = widthSeekBar.getProgress() + MIN_WIDTH;
                if (video) {
                    VideoPreferences.setUseTextBorder(on);
                    VideoPreferences.setTextBorderWidth(newWidth);
                    VideoPreferences.setTextBorderColor(color);
                } else {
                    CameraSettings.setTextBorder(on);
                    CameraSettings.setTextBorderWidth(newWidth);
                    CameraSettings.setTextBorderColor(color);
                }
                // Builds the label from the new on/off state, whatever the width or colour.
                label.setText(activity.getString(R.string.text_border_use) + "? "
                        + activity.getString(on ? R.string.text_border_yes : R.string.text_border_no));
            }
        });
        // With a null listener the button just closes the dialog, leaving storage and the label as
        // they were.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
