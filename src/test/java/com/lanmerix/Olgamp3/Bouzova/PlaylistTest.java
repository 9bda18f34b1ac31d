/*
 * Tests the playlist manager service by the broadcasts it sends. Each test starts with a fresh
 * AppRunner and records the broadcast actions it cares about before anything runs, so nothing sent
 * during launch or service work is missed. It then starts the service with action intents, calls
 * settle, and checks the order of the recorded actions and their STATUS extra. The first test
 * launches twice: the second launch must find the file that the first launch saved.
 */
package com.lanmerix.Olgamp3.Bouzova;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Service actions are this prefix plus ".action.X" and broadcasts are this prefix plus
     * ".broadcast.X"; extra keys use EXTRA below, for example EXTRA + "STATUS".
     */
    private static final String MANAGER = "com.lanmerix.Olgamp3.Bouzova.Audio519660.PlaylistManager";
    private static final String EXTRA = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.";
    /**
     * These are the expected list rows in order, and index 2 is also checked against the third
     * track of AudioService.currentPlaylist.
     */
    private static final List<String> TITLES = List.of("Morning Song", "River Dance", "Evening Waltz");

    private AppRunner runner;

    @Before
    public void newProcess() throws Exception {
        runner = new AppRunner();
    }

    /**
     * An explicit intent aimed at the service class, so manager(".action.CANCEL") carries the
     * action MANAGER + ".action.CANCEL".
     */
    private Intent manager(String action) {
        return new Intent(MANAGER + action, null, runner.app, Audio519660_PlaylistManager.class);
    }

    @Test
    public void theFirstStartBuildsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        // On a first start with no saved file, the order must be NOT_LOADED with status NOT_FOUND,
        // then EXPANDED, then SAVED.
        List<Intent> first = runner.record(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + ".broadcast.PLAYLIST_EXPANDED", MANAGER + ".broadcast.PLAYLIST_SAVED");
        runner.launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppRunner.actions(first));
        assertEquals("NOT_FOUND", first.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(TITLES.get(2), AudioService.currentPlaylist.tracks.get(2).title);
        assertEquals(TITLES, runner.rows());
        // Closing before replacing the runner ends the first start, so the second AppRunner at 45
        // starts over with only what the first one left on disk.
        runner.close();

        runner = new AppRunner();
        List<Intent> next = runner.record(MANAGER + ".broadcast.PLAYLIST_LOADED", MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
        runner.launch();
        // Only PLAYLIST_LOADED may appear, so a load on this start that fails and falls back to
        // building the playlist makes the test fail.
        assertEquals(List.of("PLAYLIST_LOADED"), AppRunner.actions(next));
        assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.getStatus(runner.app));
        assertEquals(TITLES.get(2), AudioService.currentPlaylist.tracks.get(2).title);
        assertEquals(TITLES, runner.rows());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        List<Intent> errors = runner.record(MANAGER + ".broadcast.ERROR");
        // CANCEL goes before LOAD, and the load must then end in an ERROR broadcast whose status
        // is CANCELLED_LOADING.
        runner.app.startService(manager(".action.CANCEL"));
        runner.app.startService(Audio519660_PlaylistManager.createLoadIntent(runner.app, "playlist"));
        runner.settle();
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));

        // EXPAND needs a current playlist, so one built from an Expander with nothing expanded is
        // set first.
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("playlist", "Songs").toPlaylist());
        runner.app.startService(manager(".action.CANCEL"));
        runner.app.startService(manager(".action.EXPAND"));
        runner.settle();
        // Index 1 is the second ERROR, the one sent for the cancelled expansion.
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadsThatFindNoUsablePlaylist() throws Exception {
        List<Intent> seen = runner.record(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED", MANAGER + ".broadcast.ERROR");
        // The file holds one int that the load rejects: the load answers PLAYLIST_NOT_LOADED and
        // sends no ERROR.
        try (DataOutputStream dos = new DataOutputStream(runner.app.openFileOutput("playlist", Context.MODE_PRIVATE))) {
            dos.writeInt(99);
        }
        runner.app.startService(Audio519660_PlaylistManager.createLoadIntent(runner.app, "playlist"));
        runner.settle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), AppRunner.actions(seen));

        // A playlist saved by ACTION_SAVE is older than a max age of 1 ms allows.
        Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("playlist", "Songs")
                .expand(new String[]{"http://localhost/a.mp3"}, new String[]{"A"}, new String[]{"a"},
                        new String[]{"audio/mpeg"}).toPlaylist());
        runner.app.startService(manager(".action.SAVE").putExtra(EXTRA + "FILENAME", "playlist"));
        runner.settle();
        assertEquals(PlaylistStatus.SAVED, Audio519660_PlaylistManager.getStatus(runner.app));
        // Sleeping 10 ms makes the saved file at least 10 ms old when the 1 ms limit below is
        // checked.
        Thread.sleep(10);
        runner.app.startService(Audio519660_PlaylistManager.createLoadIntent(runner.app, "playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        runner.settle();
        assertEquals("STALE", seen.get(1).getStringExtra(EXTRA + "STATUS"));

        // An empty file name gives an ERROR with ERROR_LOADING, not a third NOT_LOADED.
        runner.app.startService(Audio519660_PlaylistManager.createLoadIntent(runner.app, ""));
        runner.settle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), AppRunner.actions(seen));
        assertEquals("ERROR_LOADING", seen.get(2).getStringExtra(EXTRA + "STATUS"));
    }
}
