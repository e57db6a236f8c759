package com.garretra.middletier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import com.garretra.camera.FakeMediaStore;
import com.garretra.camera.PhotoFixtures;
import com.garretra.camera.ViewImagesActivity;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    private static final String AUTHORITY = "com.garretra.timestampcamera.trial.fileprovider";
    private File dir;
    private File[] photos = new File[3];
    private FakeMediaStore mediaStore;
    private GalleryActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mediaStore = FakeMediaStore.install();
        // The photo folder in shared storage, as on a device
        dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Cam");
        for (int i = 0; i < photos.length; i++) {
            photos[i] = PhotoFixtures.jpeg(dir, "p" + i + ".jpg");
            // newest first: p0, p1, p2
            photos[i].setLastModified(1_000_000_000_000L - i * 60_000L);
            mediaStore.add(photos[i]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("directory", dir.getAbsolutePath())
                .putExtra("authorities", AUTHORITY);
        activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.PhoneImageGrid);
    }

    private CheckBox checkBox(int position) {
        return (CheckBox) ((ViewGroup) grid.getChildAt(position)).getChildAt(1);
    }

    private void tick(int... positions) {
        PhotoFixtures.tap(activity, "Select");
        shadowOf(Looper.getMainLooper()).idle();
        for (int position : positions) {
            checkBox(position).performClick();
        }
    }

    @Test
    public void showsTheFolderAndOpensAPhotoInThePager() {
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, grid.getChildCount());
        assertEquals(View.GONE, checkBox(0).getVisibility());

        grid.getChildAt(1).findViewById(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImagesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("currentItem"));
        assertEquals(dir.getAbsolutePath(), started.getStringExtra("directory"));
    }

    @Test
    public void deletesTheSelectedPhotosAndTheirMediaRows() {
        tick(0, 2);
        PhotoFixtures.tap(activity, "Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(photos[0].exists());
        assertTrue(photos[1].exists());
        assertFalse(photos[2].exists());
        assertEquals(1, mediaStore.count());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void sharesAndEmailsTheSelectionAsContentUris() {
        PhotoFixtures.tap(activity, "Share");
        assertEquals("No photo selected", ShadowToast.getTextOfLatestToast());

        tick(1, 2);
        PhotoFixtures.tap(activity, "Share");
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(AUTHORITY, uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("/Cam/p1.jpg"));
        assertTrue(uris.get(1).getPath().endsWith("/Cam/p2.jpg"));

        PhotoFixtures.tap(activity, "Email");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
