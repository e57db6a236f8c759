/*
 * Runs DateUtility.stampPhoto on solid black bitmaps with settings chosen per test, then inspects
 * the JPEG it writes. The checks cover where bright text pixels fall, the EXIF date, orientation,
 * description and GPS tags, and a QR code decoded back from the pixels. PhotoRecord is copied from
 * CameraSettings, so each test changes the settings first, then builds the record, then stamps;
 * any other order would stamp with the earlier values. The second test also sends the output to a
 * DocumentFile through the content resolver and checks that the temporary file is gone.
 */
package com.garretra.camera.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;

import androidx.documentfile.provider.DocumentFile;

import com.garretra.camera.model.PhotoRecord;
import com.garretra.camera.settings.CameraSettings;
import com.garretra.util.DateParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampPhotoTest {
    /**
     * Gives each test a fresh folder for its photo file, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // As the camera fills it when a picture is taken
    private PhotoRecord recordFromSettings(File file) {
        PhotoRecord record = new PhotoRecord();
        record.setFilePath(file.getAbsolutePath());
        // The capture time comes from the camera clock, which includes any user offset, formatted
        // with DateParser.PATTERN in a US locale. The first test expects this exact string as the
        // EXIF DateTimeOriginal.
        record.setCaptureDate(new SimpleDateFormat(DateParser.PATTERN, Locale.US)
                .format(new Date(CameraSettings.getCameraTime())));
        record.setOrientation(1);
        record.setDateFormat(CameraSettings.getDateFormat());
        record.setFontColor(CameraSettings.getTextColor());
        record.setTextSizeMode(CameraSettings.getTextSizeMode());
        record.setFontSize(CameraSettings.getTextSize());
        record.setAutoFitText(CameraSettings.isShrinkTextToFit());
        record.setAutoMargin(CameraSettings.isAutoMargin());
        record.setMargin(CameraSettings.getTextMargin());
        record.setPosition(CameraSettings.getTextPosition());
        record.setHasExtraText(CameraSettings.isExtraTextEnabled());
        record.setExtraText(CameraSettings.getExtraText());
        record.setGpsEnabled(CameraSettings.isIncludeLocation());
        record.setGpsFields(CameraSettings.getLocationOptions());
        record.setQrCodeEnabled(CameraSettings.isAddQrCode());
        return record;
    }

    private static Bitmap blackPhoto(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * Counts pixels in the half-open box [left, right) × [top, bottom) whose green channel is
     * above 160. On a black photo, only drawn marks with enough green can pass.
     */
    private static int brightPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (Color.green(bitmap.getPixel(x, y)) > 160) count++;
        return count;
    }

    @Test
    public void stampsTheDateAtTheChosenCornerAndWritesExif() throws Exception {
        CameraSettings.init(RuntimeEnvironment.getApplication());
        // Preset 2 and position 1 are set before the record is built; the pixel checks below
        // expect position 1 to place the text in the lower right of the 800×600 frame.
        CameraSettings.setDateFormat(2);
        CameraSettings.setTextPosition(1);
        CameraSettings.setExtraTextEnabled(true);
        CameraSettings.setExtraText("Hello");
        File file = folder.newFile("photo.jpg");
        PhotoRecord record = recordFromSettings(file);

        // stampPhoto returns the path it wrote, which here is the record's own file.
        assertEquals(file.getAbsolutePath(), DateUtility.stampPhoto(blackPhoto(800, 600), record));

        Bitmap stamped = BitmapFactory.decodeFile(file.getAbsolutePath());
        // More than 200 bright pixels in the lower-right band, and none in the upper-left quarter
        // or the lower-left band, pin down the corner.
        assertTrue(brightPixels(stamped, 400, 450, 800, 600) > 200);
        assertEquals(0, brightPixels(stamped, 0, 0, 400, 300));
        assertEquals(0, brightPixels(stamped, 0, 450, 400, 600));
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        assertEquals(record.getCaptureDate(), exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        // in the EXIF directory, where the description editor reads it
        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(file);
        assertEquals("Hello", metadata.findEXIFValue(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION).getStringValue());
    }

    @Test
    public void withLocationDrawsCoordinatesAndQrCodeAndSavesToTheDocument() throws Exception {
        CameraSettings.init(RuntimeEnvironment.getApplication());
        CameraSettings.setIncludeLocation(true);
        CameraSettings.setAddQrCode(true);
        // Only index 3 is left as a location option; the check below expects the stamped extra
        // text to become the formatted coordinates.
        CameraSettings.setLocationOptions("3");
        File file = folder.newFile("photo.jpg");
        File document = new File(folder.getRoot(), "document.jpg");
        PhotoRecord record = recordFromSettings(file);
        Location location = new Location("gps");
        location.setLatitude(48.8584);
        location.setLongitude(2.2945);
        record.setLocation(location);
        // With saving to a document turned on, the stamp is written to document.jpg through the
        // content resolver and the temporary photo file is removed.
        record.setSaveToDocument(true);
        record.setOutputDocument(DocumentFile.fromFile(document));
        record.setContentResolver(RuntimeEnvironment.getApplication().getContentResolver());

        String path = DateUtility.stampPhoto(blackPhoto(1600, 1200), record);

        // The returned path is the photo directory plus the document's name, not the document
        // file's own location.
        assertEquals(CameraSettings.getPhotoDirectory() + "/document.jpg", path);
        assertFalse(file.exists());
        assertEquals(DateUtility.formatCoordinates(location), record.getExtraText());
        Bitmap stamped = BitmapFactory.decodeFile(document.getAbsolutePath());
        int[] pixels = new int[stamped.getWidth() * stamped.getHeight()];
        stamped.getPixels(pixels, 0, stamped.getWidth(), 0, 0, stamped.getWidth(), stamped.getHeight());
        // Reads the ARGB pixels back and decodes the QR code with ZXing. The TRY_HARDER hint makes
        // the reader search more exhaustively.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(stamped.getWidth(), stamped.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        assertEquals("http://maps.google.com/maps?q=48.8584,2.2945", link);
        float[] latLong = new float[2];
        // getLatLong returns false when the GPS tags are missing, so this proves coordinates were
        // written. The 0.001-degree tolerance allows for the rational values EXIF stores.
        assertTrue(new ExifInterface(document.getAbsolutePath()).getLatLong(latLong));
        assertEquals(48.8584, latLong[0], 0.001);
        assertEquals(2.2945, latLong[1], 0.001);
    }
}
