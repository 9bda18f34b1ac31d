package com.lanmerix.Olgamp3.Bouzova;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The manager for importing and saving playlists for Audio519660.
 */
public class Audio519660_PlaylistManager extends IntentService {
    /*
     * Local constants.
     */
    private static final String PLAYLIST_MANAGER = "com.lanmerix.Olgamp3.Bouzova.Audio519660.PlaylistManager";

    /**
     * Full action names are PLAYLIST_MANAGER followed by one of these suffixes, and receivers must
     * match that full string.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ".broadcast.ERROR";

    private static final String ACTION_CANCEL = ".action.CANCEL";
    private static final String ACTION_EXPAND = ".action.EXPAND";
    private static final String ACTION_LOAD = ".action.LOAD";
    private static final String ACTION_SAVE = ".action.SAVE";

    private static final String EXTRA_PLAYLIST_ID
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.lanmerix.Olgamp3.Bouzova.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Drop point to store the playlist passed from the client class for later processing.
    private static Playlist currentPlaylist;

    // An implementation of the local broadcast manager.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The playlist file currently being worked on.
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Expander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Initialize with false and only set to true when the cancel intent is processed in onStartCommand().
    private volatile boolean cancelled;

    /**
     * Service initialization method
     */
    public Audio519660_PlaylistManager() {
        // IntentService handles queued intents one at a time, in order, on a worker thread with
        // this name.
        super("Audio519660_PlaylistManager");
    }

    /**
     * Creates the intent for the load file action.
     *
     * @param context The context sending the command.
     * @param fileName The name of the playlist file to load.
     * @return The intent corresponding to the command.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // This intent always sets a max age of 0, which turns off the freshness check. The 24-hour
        // default in onHandleIntent applies only to intents without the extra.
        Intent intent = new Intent(PLAYLIST_MANAGER + ACTION_LOAD, null, context,
                Audio519660_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Default to 0 to allow any data to load.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles an ACTION_LOAD in the provided background thread with the provided
     * parameters.
     *
     * @param fileName   The name of the file to load.
     * @param maxAge The age that the playlist file can be before getting discarded.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        // A new PlaylistFile per load lets a cancel from onStartCommand reach the file that is
        // currently being read.
        playlistFile = new Playlist.PlaylistFile();

        if (null != playlistFile) {
            try {
                long savedTimestamp;
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                savedTimestamp = playlistFile.timestamp;
                // A cancelled or failed load leaves the result null and does not change the status
                // here.
                if (!playlistFile.isCancelled() &&
                        !(Playlist.PlaylistFile.State.FAILED == playlistFile.state)) {

                    // The playlist file has been successfully loaded
                    // and no errors have occurred.
					/*
                     * Check the load timestamp (and therefore, the saved timestamp)
					 * to see if the file is suitably fresh.
					 */
                    // Find the difference between the time now and
                    // the timestamp for the file.
                    long age = now - savedTimestamp;

                    // If we are checking age
                    // check if we are within the allowable time period.
                    boolean isFresh = (maxAge <= 0) || (0 <= age && age <= maxAge);

                    // The file is suitably fresh.
                    if (isFresh) {

                        // Wrap the loaded file in a new Playlist.
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist whose load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {

                        // The file is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {

                // The file was not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {

                // Error accessing the file.
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets the status of the playlist manager.
     *
     * @return the status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status comes from SharedPreferences, so callers can read it even when the service is not
        // running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                String prefStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // A stored name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefStatus);
            }
        }

