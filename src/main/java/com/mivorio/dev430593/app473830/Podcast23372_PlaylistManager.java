package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app473830.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app473830.Playlist.PlaylistLoader;
import com.mivorio.dev430593.app473830.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background thread
 */
public class Podcast23372_PlaylistManager extends IntentService {
    /**
     * The prefix of the Intent actions and broadcasts of this service. Each action consists of
     * this value followed by a string that defines the action.
     */
    public static String getPrefix() {
        // Only the actions and broadcasts are built from this prefix. The extras and PREFS use
        // their own literal names, so changing the prefix leaves them as they are.
        return "com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.";
    }

    /**
     * Action to load a playlist
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Action to expand the currently loaded playlist
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Action to save the current playlist
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Action to cancel all operations and pending operations
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Broadcast sent from PlaylistManager to publish when a playlist has been successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent from PlaylistManager to publish when a playlist has been successfully expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent from PlaylistManager to publish when a playlist has been successfully saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent from PlaylistManager to publish when a playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent from PlaylistManager to broadcast an error with {@link #EXTRA_STATUS}, with
     * {@link #EXTRA_FILENAME} if applicable, and with {@link #EXTRA_PLAYLIST_ID} if applicable
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /** Extra with the playlist filename (or resource name) */
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";

    /**
     * Extra with a {@link PlaylistStatus} value indicating the current status of the operations
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    /** Extra with the playlist id */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Long value. Zero or a negative value accepts a playlist of any age. If the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is the empty string. A null filename still passes this check,
     * and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * String-array resource ids for ACTION_EXPAND. An absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * SharedPreferences name used by PlaylistManager for storing and retrieving preferences
     */
    public static final String PREFS = "com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager";

    /**
     * SharedPreferences key used by PlaylistManager for storing its current status
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Current status of the PlaylistManager and the Playlists it is responsible for
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The currently loaded playlist (null if not yet loaded)
     */
    private static Playlist currentPlaylist = null;

    /**
     * True to cancel any current and pending operations
     */
    private volatile boolean cancelled;

    /**
     * Playlist loader, retained so that it can be cancelled from other threads
     */
    private volatile PlaylistLoader loader;

    /**
     * Playlist expander, retained so that it can be cancelled from other threads
     */
    private volatile PlaylistExpander expander;

    /**
     * The local broadcast manager used to broadcast PlaylistManager events
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructs a new PlaylistManager service for loading, saving, and expanding playlists in a
     * background thread
     */
    public Podcast23372_PlaylistManager() {
        // This is the worker thread name. IntentService delivers queued intents to onHandleIntent
        // one at a time on that thread.
        super("Podcast23372_PlaylistManager");
    }

    /**
     * Builds a load intent that accepts a stored playlist of any age, because the max age is 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Podcast23372_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // set MAX_AGE to zero to use playlist regardless of age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled. Every broadcast below relies on it being non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. The loader is left alone while SAVING so that a write in progress
     * can finish.
     */
    @Override
    public void onDestroy() {
        // Cancel operation unless saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)  {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop loading if any
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }

                // Stop expanding if any
                if (expander != null) {
                    expander.cancel();
                }

