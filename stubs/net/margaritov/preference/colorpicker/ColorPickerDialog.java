/*
 * Stand-in for the colour picker dialog of net.margaritov.preference.colorpicker, which no registry
 * here serves. Written for this project from its callers (the settings screens): sliders for red,
 * green and blue (and alpha when shown) with a swatch of the colour, and an OK button that hands
 * the colour to the listener.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final String[] CHANNEL_NAMES = {"A", "R", "G", "B"};
    private static final int ALPHA = 0;

    private final SeekBar[] sliders = new SeekBar[4];
    private final LinearLayout[] rows = new LinearLayout[4];
    private final View swatch;
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));

        int[] values = {Color.alpha(initialColor), Color.red(initialColor),
                Color.green(initialColor), Color.blue(initialColor)};
        // Each channel gets its own slider from 0 to 255 in this stub, unlike the library's
        // dialog, which picks hue on a strip and saturation and value on a square.
        for (int i = 0; i < 4; i++) {
            rows[i] = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(CHANNEL_NAMES[i]);
            label.setMinWidth(2 * padding);
            rows[i].addView(label);
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            sliders[i].setProgress(values[i]);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            rows[i].addView(sliders[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(rows[i]);
        }

        // An OK button takes the place of the library's new-colour panel, which the user taps to
        // hand the colour on and close the dialog; this stub also shows no panel with the old
        // colour beside the new one.
        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(getColor());
                }
                dismiss();
            }
        });
        layout.addView(okButton);
        setContentView(layout);
        setAlphaSliderVisible(false);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Without the alpha slider the colour picked is opaque.
     */
    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        rows[ALPHA].setVisibility(visible ? View.VISIBLE : View.GONE);
        swatch.setBackgroundColor(getColor());
    }

    private int getColor() {
        int alpha = alphaSliderVisible ? sliders[ALPHA].getProgress() : 255;
        return Color.argb(alpha, sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
    }
}
