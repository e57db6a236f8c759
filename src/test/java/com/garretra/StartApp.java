/*
 * Runs one app activity under Robolectric as a single JUnit test, for starting and inspecting
 * screens off device. start picks the activity class, builds the intent with its extras, registers
 * a camera with the shadow camera service, and drives the activity through setup before reading
 * its views. Texts are found by a depth-first walk in printTexts. The GraphicsMode NATIVE
 * annotation makes drawing produce real pixels for the PNG.
 */
package com.garretra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: Robolectric plays Android's part as host. Starts the activity named by
 * -Dstart.activity (default: the manifest's launcher) with the string extras of -Dstart.extras
 * ("key=value;key=value"), brings it to resumed, prints the texts on screen and in an open dialog,
 * and writes a PNG of the screen to -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            android.content.Context context = RuntimeEnvironment.getApplication();
            // setPackage limits the query to this app's own launcher entries.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (found.isEmpty()) {
                throw new IllegalStateException("No launcher activity in the manifest: name one with -Dstart.activity");
            }
            // When several activities match, the first one returned is used.
            ActivityInfo info = found.get(0).activityInfo;
            name = info.name;
            intent.setClassName(info.packageName, name);
        } else {
            intent = new Intent();
            // The name must be a fully qualified class name, because Class.forName below loads it
            // as is.
            intent.setClassName(RuntimeEnvironment.getApplication().getPackageName(), name);
        }
        // Each entry is split at its first "=": "a=1;b;c=x=y" gives a → "1" and c → "x=y", and b
        // is skipped. An empty property gives one empty entry, which is skipped as well.
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // The host device has one back camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0 before the activity is built, so it exists when the activity's
        // code looks for cameras.
        ShadowCamera.addCameraInfo(0, back);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup runs create, start, post-create, resume and makes the window visible, so layout
        // and dialogs are in place before the texts are read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Started " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Only the most recent dialog is checked, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        String png = System.getProperty("start.png", "");
        // A root with zero width or height, such as one never laid out, gives no file.
        if (!png.isEmpty() && root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png);
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are printed.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
