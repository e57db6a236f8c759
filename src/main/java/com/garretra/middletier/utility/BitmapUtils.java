/*
 * Static helpers for measuring text, converting dp and working on bitmaps. The decoders share a
 * two-pass pattern: a bounds-only decode reads the size, sampleSize picks the largest power-of-two
 * reduction that keeps both sides at or above the request, and then the real decode runs.
 * decodeFile and decodeThumbnail add an exact resize or a centre crop on top of that. The
 * transform helpers make new bitmaps and recycle a source only when asked to.
 */
package com.garretra.middletier.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import androidx.documentfile.provider.DocumentFile;

import com.garretra.middletier.common.TextBounds;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Width (the advance of the whole text) and height (of the drawn glyphs) of text in paint.
     * Empty text gives a height of 0.
     */
    public static TextBounds getTextBounds(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // measureText gives the advance, which includes side bearings, while getTextBounds gives
        // the tight glyph box; ceil keeps a fractional width from being cut short.
        return new TextBounds((int) Math.ceil(paint.measureText(text)), rect.height());
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float dpToPx(float dp, Context context) {
        // density is 1 at mdpi and 2 at xhdpi, so 10 dp gives 20 px on an xhdpi screen.
        return dp * getDisplayMetrics(context).density;
    }

    /**
     * bitmap turned clockwise by degrees; null stays null. With recycleSource the source is
     * recycled once a new bitmap is made.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees, boolean recycleSource) {
        return transformBitmap(bitmap, degrees, 1f, recycleSource);
    }

    /**
     * bitmap turned clockwise by degrees and scaled by scale; null stays null. With recycleSource
     * the source is recycled once a new bitmap is made.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, float degrees, float scale, boolean recycleSource) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Rotation is applied before scaling: a 100 x 50 bitmap rotated by 90 and scaled by 2
        // gives 100 x 200.
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        // filter true smooths the resampling; createBitmap may return the source itself when the
        // matrix changes nothing, which is why the check below compares them.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycleSource && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * A new width x height bitmap: frame stretched over it, image centred on top.
     */
    public static Bitmap overlayOnFrame(Bitmap image, Bitmap frame, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A null source rect takes the whole frame and stretches it to fill the destination.
        canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), paint);
        // Centring offsets: an image larger than the target is clipped evenly on both sides, so an
        // image 120 wide in a width of 100 starts at -10.
        canvas.drawBitmap(image, (width - image.getWidth()) / 2f, (height - image.getHeight()) / 2f, paint);
        return result;
    }

    /**
     * A new size x size bitmap of the centre square of bitmap; bitmap itself is kept.
     */
    public static Bitmap cropSquare(Bitmap bitmap, int size) {
        // For a 400 x 300 bitmap, side is 300, left is 50 and top is 0.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * A size x size thumbnail (centre square) of the image file, or null when it can't be decoded.
     */
    public static Bitmap decodeThumbnail(String path, int size) {
        Bitmap bitmap = decodeSampledBitmap(path, size, size);
        if (bitmap == null) {
            return null;
        }
        Bitmap thumbnail = cropSquare(bitmap, size);
        // Once cropped, the sampled intermediate bitmap is not needed, so it is recycled to free
        // its pixels.
        bitmap.recycle();
        return thumbnail;
    }

    /**
     * The image file scaled to width (height in proportion), or null when it can't be decoded.
     */
    public static Bitmap decodeFile(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass decodes no pixels and only fills outWidth and outHeight, which are -1 when the
        // file is not a decodable image.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // A request height of 1 means the height never limits the sample, so only the width
        // counts: 4000 wide with width 900 gives sample 4 (1000 px), which is then scaled to 900.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, 1);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A bitmap that already has the exact width needs no second bitmap.
        if (bitmap == null || bitmap.getWidth() == width) {
            return bitmap;
        }
        // The height keeps the aspect ratio and is at least 1; the float cast avoids int overflow:
        // 1000 x 750 scaled to 900 gives 675.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Only a different bitmap is recycled, so the returned bitmap is never the one recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The image file decoded at the smallest power-of-two reduction that is still at least
     * reqWidth x reqHeight, or null when it can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Sampling only shrinks by whole powers of two, so the result is usually larger than
        // requested; callers crop or scale it afterwards.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * As decodeSampledBitmap, for an image document.
     */
    public static Bitmap decodeSampledBitmapFromDocument(DocumentFile document, ContentResolver resolver,
                                                         int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The document is opened twice because the bounds pass consumes the first stream;
        // try-with-resources closes each one, and a failed open reaches the caller as IOException.
        try (InputStream in = resolver.openInputStream(document.getUri())) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try (InputStream in = resolver.openInputStream(document.getUri())) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // Doubling stops before either side would drop below its request: 4000 x 3000 for 500 x
        // 500 gives 4 (1000 x 750), since 8 would give 375 in height. A request larger than the
        // image leaves 1.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
