package com.garretra.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GIFGalleryActivityTest {

    /** A 4 x 4 GIF that loops over a red frame and a blue frame, 100 ms each. */
    private static final String GIF = "47494638396104000400800000ff00000000ff21ff0b4e45545343415045322e"
            + "30030100000021f904000a0000002c000000000400040000020a040810204080000102050021f904000a00"
            + "00002c000000000400040000020a4c983061c28409132605003b";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int centre(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void playsAGifFile() throws Exception {
        File gif = folder.newFile("a.gif");
        byte[] bytes = new BigInteger(GIF, 16).toByteArray();
        Files.write(gif.toPath(), bytes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GIFGalleryActivity.class)
                .putExtra("GIF_PATH", gif.getAbsolutePath());
        GIFGalleryActivity activity = Robolectric.buildActivity(GIFGalleryActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();

        assertEquals(Color.RED, centre(screen));
        // The decoder's frames follow the real clock: the blue frame comes within a second
        int shown = Color.RED;
        for (int i = 0; i < 50 && shown != Color.BLUE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            shown = centre(screen);
        }
        assertEquals(Color.BLUE, shown);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
