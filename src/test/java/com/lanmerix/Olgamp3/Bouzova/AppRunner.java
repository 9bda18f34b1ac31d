package com.lanmerix.Olgamp3.Bouzova;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the app under Robolectric, which only records what the app asks
 * for: it mounts external storage, creates and starts each service that the app starts (one
 * instance a service, destroyed when it stops itself), binds AudioCacheService, runs the app's
 * AsyncTasks, and idles the main looper until nothing is pending.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cacheService;
    ActivityController<Audio519660> activity;
    private final PausedExecutorService tasks = new PausedExecutorService();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<Looper> workers = new ArrayList<>();
    private int startId;

    AppRunner() throws ReflectiveOperationException {
        // A new process: of an earlier run only the app's files are left.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioCacheService.registerCache("audio_cache", null);
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        AudioService.currentPlaylist = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The system creates a service that is bound with BIND_AUTO_CREATE.
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cacheService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.get().onBind(null));
    }

    Audio519660 launch() {
        activity = Robolectric.buildActivity(Audio519660.class).setup();
        settle();
        return activity.get();
    }

    /**
     * Ends the run as the end of the process would: the activity is closed, then the services.
     */
    void close() {
        activity.pause().stop().destroy();
        settle();
        cacheService.destroy();
        services.remove(AudioCacheService.class.getName());
        settle();
    }

    /**
     * Hands each service start that the app asked for to its service, creating it when needed.
     */
    boolean startServices() throws ReflectiveOperationException {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue; // Robolectric lists the bind among the starts; it is served already.
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
                if (service.get() instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    workers.add((Looper) looper.get(service.get()));
                }
            }
            lastStartIds.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
        return started;
    }

    /**
     * Runs the app until it waits for nothing: services, their worker threads, AsyncTasks and the
     * main looper.
     */
    void settle() {
        try {
            for (int round = 0; round < 1000; round++) {
                boolean busy = startServices();
                for (Looper worker : workers) {
                    await(worker);
                }
                busy |= tasks.runAll() > 0;
                busy |= !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                stopServices();
                if (!busy) {
                    return;
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("The app never came to rest");
    }

    // Waits until the worker has handled all that was queued for it, or has ended.
    private static void await(Looper worker) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        if (worker.getThread().isAlive() && new Handler(worker).post(done::countDown)) {
            done.await(30, TimeUnit.SECONDS);
        } else {
            worker.getThread().join(30000);
        }
    }

    // Destroys each service that stopped itself after its latest start.
    private void stopServices() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator();
                it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (shadow.isStoppedBySelf() && lastStartIds.get(entry.getKey()) == shadow.getStopSelfId()) {
                it.remove();
                entry.getValue().destroy();
            }
        }
    }

    /**
     * Long-presses a row of the list and taps an entry of its context menu.
     */
    void choose(int row, int entry) {
        ListView list = activity.get().findViewById(R.id.list);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(entry);
    }

    /**
     * Keeps the local broadcasts with these actions, as they are sent.
     */
    List<Intent> record(String... actions) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * What each row of the list shows.
     */
    List<String> rows() {
        ListView list = activity.get().findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frames
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText()).trim());
        }
        return rows;
    }

    /**
     * The last part of each broadcast's action, such as SAVED.
     */
    static List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Writes the playlist's tracks as small MP3 files (silent MPEG-1 layer III frames) of
     * different lengths into a folder for the audio host.
     */
    static File writeTracks(File folder) throws IOException {
        folder.mkdirs();
        String[] names = {"morning.mp3", "river.mp3", "evening.mp3"};
        for (int i = 0; i < names.length; i++) {
            byte[] track = new byte[417 * 20 * (i + 1)];
            for (int frame = 0; frame < track.length; frame += 417) {
                track[frame] = (byte) 0xFF;
                track[frame + 1] = (byte) 0xFB;
                track[frame + 2] = (byte) 0x90;
                track[frame + 3] = (byte) 0x64;
            }
            Files.write(new File(folder, names[i]).toPath(), track);
        }
        return folder;
    }
}
