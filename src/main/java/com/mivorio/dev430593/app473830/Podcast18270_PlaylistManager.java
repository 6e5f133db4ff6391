/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist in use is kept in a static field so
 * other classes can read it through getCurrentPlaylist. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static is* helpers can answer from
 * any component by reading the preference alone. Load fills the current playlist from a file,
 * expand builds a new current playlist from it plus four string-array resources and can save the
 * result, and save writes the current playlist to a file. Cancel is caught in onStartCommand on
 * the calling thread, where it can stop a loader or expander that the worker thread is still
 * running.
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

public class Podcast18270_PlaylistManager extends IntentService {
    /**
     * Common prefix of every action and broadcast name below; getActionPrefix exposes it so
     * receivers can match these names.
     */
    private static final String ACTION_BASE = "com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ERROR_BROADCAST = ACTION_BASE + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every result broadcast goes through it, so only receivers in this
	 * process see them.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is reached by other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String PREF_FILE = "com.mivorio.dev430593.app473830.Podcast18270.PlaylistManager";

    /**
     * The next four fields are volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only onStartCommand sets this, and nothing resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Podcast18270_PlaylistManager() {
        super("Podcast18270_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast18270_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context ctx, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Podcast18270_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status, not the instance field, so it works when the service is not
     * running. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = ctx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if ( p != null ) {
            if ( p.contains(PREF_KEY_STATUS) ) {
                status = PlaylistStatus.valueOf(p.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit writes synchronously, so the status is stored before setStatus returns and before any
     * broadcast that follows it.
     */
    private void saveStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences p = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if ( p != null ) {
            SharedPreferences.Editor e = p.edit();
            if ( e != null ) {
                e.putString(key, newStatus.name());
                e.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is also reused for saving, so it is not marked cancelled while a save is
        // under way.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // gets called on a separate worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 24 h = 86,400,000 ms; buildLoadIntent always
                // supplies 0, which means no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // if file name is silly, no point continuing
                if ( fileName == null || "".equals(fileName)) {
                    // A null name is left out of the error broadcast by broadcastError, while an
                    // empty name is still sent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return; // abort
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND, ERROR_LOADING or
                // CANCELLED_LOADING) and returns null for every result except FRESH.
                Playlist loadedOrNullPlayList = loadPlaylist(fileName, maxAge);

                // Checked after the load because a cancel can arrive on the main thread while it
                // runs; an expander cancelled earlier in this instance also counts.
                if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // if result of loading a playlist is a playlist then make it the current one
                    if ( loadedOrNullPlayList != null ) {
                        if ( loadedOrNullPlayList != null ) {
                            // The status stays FRESH, as loadPlaylist left it.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedOrNullPlayList);
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedOrNullPlayList.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else {
                        // tell listeners the playlist could not be loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, for example STALE or NOT_FOUND, so
                        // receivers can tell why there is no playlist.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(notLoadedIntent);

                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // If no playlist has been loaded yet, the code falls through to ERROR_EXPANDING
                // with a null playlist id.
                Playlist playlist = Podcast18270_PlaylistManager.currentPlaylist;
                Playlist expandedOrNullPlayList = null;
                String expandedPlaylistId = null;
                if ( playlist != null ) {
                    String listId = playlist.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name makes hasFileName true, because "".equals(null) is false;
                    // savePlaylist then rejects the null with ERROR_SAVING.
                    boolean hasFileName = ! "".equals(fileName);
                    boolean shouldSave = hasFileName && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // a cancel request received earlier stops the expansion
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return; // abort
                    } else if ( playlist != null ) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs on this thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if ( expander != null ) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the link, image, author and
                                // description of the playlist it came from.
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                // The four arrays are passed side by side to expand; the result is
                                // checked for null below, before it is used.
                                expandedOrNullPlayList = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if this expansion was cancelled, abort
                    if ( expander != null && expander.isCancelled() ) {
                        // listId was captured before the expansion, so the error names the source
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                        return; // abort
                    }

                    // if playlist was expanded correctly and creation of new Playlist was successful, then use it...
                    if ( expandedOrNullPlayList != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // let AudioService know the playlist was expanded
                        AudioService.onPlaylistExpanded(expandedOrNullPlayList);

                        // make the expanded playlist the current one
                        if ( expandedOrNullPlayList != null ) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedOrNullPlayList);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedOrNullPlayList.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if ( shouldSave ) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedOrNullPlayList, fileName);
                        }
                        return;
                    } else {
                        // for broadcasting etc
                        expandedPlaylistId = listId;
                    }
                }

                // if reached here, expanding the playlist failed...
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);


            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist the last load or expand made current; a null playlist
                // ends in ERROR_SAVING.
                Playlist playlist = Podcast18270_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // just used in onStartCommand()
            }
        }
    }

    /**
     * Creates a fresh loader in the field so a cancel from the main thread reaches it. The method
     * returns a playlist only on the FRESH path and null on every other path.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            PlaylistStatus errorStatus = null;

            try {
                // Taken before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if ( ! loader.isCancelled() && ! loader.hasFailed() ) {
                    long age = now - loader.timestamp; // may be negative if clocks differ

                    // youngest allowed is now, oldest allowed is now less maxAge
                    if ( maxAge > 0L && ( age < 0L || age > maxAge ) ) {
                        // playlist file is stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // let AudioService know about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The loader reports a cancel or failure through its state, not through an
                    // exception.
                    errorStatus = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if ( errorStatus != null ) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and the preference together. broadcastError and the not-loaded intent read
     * the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_KEY_STATUS, newStatus);
    }

    private void broadcastError(String forFile, String forPlaylist) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present; the file name and playlist id extras are added only
        // when they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if ( forFile != null ) {
            errorIntent.putExtra(EXTRA_FILENAME, forFile);
        }
        if ( forPlaylist != null ) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, forPlaylist);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker thread is busy with an earlier request.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader != null ) {
                    // The state is written directly, and loadPlaylist then sees isCancelled once
                    // load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService to be queued; a cancel
        // does nothing further in onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Shared by ACTION_SAVE and by expand when a save is requested afterwards. A null playlist or
     * a null or empty name gives ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if ( playlistToSave == null || fileName == null || "".equals(fileName) ) {
            // cannot save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader in the field with one that wraps the playlist to be written.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if ( loader == null ) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
        }

    }
}
