/*
 * Drives the audio cache end to end under Robolectric against a stub host on port 8088 that serves
 * the three written tracks. Each test starts from a fresh AppRunner, which stands for a new
 * process, then works through the list's context menu or starts cache services directly. Results
 * are checked through recorded local broadcasts, the list row texts, files on disk and toasts. It
 * covers a cache that survives a restart, deleting a cached copy, merging a second cache file,
 * save, load and cancel requests, and a delete that fails.
 */
package com.lanmerix.Olgamp3.Bouzova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.lanmerix.Olgamp3.Bouzova.AudioCache.";
    private static final String EXTRA = "com.lanmerix.Olgamp3.Bouzova.extra.";
    private static final String MORNING = "http://localhost:8088/morning.mp3";
    private static final String RIVER = "http://localhost:8088/river.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioHostStub host;
    private AppRunner runner;

    @Before
    public void newProcess() throws Exception {
        host = new AudioHostStub(AppRunner.writeTracks(folder.getRoot()), 8088);
        runner = new AppRunner();
    }

    @After
    public void stopHost() {
        host.close();
    }

    private Intent cache(String action) {
        return new Intent(CACHE + "action." + action, null, runner.app, AudioCacheService.class);
    }

    @Test
    public void aTrackDownloadedBeforeARestartIsStillCachedAfterIt() throws Exception {
        // No cache file exists yet on the first launch, so exactly one not-found broadcast is
        // expected.
        List<Intent> notFound = runner.record("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        runner.launch();
        assertEquals(1, notFound.size());
        // Long-presses the first row (Morning Song) and taps the first menu entry, which starts
        // the download that the second launch checks.
        runner.choose(0, 0);
        runner.settle();
        runner.close();

        // A second runner resets static state the way a new process would, while the files written
        // by the first run stay.
        runner = new AppRunner();
        List<Intent> loaded = runner.record(CACHE + "broadcast.LOADED");
        runner.launch();
        assertEquals(1, loaded.size());
        // Each row is its two text lines joined and trimmed, so a row with no status shows only
        // the title.
        assertEquals(List.of("Morning Song DOWNLOADED", "River Dance", "Evening Waltz"), runner.rows());
        assertTrue(new File(runner.cacheService.get().getFilePath(MORNING)).exists());
    }

    @Test
    public void deleteFromCacheDeletesTheCachedCopyOfACachedTrackOnly() {
        runner.launch();
        runner.choose(0, 0);
        runner.settle();
        File copy = new File(runner.cacheService.get().getFilePath(MORNING));
        List<Intent> deleted = runner.record(CACHE + "broadcast.DELETED");
        // The second menu entry deletes the cached copy; the row then drops back from DOWNLOADED
        // to READY.
        runner.choose(0, 1);
        runner.settle();
        assertFalse(copy.exists());
        assertEquals(MORNING, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("Morning Song READY", runner.rows().get(0));

        // River Dance was never downloaded, so the delete sends no second DELETED broadcast and
        // its row keeps an empty status.
        runner.choose(1, 1);
        runner.settle();
        assertEquals(1, deleted.size());
        assertEquals("River Dance", runner.rows().get(1));
    }

    @Test
    public void anotherCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        runner.launch();
        AudioCacheService service = runner.cacheService.get();
        // The current map holds a copy of its own of a track that the other file holds too.
        File music = new File(service.cacheMap.getDirectory());
        music.mkdirs();
        new File(music, "current.mp3").createNewFile();
        // The current map points Morning at its own current.mp3 copy, which the merge is expected
        // to replace with the other file's morning.mp3 and delete.
        service.cacheMap.setFilename(MORNING, "current.mp3");
        service.setItemFlag(MORNING, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename(MORNING, "morning.mp3");
        other.setCached(MORNING, true);
        other.setFilename(RIVER, "river.mp3");
        other.setCached(RIVER, true);
        try (DataOutputStream dos = new DataOutputStream(runner.app.openFileOutput("other_cache", Context.MODE_PRIVATE))) {
            other.write(dos);
        }
        List<Intent> deleted = runner.record(CACHE + "broadcast.DELETED");
        // One loader start names a real file and one names a file that doesn't exist; afterwards
        // both names are reported as not found.
        for (String name : new String[]{"other_cache", "missing_cache"}) {
            runner.app.startService(new Intent(runner.app, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        runner.settle();

        assertEquals("River Dance DOWNLOADED", runner.rows().get(1));
        assertEquals(new File(music, "morning.mp3").getPath(), service.getFilePath(MORNING));
        assertFalse(new File(music, "current.mp3").exists());
        assertEquals(MORNING, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // With MERGE_AND_DELETE, the merged file is removed from the app's files after its entries
        // are taken in.
        assertFalse(runner.app.getFileStreamPath("other_cache").exists());
        assertTrue(AudioCacheService.hasNotFound(runner.app, "other_cache"));
        assertTrue(AudioCacheService.hasNotFound(runner.app, "missing_cache"));
    }

    @Test
    public void saveAndLoadRequestsCancelledWorkersAndAFailedDelete() throws Exception {
        runner.launch();
        List<Intent> results = runner.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.CANCELLED");
        runner.app.startService(cache("SAVE_CACHE"));
        runner.settle();
        // Nothing changed since the save just before, so this save adds no SAVED broadcast, and
        // the expected list holds only one.
        runner.app.startService(cache("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runner.app.startService(cache("LOAD_CACHE"));
        runner.settle();
        // The saver's cancel is queued ahead of the save in the same settle, and the save then
        // ends with CANCELLED.
        runner.app.startService(new Intent("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.action.CANCEL", null,
                runner.app, AudioCacheSaver.class));
        runner.app.startService(cache("SAVE_CACHE"));
        runner.settle();
        assertEquals(List.of("SAVED", "LOADED", "CANCELLED"), AppRunner.actions(results));

        // A cached copy that can't be deleted: a folder that isn't empty.
        runner.choose(0, 0);
        runner.settle();
        File copy = new File(runner.cacheService.get().getFilePath(MORNING));
        // The cached file is swapped for a folder that holds another folder, so deleting that path
        // fails and the app reports it in a toast.
        copy.delete();
        new File(copy, "keep").mkdirs();
        runner.choose(0, 1);
        runner.settle();
        assertEquals("Unable to delete " + copy.getPath(), ShadowToast.getTextOfLatestToast());
    }
}
