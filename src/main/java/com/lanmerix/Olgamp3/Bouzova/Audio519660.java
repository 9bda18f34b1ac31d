/*
 * Shows the playlist's tracks in a two-line list: each row has the title, and once the audio cache
 * service is bound, the track's cache status. onCreate registers one local receiver for playlist
 * and cache broadcasts, asks the playlist manager to load the saved playlist, and starts and binds
 * the cache service. A PLAYLIST_NOT_LOADED broadcast makes it build a playlist from resource
 * arrays and ask for it to be expanded and saved. A long press offers three things: queue a
 * download, delete the cached copy, or look up the track's tags, which listener classes write into
 * the track fields for dialog 2. Each onStop asks the service to save the cache if it changed.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: the playlist's tracks, with their audio cache status.
 */
public class Audio519660 extends Activity {
    /**
     * The name under which the playlist is loaded, expanded and saved.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file the bound service is switched to once it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";

    // Context menu entries.
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_TRACK_INFO = 3;

    // Dialog ids: 2 shows a track's information, 3 shows that it is being looked up.
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SEARCHING = 3;

    // The track information that dialog 2 shows.
    String searchQuery;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    boolean trackInfoReady;
    private String trackInfoText;
    /**
     * Kept only while a fetch may still be running, so that onDestroy can cancel it.
     */
    private FetchTask fetchTask;

    /**
     * Null until the service binds and again after it disconnects; every use checks for null
     * first.
     */
    private AudioCacheService cacheService;
    private ArrayAdapter<AudioItem> adapter;

    /**
     * Three actions get their own branch. The other five in the filter (PLAYLIST_LOADED,
     * PLAYLIST_EXPANDED and the cache's LOADED, DOWNLOADED and DELETED) all rebuild the list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same prefix builds the filter in onCreate, so these strings match the registered
            // actions.
            String prefix = Audio519660_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                Toast.makeText(Audio519660.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else if ("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ERROR".equals(action)) {
                // A bare error, such as a missing cache file on the first start, shows nothing.
                String message = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.ERROR_MESSAGE");
                if (message != null) {
                    Toast.makeText(Audio519660.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // A playlist was loaded or expanded, or the audio cache changed.
                showPlaylist();
            }
        }
    };

    /**
     * Ignores which file changed and redraws every visible row, so each row picks up its current
     * status.
     */
    private final AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * On connect it installs the status listener and selects this screen's cache file. It then
     * redraws, because rows drawn before binding show an empty status line.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the generic ServiceBinder, so the service must hand back that
            // type.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setStatusListener(statusListener);
            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes getView and the context menu skip the service until it
            // binds again.
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The second line shows the status name, e.g. "DOWNLOADED", and stays empty when the
        // service isn't bound or the track has no cache entry.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; a new one is inflated only when the list gives none.
                View row = (convertView != null) ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                AudioItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        (cacheService != null && cacheService.hasItem(item.location))
                                ? cacheService.getItem(item.location).status.name() : "");
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        registerForContextMenu(list);

        // The receiver is registered before the load and cache services start, so their first
        // broadcasts can't arrive unheard.
        String prefix = Audio519660_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.LOADED");
        filter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.DELETED");
        filter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ERROR");
        // Broadcasts that carry CATEGORY_DEFAULT, as CacheWorker.result builds them, match only a
        // filter that lists every one of their categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy.
        startService(new Intent("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The cache is written each time the screen leaves view. ONLY_IF_CHANGED lets the service skip
     * the write when nothing changed.
     */
    @Override
    protected void onStop() {
        Intent save = new Intent("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.SAVE_CACHE", null, this,
                AudioCacheService.class);
        save.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.ONLY_IF_CHANGED", true);
        startService(save);
        super.onStop();
    }

    /**
     * A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a fetch still running
     * can't show dialogs on this finished activity. The status listener is removed before
     * unbinding, so the service stops redrawing this adapter.
     */
    @Override
    protected void onDestroy() {
        if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            fetchTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (cacheService != null) {
            cacheService.setStatusListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * A null current playlist leaves the list empty.
     */
    private void showPlaylist() {
        adapter.clear();
        Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            adapter.addAll(playlist.tracks);
        }
    }

    /**
     * With no saved playlist, builds it from the app's arrays and saves it.
     */
    private void expandPlaylist() {
        // Before the service builds the playlist from the four resource arrays, an Expander
        // playlist is made current. When the PLAYLIST_EXPANDED broadcast arrives, the receiver
        // refreshes the list. SAVE_AFTER_EXPANDING asks for the result to be saved under the same
        // file name.
        Audio519660_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander(PLAYLIST_FILENAME, getString(R.string.app_name)).toPlaylist());
        Intent expand = new Intent("com.lanmerix.Olgamp3.Bouzova.Audio519660.PlaylistManager.action.EXPAND", null, this,
                Audio519660_PlaylistManager.class);
        expand.putExtra("com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        expand.putExtra("com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra("com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra("com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra("com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The item ids are the MENU_ constants that onContextItemSelected switches on.
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_DELETE, 0, R.string.delete_from_cache);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu is registered only for the list, so its info holds the pressed row's adapter
        // position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        AudioItem item = adapter.getItem(info.position);
        switch (menuItem.getItemId()) {
            case MENU_DOWNLOAD:
                // With no bound service, download and delete do nothing, but the selection still
                // counts as handled.
                if (cacheService != null) {
                    cacheService.queueDownload(item.location);
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(item.location);
                }
                return true;
            case MENU_TRACK_INFO:
                // The ready flag is cleared and the progress dialog shown before the search
                // starts, so a fast answer finds both in place.
                trackInfoReady = false;
                showDialog(DIALOG_SEARCHING);
                TrackSearch.search(item, new ItemSearchListener(this, item));
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The Activity builds a dialog once per id and reuses it. Title and message are read only
     * here, so dialog 2 must be removed before each show, or it repeats the previous track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SEARCHING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fetches the track's tags, or shows what the item tells when there is nothing to fetch.
     */
    static void fetchTrackInfo(Audio519660 owner, AudioItem item, FetchTask task) {
        // With no task, ShowItemInfo's run is called directly on the caller's thread. Otherwise
        // the task is stored first, so that onDestroy can cancel it while it runs.
        if (task == null) {
            new ShowItemInfo(owner, item).run();
        } else {
            owner.fetchTask = task;
            task.fetch(new FetchedTrackInfoListener(owner, item), new ShowTrackInfoError(owner));
        }
    }

    /**
     * Composes dialog 2's text from the track fields.
     */
    static void composeTrackInfoText(Audio519660 owner) {
        // The format receives artist, album, year, comment and location in that order; the title
        // goes to the dialog title instead. Call this only after all five fields are set.
        owner.trackInfoText = owner.getString(R.string.track_info_text, owner.trackArtist, owner.trackAlbum,
                owner.trackYear, owner.trackComment, owner.trackLocation);
    }

    /**
     * Drops the old dialog 2, so that it is built afresh.
     */
    static void removeTrackInfoDialog(Audio519660 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Forgets the finished fetch task.
     */
    static void forgetFetchTask(Audio519660 owner) {
        // Once the fetch has reported, onDestroy has nothing left to cancel.
        owner.fetchTask = null;
    }
}
