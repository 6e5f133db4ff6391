/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers. A loaded or expanded playlist is kept in the static sharedPlaylist.
 * ACTION_EXPAND reads it as input and ACTION_SAVE writes it out, so a load or setSharedPlaylist
 * must come before an expand or a save. ACTION_CANCEL is acted on in onStartCommand by flagging
 * the current loader and expander.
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

public class Podcast20866_PlaylistManager extends IntentService
{
    /**
     * Prefix shared by the actions and broadcasts below; getActionPrefix exposes it so receivers
     * can match them.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager.";

    public static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
    public static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them, and
     * each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";

    /**
     * Preferences file that holds the last status under KEY_STATUS, readable from any component
     * through readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev430593.app473830.Podcast20866.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Set by ACTION_CANCEL on the main thread in onStartCommand and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide playlist, replaced after each successful load or expansion; being static, it
     * outlives the service instance, which IntentService stops once its queue is empty.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Current expander and loader, written on the worker thread and cancelled from onStartCommand
     * or onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expansionTask;
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts report this value as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast20866_PlaylistManager()
    {
        super(Podcast20866_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra
     * would get one day from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast20866_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillisecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return result;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other outcome
     * returns null, with the reason left in status (STALE, ERROR_LOADING, NOT_FOUND). A cancelled
     * load sets no status here and is detected by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long age = now - fileTask.timestamp;
                    // Example: maxAge 86400000 with a file stamped two days ago gives age
                    // 172800000, so STALE and null. A negative age, meaning a stamp in the future,
                    // is also stale. With maxAge 0 or below, any age passes.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileTask.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileTask.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from storeStatus as
     * enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            String resultName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(resultName);
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return PACKAGE_NAME;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Null or empty arguments skip the save and fall to the error path at the end; success returns
     * early, so the error path runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // invalid arguments are reported below
        } else {
            // SAVING is persisted first, so isSavingOrExpanding reports true while the file is
            // written and onDestroy leaves the loader running.
            updateStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                // reported below
            } else {
                try {
                    fileTask.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // fall through to sendErrorBroadcast
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING and the filename when it is not null.
        sendErrorBroadcast(filename, null);
    }

    /**
     * Field and preferences change together, so in-process reads and readStatus agree.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus(KEY_STATUS, status);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These checks read the persisted status, not a live service, so they answer even when no
     * service is running; a status left by a stopped service stays until the next update.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean result;
        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result;
        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result;
        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is cancelled unless a save is in progress, so a save is left
        // to finish; a running or pending expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expansionTask != null) && (expansionTask.isRunning() || expansionTask.isPending())) {
            expansionTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers intents here one at a time on its worker thread, so the actions
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: a playlist returned just before the cancel
                    // is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expansionTask != null) && expansionTask.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success; failures leave the
                        // previous one in place.
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // No playlist and no cancel: status holds the reason, e.g. STALE or
                        // NOT_FOUND, and is sent as EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier load, expansion or
                // setSharedPlaylist.
                final Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist newPlaylist;
                    // Checked before the expander is built, so a cancel already received stops
                    // expansion before any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else if (playlist == null) {
                        newPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            newPlaylist = null;
                        } else {
                            // The expander takes the old id and name and copies artist, image,
                            // album and link, so the expanded playlist keeps them.
                            expansionTask = new Playlist.PlaylistExpander(playlistId, playlist.name);
                            if (expansionTask == null) {
                                newPlaylist = null;
                            } else {
                                // Each of the four resource ids must name a string array; the
                                // arrays are passed to expand together.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expansionTask.artist = playlist.artist;
                                expansionTask.imageUrl = playlist.imageUrl;
                                expansionTask.album = playlist.album;
                                expansionTask.link = playlist.link;
                                newPlaylist = expansionTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand discards the result even if build returned one.
                    if ((expansionTask != null) && expansionTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order: status, AudioService, shared playlist and broadcast, then the
                        // optional save, which moves status on to SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null shared playlist ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so the cancel takes effect while
        // the worker is still busy with an earlier request.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                // The loader is cancelled by setting its state directly, while the expander has a
                // cancel method.
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expansionTask != null) {
                expansionTask.cancel();
            }
            // stopSelf asks the service to stop; onDestroy then cancels any loader or expander
            // still running or pending.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
