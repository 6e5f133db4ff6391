/*
 * Requests queue on the IntentService worker thread and run one at a time. onHandleIntent sends
 * LOAD to loadPlaylist and SAVE to savePlaylist, which both go through a Playlist.PlaylistLoader,
 * and runs EXPAND inline with a Playlist.PlaylistExpander. The status is kept both in a field and
 * in shared preferences, so the static readStatus helpers can query it from other components. The
 * last loaded or expanded playlist sits in a static field that EXPAND and SAVE read, so a load or
 * setLoadedPlaylist must come first. Cancel requests are handled on the main thread in
 * onStartCommand.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Radio162187_PlaylistManager extends IntentService {
    /**
     * Request actions read by onHandleIntent; CANCEL takes effect in onStartCommand instead,
     * before it is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE; 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these while
     * onHandleIntent uses them on the worker thread; playlistStore is replaced by each load and
     * each save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request; nothing in this class resets it, so later loads and expansions
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors what setStatus writes to the preferences; broadcastError and the NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance: set by a successful load or expansion and
     * read by expansion and saving.
     */
    private static Playlist loadedPlaylist;

    public Radio162187_PlaylistManager() {
        super("Radio162187_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the playlist from the
     * given file, without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, with max age 0, which makes loadPlaylist skip the
        // staleness check.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Radio162187_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name above begins with this string; without its trailing dot
        // it is also the preferences file name for the status.
        return "com.mivorio.dev430593.app473830.Radio162187.PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the service field, so it works from any component
        // even when the service is not running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the status stored in the preferences, or UNKNOWN if none is
     * stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE; the file name is the action prefix minus its final dot, matching
        // writeStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null && prefs
                .contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onHandleIntent, which sends every broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistStore holds the loader doing the write, so it is not marked
        // cancelled; an active expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null //
                    && (playlistStore.isPending() || playlistStore
                    .isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }
        if (playlistExpander != null //
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, even while the worker thread is busy, so
        // a cancel reaches a running load or expansion at once instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any check so readStatus reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default; createLoadIntent always sends 0,
                // which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */);
                    return;
                }
                // Blocks the worker thread until the file is read; on failure the reason is left
                // in status.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel may arrive during the load; any of the three flags turns the result,
                // even a successful one, into CANCELLED_LOADING.
                if (cancelled //
                        || (playlistStore != null && playlistStore.isCancelled()) //
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null /* playlistId */);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Kept in the static field so a later EXPAND or SAVE works on this
                        // playlist; status is already FRESH from loadPlaylist.
                        loadedPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from whatever the last load, expansion or setLoadedPlaylist
                // left; with none, it goes straight to ERROR_EXPANDING.
                Playlist unexpanded = loadedPlaylist;
                String unexpandedId = null;
                if (unexpanded != null) {
                    unexpandedId = unexpanded.id;
                    final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // Each id defaults to 0, which names no resource, so getStringArray throws
                    // Resources.NotFoundException unless the caller sets all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra is set and the filename is not empty; a null
                    // filename still passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false /* defaultValue */);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id, name and four lists of the
                            // unexpanded playlist; expand receives the four resource arrays and
                            // build produces the new Playlist.
                            playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.files = unexpanded.files;
                                playlistExpander.titles = unexpanded.titles;
                                playlistExpander.descriptions = unexpanded.descriptions;
                                playlistExpander.trackTypes = unexpanded.trackTypes;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during expand is caught here, before any success
                    // broadcast or save.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                        return;
                    }

                    if (playlist != null) {
                        // Status and AudioService are updated before the broadcast, so receivers
                        // calling readStatus see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a following SAVE writes the
                            // expanded version.
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the save finishes before the next
                            // queued request starts.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null /* playlistId */);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the last loaded or expanded playlist; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is cancelled, errored, stale, missing or unreadable. Status is
     * set for all but a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load replaces playlistStore, so a cancel from onStartCommand targets this loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from when the request started.
                long current = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled()
                        || playlistStore.hasFailed()) {
                    // A cancelled load leaves status at LOADING; onHandleIntent then sees
                    // isCancelled and sets CANCELLED_LOADING.
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long howStale = current - playlistStore.timestamp;
                // With the default 86,400,000 ms, a file stamped 90,000,000 ms before current
                // gives howStale 90,000,000 and is STALE; a timestamp later than current gives a
                // negative howStale and is STALE too; maxAgeMillis 0 skips both tests.
                if (maxAgeMillis > 0 && (howStale < 0 || howStale > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Reached only after the age test, so a stale file yields no Playlist.
                playlist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to give
                // NOT_FOUND its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the write and ends in
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The write goes through a loader wrapping the playlist; it replaces playlistStore,
            // which is why onDestroy leaves it alone while SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /* playlistId */);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports status as it stands at the call, so each caller sets the error status first.
        i.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known, so receivers must allow for either extra
        // being absent.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus s) {
        // Field and preferences change together: the field feeds this instance's broadcasts, the
        // preferences feed the static readStatus helpers.
        status = s;
        writeStatus("STATUS", s);
    }

    private void writeStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the new status is stored before the next step,
                // such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Null until a load, expansion or setLoadedPlaylist stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Seeds the playlist that EXPAND and SAVE work on without going through a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
