package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved playlist, expands the current playlist into a new one, or saves it. Uses an IntentService
 * to handle requests serially in a background thread. When the work is finished or errors a broadcast
 * message is sent with details. Listen for broadcast messages to know when the work is complete.
 */
public class Podcast18264_PlaylistManager extends IntentService {

    /** Intent. Action constant for loading a saved playlist into memory. Optional extra: the
     * max acceptable age of a saved playlist in milliseconds, in extra MAX_AGE_MILLISECS. If it's older
     * than this the status becomes STALE and it is not loaded. **/
    static final String LOAD_ACTION = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.LOAD";

    /** Intent. Action constant for expanding the current playlist from string array resources. If the
     * SAVE_AFTER_EXPANDING extra is true the expanded playlist is saved to the file named in the
     * FILENAME extra. **/
    static final String EXPAND_ACTION = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.EXPAND";

    /** Intent. Action constant to save the current playlist to a file. Pass the filename in the FILENAME
     * extra. **/
    static final String SAVE_ACTION = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.SAVE";

    /** Intent. Action constant to cancel any running operations. **/
    static final String CANCEL_ACTION = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.action.CANCEL";

    /** Intent. Extra. Used in loading actions to specify the maximum age of the saved file
     * in milliseconds for it to remain fresh. After this it is stale. **/
    static final String MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent. Extra. Used in actions and broadcasts to specify the filename **/
    static final String FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";

    /** Intent. Extra. Used in expand actions to specify the string array resource ID of the files **/
    static final String FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";

    /** Intent. Extra. Used in expand actions to specify the string array resource ID of the titles **/
    static final String TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent. Extra. Used in expand actions to specify the string array resource ID of the descriptions **/
    static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent. Extra. Used in expand actions to specify the string array resource ID of the track types **/
    static final String TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent. Extra. Used in expand actions to request saving the expanded playlist to FILENAME **/
    static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent. Extra. Used in broadcasts to indicate what playlist the broadcast is for **/
    static final String PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent. Extra. Used in error and not loaded broadcasts to indicate what the playlist status is **/
    static final String STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    /** Name of the shared preferences file that stores the status **/
    private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager";

    /** Shared preference constant that stores the status of the current task **/
    static final String PREFS_KEY_STATUS = "STATUS";

    /** Intent. Broadcast action when playlist is successfully loaded up **/
    static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent. Broadcast action when playlist is not loaded up **/
    static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent. Broadcast action when playlist is saved **/
    static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent. Broadcast action when playlist is expanded **/
    static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent. Broadcast action when playlist cannot be loaded, expanded or saved **/
    static final String ERROR_BROADCAST = "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /** The current playlist. **/
    private static Playlist currentPlaylist;

    // Set when a CANCEL request arrives
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Podcast18264_PlaylistManager() {
        super("Podcast18264_PlaylistManager");
    }

    /**
     * Creates an intent that loads the named saved playlist regardless of its age. When the loading
     * is complete a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast message will be sent
     * notifying the outcome.
     * @param filename Name of the playlist file to load
     * @return The intent to pass to the service for loading the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Podcast18264_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 means the file loads whatever its age. Without this extra, onHandleIntent uses its
        // one-day default (24 * 60 * 60 * 1000 = 86400000 ms).
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Creates a loader and loads the saved file. Will not check that status is in good state before
     * processing. Will only load file if it is fresh. On status set to FRESH also passes the
     * playlist to AudioService.
     * @param filename
     * @param maxAgeMilliseconds Max age in milliseconds when the playlist is stale. Pass 0 to load it
     * always.
     * @return The loaded playlist or NULL if could not load it or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {

        Playlist playlist = null;

        // Stored in the field so a CANCEL request or onDestroy can reach the loader that is
        // currently running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before loading, so the time spent reading the file does not add to
                // the playlist's age.
                long currTime = System.currentTimeMillis();
                loader.load(this, filename);

                // Only use the loaded data if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long timeSinceSaved = currTime - loader.timestamp;
                    // Example: with a max of 86400000 and a save 3600000 ms ago, the playlist is
                    // fresh. A negative age (saved time later than now) is stale unless
                    // maxAgeMilliseconds <= 0, which always counts as fresh.
                    boolean fresh = maxAgeMilliseconds <= 0 || (timeSinceSaved >= 0 && timeSinceSaved <= maxAgeMilliseconds);

                    if (fresh) {
                        // Loaded. Process using the loader's data
                        playlist = loader.readPlaylist(this);
                        // Status is FRESH before AudioService receives the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the saved preferences file.
     * @param context
     * @return The value or UNKNOWN if not found
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // The stored string must be an enum constant name, or valueOf throws
            // IllegalArgumentException. Renaming PlaylistStatus constants breaks statuses that
            // were already saved.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Key prefix of this manager.
     * @return The key
     */
    public static String getKeyPrefix() {
        // Matches the prefix of the action and broadcast names above, but not the extras, which
        // omit "Podcast18264.".
        return "com.mivorio.dev430593.app473830.Podcast18264.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing. While status is SAVING, onDestroy leaves
            // it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns here so the error path below runs only on invalid input or an
                // IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is what broadcasts report, and the preferences are what the static is* queries
        // read. Both must change together.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Broadcast playlist was successfully saved
     * @param filename The filename the playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the error
     * @param filename The filename to load or save the playlist from. May be null.
     * @param playlistId The ID of the playlist. May be null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status at send time, so callers must call setStatus before broadcastError.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the saved preferences rather than the instance field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent only runs after onCreate, so every broadcast sees this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Process the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0.
                final long maxAgeMilliSeconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist resultPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Cancelled loading or queueing?
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Playlist loaded? Broadcast
                    else if (resultPlaylist != null) {
                        broadcastPlaylistLoaded(filename, resultPlaylist);
                    }
                    // Playlist not loaded? Broadcast
                    else {
                        broadcastPlaylistNotLoadedError(filename);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // We must have a current playlist
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = oldPlaylist.id;

                    // All four array IDs are required. With the default 0, getStringArray throws
                    // Resources.NotFoundException.
                    int mp3FilesId = intent.getIntExtra(FILES_RES_ID, 0);
                    int mp3TitlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int mp3DescriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int mp3TypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    Playlist newPlaylist = null;
                    // A null filename still passes this test; savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean save = ! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Create the expander for the current playlist
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                // Load and process values
                                String[] files = resources.getStringArray(mp3FilesId);
                                String[] titles = resources.getStringArray(mp3TitlesId);
                                String[] descriptions = resources.getStringArray(mp3DescriptionsId);
                                String[] types = resources.getStringArray(mp3TypesId);

                                // Copy the current playlist's properties to the expander
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;

                                newPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Is it cancelled now? Check again
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Set the playlist
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. broadcastPlaylistExpanded then
                        // makes the new one current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);

                        // Saving comes after the expanded broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request reaches the worker thread,
                // not when it was queued.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                // Cancel any loading or saving
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel any processing with expanding
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service. onDestroy then also cancels any pending or running loader and
                // expander.
                stopSelf();
            }
        }

        // Still passed to super, so every intent, including CANCEL, is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast playlist was successfully loaded and make it the current playlist
     * @param filename The filename the playlist was loaded from.
     * @param playlist The loaded playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Playlist was not loaded, for example because it is stale or missing
     * @param filename
     */
    private void broadcastPlaylistNotLoadedError(final String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason at send time, such as STALE or NOT_FOUND.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast playlist was successfully expanded and make it the current playlist
     * @param playlist The expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
