/*
 * Shows a custom Dialog that cannot be cancelled and runs a Runnable on the main looper that
 * checks the condition, checks for the timeout or schedules itself again. setCondition and
 * setListener must be called before the first poll, because the task calls both without a null
 * check. dismiss cancels the pending poll and closes the dialog, and the poll task uses it for
 * both outcomes.
 */
package com.garretra.middletier.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garretra.timestampcamera.trial.R;

/**
 * A message with a spinner and a cancel button. While it shows, the condition is polled every
 * 500 ms: once it holds the dialog closes and the listener hears onLoadingFinished; after
 * TIMEOUT_SECONDS without it the dialog closes and the listener hears onLoadingFailed. Closing the
 * dialog stops the polling.
 */
public class LoadingDialog {
    private static final int POLL_INTERVAL_MS = 500;
    private static final int TIMEOUT_SECONDS = 60;
    private Context context;
    private Dialog dialog;
    private LoadingCondition condition;
    private LoadingListener listener;
    private long startTime;
    /**
     * Bound to the main looper, so polls and listener callbacks run on the UI thread whichever
     * thread called show.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void setCondition(LoadingCondition condition) {
        this.condition = condition;
    }

    public void setListener(LoadingListener listener) {
        this.listener = listener;
    }

    /**
     * The cancel listener is expected to close the dialog with dismiss().
     */
    public void show(String message, View.OnClickListener cancelListener) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_dialog);
        // Back does not close it; only the cancel button's listener or the poll task ends it.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.textViewLoadingMessage)).setText(message);
        ((Button) dialog.findViewById(R.id.buttonLoadingCancel)).setOnClickListener(cancelListener);
        dialog.show();
        // Uptime rather than wall-clock time, so changing the clock does not move the timeout; the
        // first check runs 500 ms after the dialog appears.
        startTime = SystemClock.uptimeMillis();
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    public void dismiss() {
        // Removing the pending poll first means no further check runs after the dialog is closed.
        handler.removeCallbacks(pollTask);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (condition.isLoaded()) {
                // The dialog is already closed when the listener runs.
                dismiss();
                listener.onLoadingFinished();
            } else if (SystemClock.uptimeMillis() - startTime >= TIMEOUT_SECONDS * 1000L) {
                dismiss();
                listener.onLoadingFailed();
            } else {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };
}
