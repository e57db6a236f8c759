package com.garretra.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos made for the gallery tests, and a tap on a screen's button by its word. */
public class PhotoFixtures {

    /** A width x height JPEG of one colour (needs NATIVE graphics). */
    public static File jpeg(File dir, String name, int width, int height, int color) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public static File jpeg(File dir, String name) throws IOException {
        return jpeg(dir, name, 40, 30, Color.RED);
    }

    /** Clicks the shown view whose text is word, as a person taps a button. */
    public static void tap(Activity activity, String word) {
        View view = find(activity.getWindow().getDecorView(), word);
        if (view == null) {
            throw new AssertionError("No button " + word);
        }
        view.performClick();
    }

    private static View find(View view, String word) {
        if (view instanceof TextView && word.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
