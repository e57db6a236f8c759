/*
 * loadGif opens a file and decodes it in one of two ways, chosen by API level, keeping either an
 * animated Drawable or a Movie with its start time. onDraw uses whichever is set, fits it into the
 * view with one uniform scale and centres it. The Drawable asks for redraws through the view
 * callback, while the Movie path invalidates on every frame. On both paths the opened stream stays
 * in a field, and only release closes it.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Plays a GIF file in a loop, scaled to fit the view and centred. From Android 9 the frames come
 * from an animated drawable of ImageDecoder, before it from Movie. The file stays open until
 * release().
 */
public class GifView extends View {
    private InputStream gifStream;
    private Drawable gifDrawable;
    private Movie movie;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadGif(String path) throws FileNotFoundException {
        gifStream = new FileInputStream(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = gifStream.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                // ImageDecoder needs the whole file, so the file is first read into memory. An
                // animated image yields an Animatable drawable, which is started below; a still
                // image is just drawn.
                gifDrawable = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(ByteBuffer.wrap(bytes.toByteArray())));
            } catch (IOException e) {
                // A file that is not a readable image shows nothing.
                gifDrawable = null;
                return;
            }
            // The callback lets the drawable ask this view to redraw for each frame;
            // verifyDrawable must accept it for those requests to take effect.
            gifDrawable.setCallback(this);
            if (gifDrawable instanceof Animatable) {
                ((Animatable) gifDrawable).start();
            }
        } else {
            movie = Movie.decodeStream(gifStream);
            // Zero marks the clock as not started; onDraw sets it on the first frame it draws.
            movieStart = 0;
            // Movie draws only on a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        invalidate();
    }

    /**
     * Stops the animation and closes the file.
     */
    public void release() throws IOException {
        if (gifDrawable instanceof Animatable) {
            ((Animatable) gifDrawable).stop();
        }
        gifDrawable = null;
        movie = null;
        if (gifStream != null) {
            gifStream.close();
            gifStream = null;
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == gifDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width;
        int height;
        if (gifDrawable != null) {
            width = gifDrawable.getIntrinsicWidth();
            height = gifDrawable.getIntrinsicHeight();
        } else if (movie != null) {
            width = movie.width();
            height = movie.height();
        } else {
            return;
        }
        // Guards the divisions below; a drawable with no intrinsic size reports -1.
        if (width <= 0 || height <= 0) {
            return;
        }
        // A 300 x 300 view and a 100 x 50 image give scale min(3, 6) = 3, a drawn size of 300 x
        // 150 and an offset of (0, 75).
        float scale = Math.min(getWidth() / (float) width, getHeight() / (float) height);
        canvas.save();
        canvas.translate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
        canvas.scale(scale, scale);
        if (gifDrawable != null) {
            // Bounds are given in image pixels; the canvas scale above sets the size on screen.
            gifDrawable.setBounds(0, 0, width, height);
            gifDrawable.draw(canvas);
        } else {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            // A Movie that reports no duration is looped as if it lasted one second.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            // Elapsed time modulo the duration loops the animation: 2500 ms into a 1000 ms GIF
            // shows the frame at 500 ms.
            movie.setTime((int) ((now - movieStart) % duration));
            movie.draw(canvas, 0, 0);
            // Requesting another draw straight away keeps the Movie animating for as long as it is
            // shown.
            invalidate();
        }
        canvas.restore();
    }
}
