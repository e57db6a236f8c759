/*
 * Inflates message_popup, sets the text, and shows it in a focusable PopupWindow sized to wrap its
 * content, placed at the centre of the Activity's decor view. Every show creates a new popup;
 * earlier ones are not tracked.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garretra.timestampcamera.trial.R;

/**
 * A message over the middle of the screen, without buttons: a tap on it, outside it or Back closes
 * it. The context must be an Activity whose window is showing.
 */
public class MessagePopup {
    private Context context;

    public MessagePopup(Context context) {
        this.context = context;
    }

    public void show(String message) {
        View view = View.inflate(context, R.layout.message_popup, null);
        ((TextView) view.findViewById(R.id.textViewPopupMessage)).setText(message);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        // A tap on the message itself closes the popup as well.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // The cast throws ClassCastException when the context is not an Activity.
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