                // Stop and wait for current op to finish in background
                stopSelf();
            }
        }
        // The cancel intent is queued as well, but onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * The following intent actions are understood:
     * <li>{@link #ACTION_LOAD}: load a playlist from the filename or resource in the extra
     * {@link #EXTRA_FILENAME}, and broadcast {@link #BROADCAST_PLAYLIST_LOADED} with the filename
     * and the playlist id if the playlist is loaded successfully, otherwise broadcast
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} with the filename in {@link #EXTRA_FILENAME} and a
     * {@link PlaylistStatus} value in {@link #EXTRA_STATUS}. Playlists older than the maximum age
     * in {@link #EXTRA_MAX_AGE_MILLISECS} are not used.
     * <li>{@link #ACTION_EXPAND}: expand the current playlist with the tracks from the string array
     * resources in {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}, and save it to the
     * filename in {@link #EXTRA_FILENAME} if {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.
     * Broadcast {@link #BROADCAST_PLAYLIST_EXPANDED} if the playlist is expanded successfully,
     * otherwise broadcast {@link #BROADCAST_ERROR} with a {@link PlaylistStatus} value in
     * {@link #EXTRA_STATUS}.
     * <li>{@link #ACTION_SAVE}: save the current playlist to the filename contained in the extra
     * {@link #EXTRA_FILENAME}, and then broadcast {@link #BROADCAST_PLAYLIST_SAVED}, otherwise
     * broadcast {@link #BROADCAST_ERROR} with a {@link PlaylistStatus} value in
     * {@link #EXTRA_STATUS}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // setStatus also persists the status, so other components can poll it through
            // readStatus and isLoading.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // An empty name still goes into the error broadcast, but a null name is left out.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // exit if the operations have been cancelled while loading
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Cancellation wins over a successfully loaded playlist. An expander left
                // cancelled by an earlier operation also counts here.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    // broadcast the event, including the filename and the playlist id
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // store as current playlist before broadcasting so others know
                    // statically
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // broadcast the event, including the filename and status
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It is
                // sent as the enum name.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the shared static once, so a concurrent setCurrentPlaylist call cannot change
            // the playlist during the expansion.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Absent ids stay 0. Resources.getStringArray throws Resources.NotFoundException for
            // an id that names no array.
            int extrasFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int extrasTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int extrasDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int extrasTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean savePlaylistAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expand runs, so that onStartCommand and onDestroy
                    // can cancel it from the main thread.
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] extrasFiles = resources.getStringArray(extrasFilesResId);
                        String[] extrasTitles = resources.getStringArray(extrasTitlesResId);
                        String[] extrasDescriptions = resources.getStringArray(extrasDescriptionsResId);
                        String[] extrasTrackTypes = resources.getStringArray(extrasTrackTypesResId);

                        // copy the resources of the loaded playlist to the expander
                        expander.files = playlist.files;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;

                        // expand with the tracks from the given resources
                        expandedPlaylist = expander.expand(extrasFiles, extrasTitles,
                                                           extrasDescriptions, extrasTrackTypes)
                                .build();
                    }
                }
            }

            // exit if the operations have been cancelled while expanding or if there was an error
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // update service with new playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // broadcast the event, including the playlist id
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // store as current playlist before broadcasting so others know statically
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs after the EXPANDED broadcast. The persisted status then ends as
                // SAVED or ERROR_SAVING, not EXPANDED.
                if (savePlaylistAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // A null current playlist or a null or empty filename makes savePlaylist broadcast
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // save the current playlist to the filename contained in the action extra
            Playlist currentPlaylist = Podcast23372_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads a playlist from the given file or resource.
     *
     * @param nameOrResIdStr the name or id of the resource containing the playlist data
     * @param maxAgeMillisecs the maximum age in milliseconds of a playlist to be used, or zero to
     *                        use the playlist regardless of its age
     * @return the loaded playlist, or null if unsuccessful
     */
    private Playlist loadPlaylist(String nameOrResIdStr, long maxAgeMillisecs) {
        // Stays null on a stale file, a missing file, an IOException, or an early loader stop.
        Playlist playlist= null;

        // start new loader
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            // Example: now 1,000,000 and timestamp 400,000 give an age of 600,000. That is
            // accepted with the default maximum of 86,400,000.
            long currentTimeMillisecs = System.currentTimeMillis();

            // load the playlist file
            loader.load(this, nameOrResIdStr);

            // make sure not canceled
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long ageMillisecs = currentTimeMillisecs - loader.timestamp;
            // reject playlist as too old if the specified max age is non-zero
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // read the playlist
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // update service with new playlist
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or a write failure,
     * ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // don't try to reload the playlist (it's already in memory) just save the file
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast the event, including the filename
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the PlaylistManager service and it's managed Playlist.
     *
     * @param status the status with which to set the playlist
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field is read on the main thread by onDestroy. The persisted copy is read
        // by the static helpers.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        // broadcast the event, including the filename
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error status for a playlist. The status is always included in the extras; a
     * non-null filename and a non-null playlistId are included as well.
     *
     * @param filename the name or resource of the playlist which
     *                 experienced the error, or null to leave it out
     * @param playlistId the id of the playlist which experienced the error, or null to leave it out
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast the status
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcast the event, including the filename and status
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves a PlaylistStatus to preferences.
     *
     * @param key the preference key
     * @param value the status to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * Reads a PlaylistStatus from preferences.
     *
     * @param context the context
     * @return the PlaylistStatus read from preferences, or UNKNOWN if the status could not be read
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS, MODE_PRIVATE);
        // Without the key, the result is UNKNOWN. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return defaultStatus;
        }
        return PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, defaultStatus.name()));
    }

    /**
     * Determines if the playlist manager is loading or expanding a playlist.
     *
     * @param context the context
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist manager is saving or expanding a playlist.
     *
     * @param context the context
     * @return true if the playlist manager is saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion may end in a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist manager is expanding a playlist.
     *
     * @param context the context
     * @return true if the playlist manager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The value is static, so it is shared across service instances. It is null until a load or
     * expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the static current playlist.
     *
     * @param currentPlaylist the playlist to store as the current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast23372_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
