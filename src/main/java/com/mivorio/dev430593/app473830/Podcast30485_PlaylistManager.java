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
 * Service that loads, expands and saves the current playlist in the background, persists its status
 * and broadcasts the outcome of each operation. Running operations can be cancelled.
 */

public class Podcast30485_PlaylistManager extends IntentService {

    /**
     * Static, so every instance of this service and every caller of getCurrentPlaylist and
     * setCurrentPlaylist share one playlist. In this class it is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent runs on the IntentService worker thread, while
     * onStartCommand and onDestroy run on the main thread and read or cancel the same state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared in this class. Every later load or expand
     * handled by the same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent falls
     * back to a one day limit.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent statusIntent = new Intent(ACTION_LOAD, null, context, Podcast30485_PlaylistManager.class);

        statusIntent.putExtra(EXTRA_FILENAME, fileName);
        // The cast makes putExtra store a long, which getLongExtra requires; an int extra would be
        // ignored and the default used.
        statusIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return statusIntent;
    }

    // broadcast intent actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.ERROR";

    // intent actions
    public static final String ACTION_LOAD =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.CANCEL";

    // playlist status extra
    public static final String EXTRA_STATUS =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    // persisted preferences for loading/expanding/saving playlists
    public static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager";

    // the file name of the playlist
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";

    // the id of the playlist
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

    // maximum age of a cached playlist file in milliseconds
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // file arrays for local folder playlists
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Podcast30485_PlaylistManager() {
        super("Podcast30485_PlaylistManager");
    }

    /**
     * Returns the current status of the PlaylistManager.
     *
     * @param wrapper Context or context wrapper. This is required to access the persisted preferences.
     *
     * @return The current PlaylistStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // If no status has ever been persisted, the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the key that setStatus writes.
        final String STATUS_KEY = "STATUS";

        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // If the stored string is not the name of a PlaylistStatus constant, valueOf throws
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Gets the prefix shared by this service's action and broadcast names.
     */
    public static String getPrefsName() {
        // Equals PREFS_NAME followed by a dot. The ACTION_ and BROADCAST_ names start with it, but
        // the EXTRA_ names do not.
        return "com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist.
     *
     * @param fileName The name of the file to load the playlist from.
     * @param maxPlaylistFileAgeMillis The maximum age of the playlist file to load in milliseconds.
     *                                 If the value is <= 0 there will be no age restriction imposed.
     */
    private Playlist loadPlaylist(final String fileName, final long maxPlaylistFileAgeMillis) {
        Playlist result = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the file age is measured from when the load started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If open was cancelled or failed, the result stays null. A failure is reported as
                // ERROR_LOADING; a cancel leaves the status for the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one day default of 86,400,000 ms: a file written 10 hours
                    // ago has an age of 36,000,000 and is read. A timestamp in the future gives a
                    // negative age, which is rejected unless there is no limit.
                    final long fileAge = (now - loader.timestamp);
                    if (maxPlaylistFileAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxPlaylistFileAgeMillis)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file is not read, so null is returned and the caller broadcasts
                        // NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the playlist file to the specified file name.
     *
     * @param playlist The playlist object
     * @param fileName The playlist file
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;

        // A null playlist, or a null or empty file name, skips straight to the ERROR_SAVING
        // branch.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Covers both invalid input and an IOException. The error broadcast carries no playlist
        // id.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the current status.
     */
    private void setStatus(final PlaylistStatus status) {
        final String STATUS_KEY = "STATUS";
        // The field is updated first, then persisted for readStatus callers.
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    /**
     * Sends a playlist saved broadcast.
     */
    private void broadcastSaved(final String fileName) {
        final Intent notifyPlaylistBroadcastIntent = new Intent();
        notifyPlaylistBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        notifyPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyPlaylistBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(notifyPlaylistBroadcastIntent);
    }

    /**
     * Permanently persists the current status to shared preferences.
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so readStatus sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Creates an error broadcast.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent notifyPlaylistBroadcastIntent = new Intent();
        notifyPlaylistBroadcastIntent.setAction(BROADCAST_ERROR);

        notifyPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the reason for the error, so callers set it before calling this.
        notifyPlaylistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            notifyPlaylistBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            notifyPlaylistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(notifyPlaylistBroadcastIntent);
    }

    /**
     * Returns the playlist object for the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility method to determine if the PlaylistManager is currently expanding a playlist.
     *
     * @param wrapper Context or context wrapper. This is required to access the persisted status preference.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to determine if the PlaylistManager is currently loading or expanding a playlist.
     *
     * @param wrapper Context or context wrapper. This is required to access the persisted status preference.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to determine if the PlaylistManager is currently saving a playlist.
     * An added expanding check is made because the status doesn't change to save in the case of an
     * expand and save operation until the expansion is complete.
     *
     * @param wrapper Context or context wrapper. This is required to access the persisted status preference.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; any other status cancels an
        // active load or save.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int. It is used only when
        // EXTRA_MAX_AGE_MILLISECS is absent.
        final long defaultMaxCachedFileAgeMillis = 1000 * 60 * 60 * 24; // one day
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the file name is checked, so isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxCachedFileAgeMillis);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist newPlaylist = loadPlaylist(fileName, maxPlaylistFileAgeMillis);
                    // Cancellation is checked after loading finishes. Even a playlist that was
                    // read in full is then discarded and reported as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            // send notification that playlist has been loaded
                            final Playlist playlist = newPlaylist;
                            if (playlist != null) {
                                final Intent notifyPlaylistLoadedIntent = new Intent();
                                notifyPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                                notifyPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                notifyPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                notifyPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(notifyPlaylistLoadedIntent);
                            }
                        } else {
                            final Intent notifyPlaylistNotLoadedIntent = new Intent();
                            notifyPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            notifyPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            notifyPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(notifyPlaylistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before any checks, so isSavingOrExpanding stays true until a following save
                // takes over.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist thePlaylist = currentPlaylist;
                if (thePlaylist != null) {
                    final String playlistId = thePlaylist.id;
                    Playlist playlist = null;
                    final Resources resources = getResources();

                    // All four ids must be supplied. A missing one stays 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; if saving is requested, savePlaylist then
                    // ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                        return;
                    } else if (thePlaylist != null && resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel the expansion
                        // while it runs.
                        expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
                        if (expander != null) {
                            final String[] audioFiles = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = thePlaylist.artist;
                            expander.imageUrl = thePlaylist.imageUrl;
                            expander.album = thePlaylist.album;
                            expander.genre = thePlaylist.genre;
                            playlist = expander.expand(audioFiles, trackTitles, descriptions, trackTypes).build();
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // send notification that playlist has been expanded
                            // the playlist id is the only data needed as the complete playlist is already
                            // shared memory
                            final Intent notifyPlaylistExpandedIntent = new Intent();
                            notifyPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            notifyPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notifyPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(notifyPlaylistExpandedIntent);
                        }

                        // The save runs only after the EXPANDED broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist, it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // a cancel request takes effect immediately instead of waiting behind the queued work

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, so the flag and the loader and expander states
            // reach the intent already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
