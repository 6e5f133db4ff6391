/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by the intent's action string. Every step records a status both in a volatile field and in
 * private shared preferences, so the static readStatus, isLoading, isExpanding and isBusy helpers
 * can query it without a service instance. The loaded or expanded playlist lives in a static field
 * shared with the package, and results go out as local broadcasts carrying the file name, playlist
 * id or status. Cancel requests are caught in onStartCommand so they take effect while an earlier
 * request is still running.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30478_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives one service instance; load and expand replace it only on
     * success, and save reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix hands to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.".concat("Podcast30478.PlaylistManager.");

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which updateStatus stores the status enum's name.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
     * true it stays true for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Mirror of the last status written; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast30478_PlaylistManager() {
        super("Podcast30478_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept stored data of any age; onHandleIntent uses
     * 86400000 ms (24 hours) only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast30478_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the parsed playlist only when loading succeeds and the data is fresh enough; every
     * other outcome returns null and leaves the reason in status for the caller's not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // Taken before the load, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistTask.load(this, filename);
                if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
                        long age = now - playlistTask.timestamp;
                        // Example: now 1,000,000 and timestamp 990,000 give age 10,000, which
                        // passes a limit of 86,400,000; a timestamp later than now gives a
                        // negative age, counted as stale unless the limit is 0 or less.
                        if (maxAgeMilliSecs <= 0L || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
                            playlist = playlistTask.readPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                } else {
                    updateStatus(playlistTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when the key has never been written; otherwise the stored text is a constant
     * name as written by writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = getSharedPreferences(context);
        if ((null != pref) && pref.contains(SHARED_PREF_KEY_STATUS))
        {
            String statusString = pref.getString(SHARED_PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast30478_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end as ERROR_SAVING with
     * an error broadcast; success ends as SAVED with a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the shared field like a load, but onDestroy leaves it alone while status is
            // SAVING.
            playlistTask = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistTask != null) {
                    playlistTask.save(this, filename);
                    saved = true;
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All status changes go through here so the field and the preference stay in step.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus(SHARED_PREF_KEY_STATUS, this.status);
    }


    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static SharedPreferences getSharedPreferences(ContextWrapper context)
    {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker moves on and the
     * static readers see it.
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(this);
        if (null != pref)
        {
            Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Null arguments are omitted from the intent; the current status is always included.
     */
    private void broadcastError(final String filename,	final String playlistId)
    {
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy, so one request can report both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast uses it, and onCreate runs before any intent is
        // handled; delivery stays within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a write in progress is left to
        // finish.
        if ((status != PlaylistStatus.SAVING)
                && (playlistTask != null)
                && (playlistTask.isPending() || playlistTask.isRunning())) {
            playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expandTask != null)
                && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the file name check so isLoading reports the request at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel from onStartCommand wins over any result, even a returned playlist.
                    if (cancelled
                            || ((playlistTask != null) && playlistTask.isCancelled())
                            || ((expandTask != null) && expandTask.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastNotLoadedIntent = new Intent();
                        broadcastNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastNotLoadedIntent);
                    } else if (playlist != null) {
                        final Intent broadcastLoadedIntent = new Intent();
                        broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist workingPlaylist = currentPlaylist;
                if (workingPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = workingPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // The four extras name string-array resources for files, titles, descriptions
                    // and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the extra set true and a file name that is not empty; a null name
                    // passes this test but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename) == false)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel from onStartCommand
                            // can reach it; id and name go to the constructor, the other metadata
                            // is copied below.
                            expandTask = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandTask.description = workingPlaylist.description;
                                expandTask.imageUrl = workingPlaylist.imageUrl;
                                expandTask.author = workingPlaylist.author;
                                expandTask.link = workingPlaylist.link;

                                expandedPlaylist = expandTask.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel arriving during expand wins over its result.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service hears of the new playlist before currentPlaylist is
                        // replaced and the broadcast sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastExpandedIntent = new Intent();
                            broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastExpandedIntent);
                        }
                        // Runs after the expanded broadcast, so status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts while the worker
        // is busy; the cancel intent still reaches onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistTask != null) {
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
