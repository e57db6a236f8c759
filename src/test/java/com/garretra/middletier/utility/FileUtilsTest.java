/*
 * Checks FileUtils' listing and lookup helpers on a JUnit temporary folder whose files get fixed
 * modification times, so every expected order follows from those times alone. The last test runs
 * against Robolectric's empty media store.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates an empty file in the temporary folder and stamps its modification time in
     * milliseconds, the key that the sorting and latest-file lookups compare.
     */
    private File file(String name, long modified) throws Exception {
        File file = folder.newFile(name);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void listsPhotosNewestFirstInEveryListing() throws Exception {
        File old = file("b.jpg", 1_000_000L);
        File newest = file("a.JPEG", 3_000_000L);
        File middle = file("c.png", 2_000_000L);
        // The video and the folder named like a photo must both be left out, while a.JPEG stays in
        // whatever the case of its extension.
        file("d.mp4", 4_000_000L);
        folder.newFolder("e.jpg");

        File[] photos = FileUtils.listPhotoFiles(folder.getRoot());
        assertArrayEquals(new File[] { newest, middle, old }, photos);

        // EditPhotoDescriptionActivity sorts its own listing: same order
        File[] sorted = { old, middle, newest };
        FileUtils.sortFiles(sorted);
        assertArrayEquals(photos, sorted);

        // A folder that doesn't exist gives null, not an empty array.
        assertNull(FileUtils.listPhotoFiles(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void findsTheLatestFileOfAnExtension() throws Exception {
        // An empty folder has no latest file, so the result is null.
        assertNull(FileUtils.findLatestFile(folder.getRoot(), ""));
        File video = file("v.mp4", 1_000_000L);
        File photo = file("p.jpg", 2_000_000L);
        // With the empty extension any file qualifies, so the photo at 2,000,000 ms beats the
        // video at 1,000,000 ms; asking for .mp4 narrows it to the video.
        assertEquals(photo, FileUtils.findLatestFile(folder.getRoot(), ""));
        assertEquals(video, FileUtils.findLatestFile(folder.getRoot(), ".mp4"));
    }

    @Test
    public void documentWithoutMediaStoreRowHasNoPathYet() {
        Context context = RuntimeEnvironment.getApplication();
        // With no media store row for the name, the path is the empty string and the media id is
        // null.
        assertEquals("", FileUtils.getFilePath("x.jpg", context));
        assertNull(FileUtils.getMediaIdByName("x.jpg", context));
    }
}
