package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoDescriptionActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GridView grid;

    private void tick(int position) {
        ((ViewGroup) grid.getChildAt(position)).getChildAt(1).performClick();
    }

    @Test
    public void writesTheDescriptionAndShowsTheCommonOne() throws Exception {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        CameraSettings.init(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dir = folder.newFolder("Cam");
        for (int i = 0; i < 3; i++) {
            // newest first: p0, p1, p2
            PhotoFixtures.jpeg(dir, "p" + i + ".jpg").setLastModified(1_000_000_000_000L - i * 60_000L);
        }
        CameraSettings.setPhotoDirectory(dir.getAbsolutePath());
        EditPhotoDescriptionActivity activity =
                Robolectric.buildActivity(EditPhotoDescriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.PhoneImageGrid);
        EditText description = activity.findViewById(R.id.editTextDescription);

        tick(0);
        tick(1);
        assertEquals("", description.getText().toString());
        description.setText("Sea");
        PhotoFixtures.tap(activity, "Save");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image description saved", ShadowToast.getTextOfLatestToast());

        // Ticked anew, the photos show the description read from their files
        tick(0);
        tick(1);
        assertEquals("", description.getText().toString());
        tick(0);
        assertEquals("Sea", description.getText().toString());
        tick(1);
        assertEquals("Sea", description.getText().toString());
        // p2 has none: no common description
        tick(2);
        assertEquals("", description.getText().toString());
        tick(2);
        assertEquals("Sea", description.getText().toString());
    }
}
