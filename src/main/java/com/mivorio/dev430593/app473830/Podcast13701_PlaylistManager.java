/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that callers read through getSharedPlaylist.
 * Each request moves a PlaylistStatus forward through setStatus. setStatus both holds the value in
 * the instance and persists it to private SharedPreferences, so the static getStatus helpers can
 * answer from any Context. Results go out as local broadcasts (loaded, not loaded, expanded, saved
 * or error) carrying the status name, filename or playlist id. A cancel intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander; onHandleIntent
 * checks those flags after the work returns.
 */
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

public class Podcast13701_PlaylistManager extends IntentService {
    public Podcast13701_PlaylistManager() {
        super("Podcast13701_PlaylistManager");
    }
    
    /**
     * These hold the loader and expander of the request being handled so that onStartCommand and
     * onDestroy, which run on the main thread, can mark them cancelled while the worker thread is
     * using them; hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so once it is set, every later load
     * or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, and onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Builds a load request whose max age is 0, which loadPlaylist treats as no age limit, so any
     * successfully loaded saved playlist counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast13701_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and the saved copy is young enough;
     * otherwise it returns null. The reason is left in status as STALE, NOT_FOUND or
     * ERROR_LOADING, also when the loader failed without an exception. Status stays LOADING when
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stays null when the loader was cancelled
        PlaylistStatus newStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the age is measured from when the request
                // began rather than after the file was read.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.hasFailed())
                {
                    long savedPlaylistAge = now -
                        playlistLoader.timestamp;

                    // Example with the default limit of 86,400,000 ms: a copy saved two hours ago
                    // has age 7,200,000 and is FRESH; one saved 25 hours ago, or stamped later
                    // than now so the age is negative, is STALE. A limit of 0 or less skips the
                    // age test.
                    if ((maxAgeMillis <= 0) ||
                        ((savedPlaylistAge >= 0) &&
                        (savedPlaylistAge <= maxAgeMillis)))
                    {
                        // readPlaylist is called only after the timestamp test passes, so a stale
                        // copy produces no Playlist object.
                        playlist = playlistLoader.readPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;

                        // AudioService is told here, before onHandleIntent's loaded broadcast
                        // replaces the shared playlist.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                newStatus = PlaylistStatus.ERROR_LOADING;
                ex.printStackTrace();
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }
    
    /**
     * Reads the persisted status rather than an instance field, so callers need no reference to
     * the running service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING satisfies both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Fails at once with ERROR_SAVING and an error broadcast when there is no playlist or no
     * usable filename. Otherwise it sets SAVING before writing, so onDestroy will not cancel the
     * new loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced by one wrapping the given playlist, so onDestroy and a
        // cancel intent now see the saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // Returning here skips the shared error path below, which is reached only when
                // save threw an IOException.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress, so destroying the service does
        // not interrupt writing a playlist file.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
            (playlistExpander.isPending() ||
            playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved playlist loading...
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies; createLoadIntent always puts 0
                // instead, which turns the age limit off.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_SAVED_PLAYLIST_AGE_MILLISECS);

                // An empty or missing filename moves the status from LOADING to ERROR_LOADING and
                // sends an error broadcast carrying the filename as given.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                        maxAgeMillis);

                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // during loading overrides any result, even a loaded playlist.
                    if (cancelled ||
                        ((playlistLoader != null) &&
                        playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) &&
                        playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result sends PLAYLIST_NOT_LOADED with the status left by
                    // loadPlaylist, such as STALE or NOT_FOUND, rather than the generic error
                    // broadcast.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                            Intent failedIntent =
                                new Intent();
                            failedIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(EXTRA_STATUS,
                            status.name());
                        failedIntent.putExtra(EXTRA_FILENAME,
                            filename);
                            broadcastManager.sendBroadcast(failedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist was last loaded or expanded; with none, the
                // request ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist playlist = sharedPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // These ids name string-array resources, which are read further below with
                    // getStringArray; each defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean saveAfterExpanding = false;
                    String savedFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null one is left for
                    // savePlaylist, which reports ERROR_SAVING for it.
                    if (!"".equals(savedFilename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the playlist's id and name and copies
                            // author, link, image URL and category from it; the built result
                            // replaces the local playlist.
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(
                                    filesResId);
                                String[] titles = resources.getStringArray(
                                    titlesResId);
                                String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                                
                                playlistExpander.author =
                                    playlist.author;
                                playlistExpander.link =
                                    playlist.link;
                                playlistExpander.imageUrl =
                                    playlist.imageUrl;
                                playlistExpander.category =
                                    playlist.category;

                                playlist =
                                    playlistExpander.expand(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Checked after expand returns, so a cancel that reached the expander during
                    // the work discards the built playlist.
                    if ((playlistExpander != null) &&
                        playlistExpander.isCancelled())
                    {
                        setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // sharedPlaylist still holds the pre-expansion playlist here, so the
                        // expanded one is passed directly; broadcastPlaylistExpanded replaces it
                        // on the next call.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // The save runs within the same request after EXPANDED is broadcast,
                        // moving the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savedFilename);
                        }
                    }
                    else {
                        setStatus(
                            PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
                Playlist playlist = sharedPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander the worker thread is busy with. The cancel intent is still passed to super and
     * later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
        int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After stopSelf, onDestroy cancels again whatever loader or expander is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename,
        Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is set before sending, so receivers that call getSharedPlaylist
            // get the one just loaded.
            setSharedPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, the shared playlist is replaced before receivers are notified.
            setSharedPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Base for every action and broadcast name, also returned by getPrefix.
     */
    private static final String PREFIX =
        "com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.";

    // Extras use a prefix without the "Podcast13701." part
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev430593.app473830.PlaylistManager.";

    /**
     * Name of the private preferences file that stores the status under the key STATUS.
     */
    private static final String PREFS =
        "com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX +
        "action.LOAD";

    private static final String ACTION_EXPAND = PREFIX +
        "action.EXPAND";
                                        
    private static final String ACTION_SAVE = PREFIX +
        "action.SAVE";
                                        
    private static final String ACTION_CANCEL = PREFIX +
        "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
                                        
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = PREFIX +
        "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
        "extra.FILENAME";
                                        
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
        "extra.FILES_RES_ID";
                                        
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
        "extra.TITLES_RES_ID";
                                        
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
        "extra.TRACK_TYPES_RES_ID";
                                        
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
        "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
        "extra.PLAYLIST_ID";
                                        

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
        "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_SAVED_PLAYLIST_AGE_MILLISECS =
        24 * 60 * 60 * 1000L;

    /**
     * Static, so the playlist outlives individual intents and service instances within the
     * process; it is replaced only by the loaded and expanded broadcasts or by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
}
