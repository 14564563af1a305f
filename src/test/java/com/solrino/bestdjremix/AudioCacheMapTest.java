/*
 * Tests AudioCacheMap under Robolectric, with java.io.tmpdir pointed at the app's cache directory
 * during each test and restored afterwards. One test fills a map of capacity 2 and checks which
 * item falls out and that the delete callback fires only for a downloaded file. Another merges two
 * maps and checks which entry wins. The last checks that each generated file name is unused in
 * both the map and the directory.
 */
package com.solrino.bestdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private String tmpDir;

    @Before
    public void setUp() {
        // The old value is kept because java.io.tmpdir is a process-wide property that later tests
        // would otherwise inherit.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void leastRecentlyUsedItemFallsOutAndOnlyADownloadedFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The callback records each deleted item as "key path success", so the final
        // assertion can compare one string per deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, success) -> deleted.add(key + " " + filePath + " " + success));
        // A real file is created so the test can check that the file itself is removed from disk.
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setFileName("b", "b.mp3");
        // Reading a marks it as used, so the order becomes b, a. Adding c then pushes out b, the
        // least recently used item. After that the order is a, c, and adding d pushes out a.
        map.isDownloaded("a");

        map.setState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        map.setState("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("a"));
        // The delete callback arrives asynchronously. This loop polls for up to 3000 × 10 ms = 30
        // s and idles the main looper each round so that posted work can run.
        for (int i = 0; i < 3000 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only a is reported, because b had a file name but was never marked downloaded.
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
    }

    @Test
    public void mergeKeepsADownloadedItemOverOneThatIsNot() {
        // No callback is passed; merging is expected to work without one.
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // kept is downloaded only in map, replaced is downloaded only in other, and new exists
        // only in other, so each merge rule is tested once.
        map.setFileName("kept", "kept1.mp3");
        map.setDownloaded("kept", true);
        other.setFileName("kept", "kept2.mp3");
        map.setFileName("replaced", "replaced1.mp3");
        other.setFileName("replaced", "replaced2.mp3");
        other.setDownloaded("replaced", true);
        other.setState("new", CacheItem.CacheState.QUEUED);

        map.merge(other);
        assertEquals("kept1.mp3", map.getFileName("kept"));
        assertEquals("replaced2.mp3", map.getFileName("replaced"));
        assertTrue(map.isDownloaded("replaced"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("new"));
    }

    @Test
    public void generatedFileNameIsNewInTheDirectoryAndKeepsTheExtension() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query string follows the extension, so the test expects .mp3 to be taken from the
        // path rather than from the end of the URI.
        String uri = "http://localhost/music/song.mp3?session=1";
        String first = map.generateFileName(uri);
        assertTrue(first.endsWith(".mp3"));
        map.setFileName(uri, first);
        // The expected path is the directory and the name joined with no separator, so
        // getDirectory is expected to end with one.
        assertEquals(map.getDirectory() + first, map.getFilePath(uri));

        // The first name exists only in the map, not on disk, yet it must still be avoided.
        String second = map.generateFileName(uri);
        assertNotEquals(first, second);
        new File(map.getDirectory()).mkdirs();
        // The second name exists only on disk, not in the map, so the third name must avoid both
        // kinds of clash.
        assertTrue(new File(map.getDirectory(), second).createNewFile());
        String third = map.generateFileName(uri);
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }
}
