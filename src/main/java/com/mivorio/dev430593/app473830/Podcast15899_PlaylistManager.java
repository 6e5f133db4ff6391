/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches by action to loadPlaylist, the expand branch
 * or savePlaylist. Each step records a PlaylistStatus through setStatus, which keeps it both in a
 * volatile field and in shared preferences, so the static helpers such as getStatus and isLoading
 * can read it from other components. The static currentPlaylist is shared state: a successful load
 * or expansion replaces it, and expand and save both read it, so a load must succeed before they
 * can do anything useful. Cancel intents are acted on in onStartCommand, which flags the running
 * loader or expander on the main thread while the worker is still busy.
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

public class Podcast15899_PlaylistManager extends IntentService {

    /**
     * Used both as an incoming intent extra and as an extra on outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    /**
     * Private, so in the shown code only createLoadIntent sets it, and it sets 0, which turns the
     * age check off; the ONE_DAY default applies only when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * String-array resource IDs read by the expand branch; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Asks the expand branch to save the expanded playlist to EXTRA_FILENAME in the same intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Of the actions, only ACTION_LOAD has a builder here (createLoadIntent).
     */
    private static final String ACTION_LOAD =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager.action.CANCEL";

    /**
     * Also returned, plus a dot, by getActionPrefix; every ACTION_ and BROADCAST_ string starts
     * with that prefix, but the EXTRA_ strings do not.
     */
    private static final String SHARED_PREFS_NAME =
        "com.mivorio.dev430593.app473830.Podcast15899.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * 86,400,000 ms, used as the load max age when the intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Replaced on each load or save; volatile because onStartCommand and onDestroy read it on the
     * main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only in onStartCommand and never cleared, so once a cancel arrives, every later
     * load or expand in this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
     * by other components.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast15899_PlaylistManager() {
        super("Podcast15899_PlaylistManager");
    }

    /**
     * With a max age of 0, loadPlaylist accepts the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast15899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load is not cancelled, does not fail and passes the age
     * check; otherwise it returns null and leaves a status. Example: with maxAgeMillis = ONE_DAY
     * and a stored timestamp two days old, age = 172,800,000 > 86,400,000, so the status becomes
     * STALE and the result is null. A timestamp later than now gives a negative age, which also
     * counts as stale when maxAgeMillis is positive.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // now is taken before the load, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // When the loader was cancelled, no status is set here; onHandleIntent then sees
                // isCancelled and records CANCELLED_LOADING.
                if (!store.isCancelled()) {
                    if (!store.hasFailed()) {
                        long age = now - store.timestamp;
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = store.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent sends
                            // BROADCAST_PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the write; both that and an IOException
     * end in ERROR_SAVING and an error broadcast whose file name may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF_KEY, status);
    }

    /**
     * Sends the current status field, so callers call setStatus before this; the file name and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the preference rather than the field, so it works without a service instance and still
     * reports the last status after the service is destroyed; it returns UNKNOWN if nothing was
     * ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts EXPANDING as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return SHARED_PREFS_NAME + '.';
    }

    /**
     * Creates the broadcaster that every broadcast helper uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks the loader cancelled unless a save is in progress, and cancels a running or pending
     * expander in any state.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String fileName;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of ONE_DAY applies only to intents built without createLoadIntent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                // A null or empty file name fails at once, without touching the loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load and wins over its result; the
                    // expander test can also match one cancelled by an earlier expand in this
                    // instance.
                    if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist, so without a prior successful load it ends
                // in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the extra is true and the name is not the empty
                    // string; a null name passes this test, and savePlaylist then turns it into
                    // ERROR_SAVING.
                    final boolean thenSave = (!"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Resources res = null;
                    Playlist newPlaylist = null;

                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's arrays, and
                                // expand adds the resource arrays.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                newPlaylist =
                                    expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancellation seen after the expansion takes precedence over a built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded object; currentPlaylist is switched to
                        // newPlaylist only below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (thenSave) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; if nothing has been loaded yet, savePlaylist receives
                // null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileNameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
     * while onHandleIntent is still busy. The intent is still passed to super, which queues it,
     * and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy cancelling anything still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
