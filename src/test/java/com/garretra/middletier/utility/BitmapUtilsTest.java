/*
 * Checks the BitmapUtils helpers: text measurement, rotation that can recycle its source, square
 * cropping, overlay on a frame, and decoding saved JPEG files at a requested size. The decoding
 * test first writes a real 400×300 JPEG into a temporary folder with FileUtils.saveBitmap.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.garretra.middletier.common.TextBounds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void measuresTextAndWiderTextIsWider() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        TextBounds date = BitmapUtils.getTextBounds("2024/01/15 09:41", paint);
        assertTrue(date.getHeight() > 0);
        assertTrue(date.getWidth() > BitmapUtils.getTextBounds("2024", paint).getWidth());
        // The stamp code measures "A" instead when the text gives no height
        assertEquals(0, BitmapUtils.getTextBounds("", paint).getHeight());
    }

    @Test
    public void rotatesKeepingOrRecyclingTheSource() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A 90-degree turn of 40×20 gives 20×40, and with false the source stays usable.
        Bitmap turned = BitmapUtils.rotateBitmap(source, 90, false);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertFalse(source.isRecycled());
        // With true the source is recycled, so it must not be drawn again; a null input returns
        // null.
        BitmapUtils.rotateBitmap(source, 270, true);
        assertTrue(source.isRecycled());
        assertNull(BitmapUtils.rotateBitmap(null, 90, false));
    }

    @Test
    public void framesACroppedPhotoThumbnail() {
        Bitmap photo = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Bitmap square = BitmapUtils.cropSquare(photo, 90);
        assertNotSame(photo, square);
        assertEquals(90, square.getHeight());
        // Recycling the photo after cropping shows that the square holds its own pixels, since the
        // square is used below.
        photo.recycle();
        Bitmap frame = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The 50×50 frame is scaled to 100×100; its corner at (2, 2) stays blue and the centre at
        // (50, 50) shows the red photo.
        Bitmap framed = BitmapUtils.overlayOnFrame(square, frame, 100, 100);
        assertEquals(100, framed.getWidth());
        assertEquals(Color.BLUE, framed.getPixel(2, 2));
        assertEquals(Color.RED, framed.getPixel(50, 50));
    }

    @Test
    public void decodesPhotoFilesAtTheAskedSize() throws Exception {
        File file = new File(folder.getRoot(), "a.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        FileUtils.saveBitmap(file.getAbsolutePath(), photo, 90);

        Bitmap thumb = BitmapUtils.decodeThumbnail(file.getAbsolutePath(), 75);
        assertEquals(75, thumb.getWidth());
        assertEquals(75, thumb.getHeight());
        // A width of 90 keeps the 4:3 ratio: 300 × 90 / 400 = 67.5, which comes out as 68.
        Bitmap scaled = BitmapUtils.decodeFile(file.getAbsolutePath(), 90);
        assertEquals(90, scaled.getWidth());
        assertEquals(68, scaled.getHeight());
        // Sampling halves 400×300 to 200×150, which is still at least 150×150; halving again would
        // give 100×75, which is too small.
        Bitmap sampled = BitmapUtils.decodeSampledBitmap(file.getAbsolutePath(), 150, 150);
        assertEquals(200, sampled.getWidth());
        // A missing file gives null rather than an exception.
        assertNull(BitmapUtils.decodeThumbnail(new File(folder.getRoot(), "none.jpg").getPath(), 75));
    }
}
