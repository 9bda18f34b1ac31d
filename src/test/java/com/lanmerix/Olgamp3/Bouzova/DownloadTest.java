/*
 * Checks the download path from a list tap or a direct service call to the cached file, against
 * the stub host on port 8088 and, for crafted responses, a loopback HttpServer owned by the test.
 * Before each test the app is launched through AppRunner, and the cache service instance is kept.
 * The tests check status broadcasts, notification progress, file contents, row texts and toasts
 * for a normal download, a track already cached, a 404 and an HTML reply, a cancel in mid-stream,
 * and downloads recorded in a cache file other than the current one. The After method stops both
 * servers so that ports and threads don't carry over into the next test.
 */
package com.lanmerix.Olgamp3.Bouzova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String EXTRA = "com.lanmerix.Olgamp3.Bouzova.extra.";
    private static final String MORNING = "http://localhost:8088/morning.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioHostStub host;
    private HttpServer server;
    private AppRunner runner;
    private AudioCacheService service;

    @Before
    public void launch() throws Exception {
        host = new AudioHostStub(AppRunner.writeTracks(folder.getRoot()), 8088);
        runner = new AppRunner();
        runner.launch();
        service = runner.cacheService.get();
    }

    @After
    public void stopServers() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    // A loopback server of the test's own, at the returned URL.
    private String serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, so this server never clashes with the stub on
        // 8088.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
    }

    @Test
    public void downloadsATrackIntoTheCacheWithProgress() throws Exception {
        List<String> progress = new ArrayList<>();
        NotificationManager notifications = runner.app.getSystemService(NotificationManager.class);
        IntentFilter filter = new IntentFilter("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read at the moment each progress broadcast arrives, so the list records the
                // notification's text and progress as they were at that step.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        List<Intent> changes = runner.record("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.STATUS_CHANGE");

        runner.choose(0, 0);
        runner.settle();

        List<String> statuses = new ArrayList<>();
        for (Intent change : changes) {
            statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Morning is the first written track, so its length is 417 × 20 × 1 = 8340 bytes, and the
        // last progress step shows 8340/8340.
        assertTrue(progress.toString(), progress.contains("morning.mp3 8340/8340"));
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "morning.mp3").toPath()),
                Files.readAllBytes(new File(service.getFilePath(MORNING)).toPath()));
        assertEquals("Morning Song DOWNLOADED", runner.rows().get(0));
        // The service leaves the foreground once its queue is empty, and a save of audio_cache
        // follows.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(new File(runner.app.getFilesDir(), "audio_cache").exists());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgain() {
        runner.choose(0, 0);
        runner.settle();
        List<Intent> broadcasts = runner.record("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADING");
        // The second request for the same track finds it cached, so no DOWNLOADING broadcast is
        // sent.
        runner.choose(0, 0);
        runner.settle();
        assertEquals(1, broadcasts.size());
        assertEquals("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingTracksAndPagesEndAsErrorsWithAMessage() throws Exception {
        // Removing the file from the host's folder makes the stub answer with 404.
        new File(folder.getRoot(), "morning.mp3").delete();
        runner.choose(0, 0);
        runner.settle();
        assertEquals("Morning Song ERROR", runner.rows().get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));

        String page = serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of -1 tells HttpServer to send no body; the text/html content type alone is
            // enough for the download to be rejected.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.queueDownload(page);
        runner.settle();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
    }

    @Test
    public void cancelEndsADownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        String track = serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The headers promise 20000 bytes but only half is sent until resume is released,
            // which holds the download in mid-stream.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                sent.countDown();
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        service.queueDownload(track);
        // Only the start is delivered here: settle would wait on the service worker threads, which
        // stay blocked while the server holds back the rest of the body.
        runner.startServices();
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        runner.app.startService(new Intent("com.lanmerix.Olgamp3.Bouzova.FileDownloader.action.CANCEL", null,
                runner.app, FileDownloader.class));
        // Delivers the cancel while the first download is still waiting for bytes.
        runner.startServices();
        // Releasing the server lets the blocked read return, so the downloader can act on the
        // cancel.
        resume.countDown();
        runner.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(track).status);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(service.getFilePath(track)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndBothPathsAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        List<Intent> downloaded = runner.record("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.DOWNLOADED");
        service.startDownload(MORNING, false, true, autoplay);
        // The current file changes to other_cache before the queued download runs, yet the result
        // is recorded in audio_cache, the file that was current when the download started.
        service.setCurrentFile("other_cache", false);
        runner.settle();
        assertEquals(MORNING, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheService.findCache("audio_cache").isCached(MORNING));
        // The service now serves other_cache, where Morning is not marked as cached.
        assertFalse(service.isCached(MORNING));
        assertEquals(1, autoplays());

        // Started while other_cache is current, this download is recorded there, and the autoplay
        // broadcast fires a second time.
        service.startDownload("http://localhost:8088/river.mp3", false, true, autoplay);
        runner.settle();
        assertTrue(service.isCached("http://localhost:8088/river.mp3"));
        assertEquals(2, autoplays());
    }

    private long autoplays() {
        // Counts every broadcast the app has sent with the test's action, including ones sent
        // through the PendingIntent.
        return shadowOf(runner.app).getBroadcastIntents().stream()
                .filter(sent -> "test.AUTOPLAY".equals(sent.getAction())).count();
    }
}
