/*
 * Helpers for tests: they make one-colour JPEGs in memory or on disk, and check decoded pixels by
 * counting near-white ones and comparing colours within a tolerance.
 */
package com.garretra;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Photos for the tests: one-colour JPEGs as a camera hands them over, and checks of their pixels. */
public final class TestPhotos {
    private TestPhotos() {
    }

    /** A JPEG of one colour. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with the colour, alpha included.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 is lossy, so decoded colours drift slightly; near allows for that.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The same JPEG written to dir/name (dir made if missing). */
    public static File jpeg(File dir, String name, int width, int height, int color) throws Exception {
        // The result of mkdirs is ignored; if the folder is still missing, Files.write throws.
        dir.mkdirs();
        File file = new File(dir, name);
        // An existing file of that name is replaced.
        Files.write(file.toPath(), jpeg(width, height, color));
        return file;
    }

    /** The pixels in the rectangle whose red, green and blue are all above 200 (a white stamp). */
    public static int whitePixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // right and bottom are exclusive and the rectangle must lie inside the bitmap, or getPixel
        // throws IllegalArgumentException.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Strictly above 200: a channel value of exactly 200 does not count.
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Each channel within tolerance of the expected colour's (JPEG and scaling shift them a little). */
    public static boolean near(int expected, int actual, int tolerance) {
        // Strictly below tolerance, and alpha is ignored: expected red 255 against 250 passes with
        // tolerance 10, since 5 < 10, but a difference of exactly 10 fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) < tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) < tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < tolerance;
    }
}
