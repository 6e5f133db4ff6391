/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and keeps the current playlist in a static field that other classes read through
 * getPlaylist. Each job first records a PlaylistStatus, both in the status field and in private
 * SharedPreferences, so the static readStatus helpers can tell from any context whether work is
 * under way. A load reads a file through a PlaylistLoader. An expand builds a new playlist from
 * four string-array resources through a PlaylistExpander and can chain into a save, and a save
 * writes the current playlist through a loader. Results go out as local broadcasts, with the
 * status name on failures, and a CANCEL intent is acted on in onStartCommand, where it flags the
 * instance and stops the running loader or expander.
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

public class Podcast12327_PlaylistManager extends IntentService {
    /**
     * Intent actions this service accepts; createLoadIntent builds a LOAD intent from them, and
     * callers start the service with these actions.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.action.EXPAND";

    // Broadcast actions to broadcast with
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without Podcast12327, unlike the action and broadcast names, so
     * getActionPrefix matches actions and broadcasts but not extras.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status set by this instance; broadcastError and broadcastPlaylistNotLoaded copy its
     * name into the STATUS extra, and onDestroy reads it. It is volatile because onDestroy runs on
     * the main thread while setStatus runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every ACTION_ and BROADCAST_ string in this class starts with this prefix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager."; }

    // playlist being worked with
    private static Playlist playlist = null;
    /**
     * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it.
     */
    static Playlist getPlaylist() { return Podcast12327_PlaylistManager.playlist; }
    static void setPlaylist(Playlist pl) { Podcast12327_PlaylistManager.playlist = pl; }

    /**
     * Expander and loader of the job in progress; volatile because onStartCommand and onDestroy
     * cancel them from the main thread while onHandleIntent works on the worker. savePlaylist also
     * reuses the loader field for its save loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFS_KEY = "com.mivorio.dev430593.app473830.Podcast12327.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored string is the enum name written
     * by storeStatus, which valueOf maps back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY))
        {
            String statusName = prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }
    /**
     * Counts EXPANDING as loading as well as LOADING; SAVING is not included.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Busy means SAVING or EXPANDING; a plain LOADING status does not count as busy.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    public Podcast12327_PlaylistManager() {
        super("Podcast12327_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every result and error helper below sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader field holds the save loader from savePlaylist, so only
        // a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    /**
     * Creates an intent to LOAD a playlist.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        // maxAge is fixed at 0, which turns off the age test in loadPlaylist, so a load started
        // from this intent accepts the file whatever its timestamp.
        Intent result = new Intent(ACTION_LOAD, null, c, Podcast12327_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the file loaded and is fresh; every other outcome returns
     * null and leaves the reason in the status. Example: with maxAge 3600000 and a file timestamp
     * 4000000 ms before now, millisecsOlder is 4000000, above maxAge, so the status becomes STALE
     * and null is returned. A timestamp in the future gives a negative age and is STALE as well.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;
        try {
            long millisecsOlder = 0;
            long currentTime = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled open returns null without changing the status, so it stays LOADING; a
            // failed one sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long playlistTime = loader.timestamp;
                millisecsOlder = currentTime - playlistTime;

                if (maxAge > 0 && (millisecsOlder < 0 || millisecsOlder > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // The playlist is read only after the age test passes, and AudioService is
                    // told of it here, before onHandleIntent publishes it through setPlaylist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // The file may not exist, which will be common, so no message is displayed
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException is caught first because it is an IOException subclass; any
            // other I/O failure ends here as ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    /**
     * Called to handle an intent.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String id = null;

        // A null intent is dropped with no status change and no broadcast.
        if (intent == null)
            return;

        action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before anything else so isLoading reports true for the whole job.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 86400000 default applies only when the extra is absent; createLoadIntent always
            // sets the extra to 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING and an error broadcast,
            // before any loader is made.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, id);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // Checked after the load returns, so even a playlist that loaded is thrown away if a
            // cancel arrived meanwhile; && binds tighter than ||, so each null test guards only
            // its own isCancelled call.
            if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                // set the playlist so it's available to others
                setPlaylist(loadedPlaylist);
                broadcastPlaylistLoaded(BROADCAST_PLAYLIST_LOADED, filename, loadedPlaylist.id);
            }
            else {
                // A null result, from a stale, missing or failed file, goes out as NOT_LOADED
                // carrying the status that loadPlaylist set.
                broadcastPlaylistNotLoaded(BROADCAST_PLAYLIST_NOT_LOADED, filename);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // EXPANDING is stored first so isLoading, isExpanding and isBusy all report true while
            // the expansion runs.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getPlaylist();

            // Expansion works on the current static playlist, so a LOAD or earlier EXPAND must
            // have published one first.
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            id = playlist.id;

            // Callers must supply all four resource ids, since each goes straight to
            // getStringArray.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and a
            // filename other than the empty string.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            // Now perform the expansions
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this point ends the job before any resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            else
            {
                Resources r = getResources();

                if (r != null && playlist != null)
                {
                    // The expander is stored in the field before expand runs, so a CANCEL handled
                    // on the main thread can reach it mid-expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null)
                    {
                        files = r.getStringArray(filesResId);
                        titles = r.getStringArray(titlesResId);
                        descriptions = r.getStringArray(descriptionsResId);
                        trackTypes = r.getStringArray(trackTypesResId);

                        // use the related playlist details to help with expansion
                        expander.author = playlist.author;
                        expander.album = playlist.album;
                        expander.imageUrl = playlist.imageUrl;
                        expander.category = playlist.category;

                        // perform the top-level expansion.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation wins over a built playlist: if the expander was cancelled, the result
            // is dropped and CANCELLED_EXPANDING is reported.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; setPlaylist then swaps it in
                // before the broadcast, so receivers calling getPlaylist see the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                setPlaylist(expandedPlaylist);
                broadcastPlaylistExpanded(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist.id);
                // The save runs only after the EXPANDED broadcast, so receivers hear of the
                // expansion first and then get either SAVED or an error.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                // Reached when there were no resources or the expander built no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {

            // SAVING is stored here and again inside savePlaylist; a null current playlist or an
            // empty filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // nothing to do.
        }
    }

    /**
     * The field serves this instance's broadcasts and onDestroy, while storeStatus persists the
     * value for the static readers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String broadcast, String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(broadcast);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }
    private void broadcastPlaylistExpanded(String broadcast, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(broadcast);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is in preferences before setStatus
            // returns and before any broadcast that follows it.
            editor.commit();
        }
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }
    /**
     * Every failure path ends here; the STATUS extra tells receivers which failure happened, and
     * the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }
    private void broadcastPlaylistNotLoaded(String broadcast, String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(broadcast);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Replaces the loader field with one wrapping the given playlist and saves through it. Success
     * sets SAVED, broadcasts and returns, while a null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time, so a cancel waiting behind a running load or expand would
            // only be seen after that job finished. The flag and cancel calls reach the running
            // job through its volatile fields, and stopSelf ends the service; the intent still
            // goes to super, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
