/*
 * Drives the start screen by calling its callbacks directly with the request codes it answers to:
 * 500, 700 and 300 for permissions, 800 for the folder picker and 1856 for a relayed capture.
 * Outcomes are read from Robolectric shadows: started intents, dialogs, toasts, the finishing
 * state and CameraSettings. CameraSettings and AppConfig.isBaseVersion are static, so values set
 * here outlive a test unless they are reset. The static fields of SettingsActivityTest.Documents
 * decide whether the chosen tree can be written and whether it holds photos. Some steps finish on
 * other threads, so those tests poll with real sleeps and main-looper idles.
 */
package com.garretra.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import com.garretra.camera.config.AppConfig;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.timestampcamera.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start screen. Its security checks can't be passed here (the hidden strings stay undecoded),
 * so the tests after the first begin behind them, with the results the screen waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class EULAActivityTest {

    /**
     * Builds the screen with the given intent and runs create, start and resume, so its first
     * dialog or request already exists when a test looks.
     */
    private EULAActivity start(Intent intent) {
        return Robolectric.buildActivity(EULAActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsTheSecurityAlertWhoseOkFinishes() {
        EULAActivity activity = start(new Intent(Intent.ACTION_MAIN));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("This app has been modified!", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Until the alert is answered, the screen opens nothing else.
        assertNull(shadowOf(activity).getNextStartedActivity());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts its work; idling the main looper runs it, so the finish has
        // happened before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGrantedPermissionLeadsToTheFolderChoiceAndADenialFinishes() {
        EULAActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The grant is made on the shadow application before the callback, so any check of the
        // actual grant state agrees with the result array passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the grant results matter on this path: the permission names are passed empty, yet a
        // grant on 500 makes the screen request read storage under code 600.
        activity.onRequestPermissionsResult(500, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(600, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // Code 700 granted, with read storage and camera now held, moves on to the dialog that
        // asks for a photo folder.
        activity.onRequestPermissionsResult(700, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog folder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.select_folder_message),
                ((TextView) folder.findViewById(android.R.id.message)).getText().toString());
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's OK opens the system folder picker under code 800, the code the later tests
        // feed back through onActivityResult.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(800, pick.requestCode);

        // A denial on 300 ends the screen instead of moving on.
        activity.onRequestPermissionsResult(300, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void relaysTheCameraResultOfAnImageCaptureRequest() {
        Uri photo = Uri.parse("file:///storage/emulated/0/Pictures/p.jpg");
        EULAActivity activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // Started with the capture action, the screen passes the camera's result on under code
        // 1856: the result code and the photo URI become its own result.
        activity.onActivityResult(1856, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(photo, shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());

        activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // A cancelled capture with no data intent is relayed too, without data.
        activity.onActivityResult(1856, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storesTheFolderChosenThroughTheDocumentTreeAndRefusesOneThatCantBeWritten() throws Exception {
        // The same fake provider serves both the tree's authority and the media authority, so tree
        // queries and MediaStore lookups both reach it.
        Robolectric.setupContentProvider(SettingsActivityTest.Documents.class, "test.documents");
        Robolectric.setupContentProvider(SettingsActivityTest.Documents.class, "media");
        // A tree URI whose document id is primary:DCIM; an accepted folder is stored as
        // /storage/emulated/0/DCIM.
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "primary:DCIM"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The folder set before the pick, so the test can show that a refused tree leaves it
        // unchanged.
        String folder = CameraSettings.getPhotoDirectory();

        // With flags 0 the tree's directory lacks FLAG_DIR_SUPPORTS_CREATE, so the screen refuses
        // it with a toast and marks no folder as selected.
        SettingsActivityTest.Documents.flags = 0;
        EULAActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.onActivityResult(800, Activity.RESULT_OK, tree);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.directory_cant_write), ShadowToast.getTextOfLatestToast());
        assertEquals(folder, CameraSettings.getPhotoDirectory());
        assertFalse(CameraSettings.isFolderSelected());

        // With the create flag the same tree is accepted: the path, the tree URI and tree mode are
        // stored, and the camera screen opens.
        SettingsActivityTest.Documents.flags = DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
        activity = start(new Intent(Intent.ACTION_MAIN));
        activity.onActivityResult(800, Activity.RESULT_OK, tree);
        assertEquals("/storage/emulated/0/DCIM", CameraSettings.getPhotoDirectory());
        assertEquals(tree.getData().toString(), CameraSettings.getDocumentTreeUri());
        assertTrue(CameraSettings.isUsingDocumentTree());
        assertTrue(CameraSettings.isFolderSelected());
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(AACameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A tree without photos: the folder is learnt from a temporary photo, which MediaStore
        // lists a moment later, while the screen goes on
        CameraSettings.setFolderSelected(false);
        // These static switches on the shared fake provider set up a tree with no photos; empty is
        // turned back off before the asserts, so a failed assert cannot leave it on for other
        // tests.
        SettingsActivityTest.Documents.empty = true;
        SettingsActivityTest.Documents.unindexed = 1;
        SettingsActivityTest.Documents.deleted = null;
        activity = start(new Intent(Intent.ACTION_MAIN));
        activity.onActivityResult(800, Activity.RESULT_OK, tree);
        // Right after the result the folder is still not selected, because the work continues off
        // the main thread.
        assertFalse(CameraSettings.isFolderSelected());
        // Polls for up to 200 × 50 ms, about 10 s of real time, idling the main looper each round
        // so results posted from the background run.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        SettingsActivityTest.Documents.empty = false;
        assertTrue(CameraSettings.isFolderSelected());
        assertEquals(AACameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBaseVersionsLicenceCheckIsRefusedWithItsFailureDialog() throws Exception {
        Robolectric.setupContentProvider(SettingsActivityTest.Documents.class, "test.documents");
        Robolectric.setupContentProvider(SettingsActivityTest.Documents.class, "media");
        // A tree that can be written, so the flow gets past the folder check to the licence step.
        SettingsActivityTest.Documents.flags = DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
        EULAActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The alert shown at start; a new dialog appearing in its place marks the end of the
        // licence check.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Set only for this test and reset in finally, so the other tests keep the default path
        // even if this one fails.
        AppConfig.isBaseVersion = true;
        try {
            activity.onActivityResult(800, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "primary:DCIM")));
            // Waits up to 100 × 50 ms, about 5 s, until the latest dialog is neither the start
            // alert nor a progress dialog; that dialog is the check's outcome.
            for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == alert
                    || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            AppConfig.isBaseVersion = false;
        }
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failure.isShowing());
        assertEquals(activity.getString(R.string.license_check_failed_instruction),
                ((TextView) failure.findViewById(android.R.id.message)).getText().toString());
        // On failure the camera is not opened and the screen stays open behind the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