        return status;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // A static field shared with clients: ACTION_SAVE and ACTION_EXPAND read it, and
        // successful loads and expansions replace it.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks if the current playlist is being expanded.
     *
     * @return <code>true if the current playlist is being expanded</code>.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio519660_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the current playlist is being loaded or expanded.
     *
     * @return <code>true if the current playlist is being loaded
     * or expanded</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio519660_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the current playlist is being saved or expanded.
     *
     * @return <code>true if the current playlist is being saved
     * or expanded</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio519660_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the action prefix string for the class, so clients can use it to subscribe
     * to the broadcasts fired by this class for different PlaylistManager states.
     *
     * @return The action prefix string for subscribing to state change broadcasts.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Creates a Playlist.PlaylistFile from the passed Playlist and saves it,
     * firing appropriate broadcasts if there is an error or if
     * the playlist saves successfully.
     *
     * @param plist The Playlist to save.
     * @param fileName The file name to save the playlist to.
     */
    private void savePlaylist(Playlist plist, String fileName) {
        // A null playlist or a null or empty file name writes nothing and reports ERROR_SAVING.
        if (null == plist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(plist);

            // Check if there was an error.
            if (null != playlistFile) {
                try {
                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                    DataOutputStream dos = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name in the app's
                        // private files directory.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException ioexception) {
                        // FAILED is set before rethrowing, so onDestroy no longer sees the file as
                        // in progress.
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw ioexception;
                    } finally {
                        // An IOException from flush or close also reaches the outer catch and is
                        // reported as a save error. The stream is closed even when flush fails.
                        if (null != dos) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // This point is reached only when the write, flush and close all succeed.
                    setStatus(PlaylistStatus.SAVED);

                    // Start the action to fire on being saved successfully.
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_MANAGER + BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException ioex) {

                    // Start the action to fire on an error saving.
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the current status of the playlist manager.
     *
     * @param newStatus the new status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is also written with commit(), which is synchronous, so the static getters
        // see the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     *
     * @param fileName the playlist file name
     * @param playlistId the playlist id
     */
    private void broadcastError(String fileName, String playlistId) {
        // Start the intent to broadcast an error.
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed. File name and id are added
        // only when they are not null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    /*
     * Unless the playlist is being saved, cancel a file operation in progress.
     * An expansion in progress is always cancelled.
     */
        if (PlaylistStatus.SAVING != status) {
            if (null != playlistFile &&
                    (Playlist.PlaylistFile.State.LOADING == playlistFile.state ||
                            Playlist.PlaylistFile.State.SAVING == playlistFile.state)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (null != playlistExpander &&
                (Playlist.Expander.State.PENDING == playlistExpander.state ||
                        Playlist.Expander.State.RUNNING == playlistExpander.state)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel intent as soon as it is received.
     *
     * @param intent The current intent.
     * @param flags Flags.
     * @param startId The starting intent ID.
     * @return The return status of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while another intent is still being handled. The queued cancel intent then does
        // nothing in onHandleIntent.
        if (null != intent &&
                (PLAYLIST_MANAGER + ACTION_CANCEL).equals(intent.getAction())) {
            // Nothing resets this flag, so every later load or expansion handled by this service
            // instance is reported as cancelled.
            cancelled = true;
            if (null != playlistFile) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets up parameters and actions to carry out based on the
     * Intent that is received, such as load, save or expand.
     * Then fires appropriate broadcasts based on the results of the operation.
     *
     * (Code in this service is run in a thread separate from the thread that initiated
     * this class.)
     *
     * @param intent The intent received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Get the age of the file in milliseconds,
                // defaulting to 24 hours in case the parameter
                // was not added.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist plist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load has finished, so even a completed
                    // load is reported as CANCELLED_LOADING.
                    if (cancelled
                            || (null != playlistFile && playlistFile.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != plist) {
                        if (null != plist) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_MANAGER
                                    + BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the loaded playlist.
                            setCurrentPlaylist(plist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_MANAGER + BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers whether the file was STALE, NOT_FOUND or
                        // ERROR_LOADING. A load that failed without an exception still shows
                        // LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if ((PLAYLIST_MANAGER + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist incoming = getCurrentPlaylist();
                if (null == incoming) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Missing resource extras default to 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null file name still reads the save flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incoming.id);
                    } else if (null != incoming) {
                    /*
                     * Assume conclusion of expansion success unless there was
                     * a problem.
                     */
                        Resources resources = getResources();
                        if (null != resources) {
                            playlistExpander = new Playlist.Expander(incoming.id, incoming.title);
                            if (null != playlistExpander) {

                                // Fully expand the playlist.
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(typesId);

                                playlistExpander.description = incoming.description;
                                playlistExpander.artwork = incoming.artwork;
                                playlistExpander.category = incoming.category;
                                playlistExpander.extras = incoming.extras;

                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // The expander's cancellation is checked first, so a cancelled expansion is
                    // never reported as expanded.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incoming.id);
                    } else if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (null != newPlaylist) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_MANAGER + BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers see it through getCurrentPlaylist.
                            setCurrentPlaylist(newPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (save) {
                            // The save runs after the EXPANDED broadcast, and the status then
                            // moves to SAVING and on to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incoming.id);
                    }
                }
            } else if ((PLAYLIST_MANAGER + ACTION_SAVE).equals(action)) {
                // SAVING is set before the save starts, so an onDestroy during the save does not
                // mark the file cancelled.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if ((PLAYLIST_MANAGER + ACTION_CANCEL).equals(action)) {

                // Cancellation is handled in onStartCommand as soon as it is received.
            }
        }
    }
}
