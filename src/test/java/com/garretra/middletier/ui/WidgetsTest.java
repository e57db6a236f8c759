/*
 * Drives four custom widgets in a Robolectric activity and records their callbacks in one shared
 * events list, so each test can assert both the order and the number of notifications. The switch
 * and the seek bar are clicked directly. The loading dialog's polling is advanced with the main
 * looper's simulated clock. The info dialog is shown, dismissed and shown again to see whether a
 * new dialog is built.
 */
package com.garretra.middletier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void switchFlipsOnTapAndNotifiesButNotWhenDisabled() {
        OnOffSwitch onOffSwitch = new OnOffSwitch(activity);
        onOffSwitch.setListener(on -> events.add("switched " + on));
        ImageButton button = onOffSwitch.findViewById(R.id.imageButton);

        // The switch starts on, so the first tap turns it off.
        button.performClick();
        assertFalse(onOffSwitch.isOn());
        assertEquals(R.drawable.switch_off2, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(onOffSwitch.isOn());
        assertEquals(R.drawable.switch_on2, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A tap while disabled leaves the switch on and adds no event.
        onOffSwitch.setEnabled(false);
        button.performClick();
        assertTrue(onOffSwitch.isOn());
        assertEquals(List.of("switched false", "switched true"), events);
    }

    @Test
    public void seekBarButtonsStepByOneWithinTheRangeAndNotify() {
        AdvancedSeekBar bar = new AdvancedSeekBar(activity, null);
        bar.setMax(2);
        bar.setProgress(1);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                events.add("progress " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.setSeekBarButtonListener((seekBar, direction) -> {
            assertSame(bar.getSeekBar(), seekBar);
            events.add("button " + direction + " at " + seekBar.getProgress());
        });

        // Starting from 1 with a maximum of 2, the first plus raises progress to 2 and reports it
        // before the button callback. The second plus is at the limit, so only the button callback
        // fires. Minus then steps back to 1.
        bar.findViewById(R.id.buttonSeekBarPlus).performClick();
        bar.findViewById(R.id.buttonSeekBarPlus).performClick();
        bar.findViewById(R.id.buttonSeekBarMinus).performClick();
        assertEquals(List.of("progress 2", "button 1 at 2", "button 1 at 2",
                "progress 1", "button -1 at 1"), events);
    }

    private LoadingDialog showLoading(final boolean[] loaded) {
        LoadingDialog dialog = new LoadingDialog(activity);
        // The condition reads the array slot, so the test can flip it after the dialog is shown.
        dialog.setCondition(() -> loaded[0]);
        dialog.setListener(new LoadingListener() {
            @Override
            public void onLoadingFinished() {
                events.add("finished");
            }

            @Override
            public void onLoadingFailed() {
                events.add("failed");
            }
        });
        // The click handler only records the cancel; the test shows that pressing it does not
        // close the dialog.
        dialog.show("Loading", v -> events.add("cancel"));
        return dialog;
    }

    @Test
    public void loadingDialogFinishesOnceTheConditionHolds() {
        boolean[] loaded = {false};
        showLoading(loaded);
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.buttonLoadingCancel).performClick();
        // Five seconds of simulated time with the condition false still leave the dialog open,
        // even after the cancel press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shown.isShowing());

        loaded[0] = true;
        // Once the condition holds, one more second is enough for the poll to see it, close the
        // dialog and report finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown.isShowing());
        assertEquals(List.of("cancel", "finished"), events);
    }

    @Test
    public void loadingDialogFailsAfterTheTimeout() {
        showLoading(new boolean[]{false});
        Dialog shown = ShadowDialog.getLatestDialog();
        // Nothing is reported at 59 seconds, but failed is reported by 61, so the timeout falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown.isShowing());
        assertEquals(List.of("failed"), events);
    }

    private AlertDialog showInfo() {
        InfoDialog info = new InfoDialog("SomeNotice", activity, false);
        info.setTitle("Notice");
        info.setMessage("Read me");
        info.show();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void infoDialogStaysAwayOnlyOnceDismissedForGood() {
        AlertDialog first = showInfo();
        // Pressing OK with the checkbox clear lets the next show build a fresh dialog.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = showInfo();
        assertNotSame(first, second);

        ((CheckBox) second.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With "don't show again" checked, show builds nothing, so the latest alert dialog is
        // still the second one.
        assertSame(second, showInfo());
    }
}
