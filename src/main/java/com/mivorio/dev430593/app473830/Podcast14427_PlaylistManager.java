/*
 * Runs playlist load, expand, save and cancel requests for the app and reports each outcome by
 * local broadcast. Load, expand and save run one at a time on the IntentService worker thread.
 * Cancel is acted on in onStartCommand on the main thread, so it can stop work that is already
 * running. Every step records a PlaylistStatus in SharedPreferences through setStatus, which lets
 * the static isLoading, isSaving and isExpanding checks answer from any Context. Expand and save
 * work on the static currentPlaylist, so a successful load has to set it first.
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

public class Podcast14427_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file holding the last PlaylistStatus under STATUS_KEY; getStatus and
     * saveStatus must both use this name.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These strings are built during static initialisation by calling getActionPrefix, which
     * returns a constant literal.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives each service instance; IntentService instances are destroyed once
     * their queue empties. It is set by a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request, and nothing shown clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;


    public Podcast14427_PlaylistManager() {
        super(Podcast14427_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0. An intent without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast14427_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist file.
     * @param filename The playlist file name
     * @param maxAgeMillis If the file is older than this then null is returned
     * @return The loaded playlist or null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null and leaves the status the caller set; a failed one
                // sets ERROR_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // The age uses the time taken before load, so time spent reading is not counted. A
                // negative age, meaning a timestamp in the future, is also treated as stale.
                // Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms earlier,
                // the age exceeds the limit, so the status becomes STALE and null is returned.
                long age = now - loader.timestamp;
                if(maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after the age check passes. AudioService is told about
                // it before the caller broadcasts the result.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(STATUS_KEY)) {
                // setStatus stores only enum names, so the stored string maps back through
                // valueOf.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand
        // request can end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app473830.Podcast14427.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast14427_PlaylistManager.currentPlaylist = currentPlaylist;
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
        // Cancel loader if still loading, unless saving
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancellation is done by writing the loader state directly; the expander below
                // has a cancel method instead.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expander if still expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Max age in milliseconds, one day by default
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel wins over any result. Even a playlist that finished loading is
                    // dropped and reported as CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notification.putExtra(EXTRA_FILENAME, filename);
                            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                    } else {
                        Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra(EXTRA_STATUS, status.name());
                        notification.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notification);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand. If there is none,
                // it goes straight to ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String currentPlaylistID = null;
                Playlist expandedPlaylist = null;

                if(playlist != null) {
                    currentPlaylistID = playlist.id;
                    // All four resource ids must be supplied by the caller; each is read with
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                // The four arrays are passed to expand in parallel, together with
                                // the playlist's own metadata copied onto the expander.
                                String[] fileList = res.getStringArray(filesResId);
                                String[] titleList = res.getStringArray(titlesResId);
                                String[] desciptionList = res.getStringArray(descriptionsResId);
                                String[] trackTypeList = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.
                                        expand(fileList, titleList, desciptionList, trackTypeList).
                                        build();
                            }
                        }
                    }

                    // An expander cancelled while running from onStartCommand is reported as
                    // CANCELLED_EXPANDING, not as an error.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if(expandedPlaylist != null) {
                        // The order on success is: EXPANDED status, then AudioService, then the
                        // broadcast with the new currentPlaylist. An optional save then moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            notification.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save always uses the shared currentPlaylist, never a playlist carried in the
                // intent.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the running loader or expander straight away. The queued cancel intent
            // itself does nothing in onHandleIntent.
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Asking the service to stop leads to onDestroy, which repeats these cancellations
                // when needed.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader replaces the field, so onDestroy sees this one. The SAVING status
            // keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    // Only a completed save returns here. Any null or empty input or IOException
                    // falls through to ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so each caller sets its status before calling this
        // method. Filename and playlist id are added only when they are non-null.
        notification.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(notification);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance, and the stored copy serves the static queries from other
        // components.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_PLAYLIST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notification);
    }
}
