/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast. Every step goes through setStatus,
 * which keeps the status in a field and also commits it to SharedPreferences, so the static
 * getStatus and is… helpers can read it without a running service. A loaded or expanded playlist
 * is kept in the static currentPlaylist. EXPAND and SAVE work on that playlist, so a LOAD or
 * setCurrentPlaylist must come before them. A CANCEL request is caught in onStartCommand on the
 * main thread, where it flags and cancels the active loader or expander while onHandleIntent is
 * still busy.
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

public class Podcast18269_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so nothing may broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN and is only changed through setStatus. It is volatile because onDestroy
     * reads it on the main thread while the worker thread writes it. broadcastError copies its
     * name into the error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Each load and each save replaces this loader. It is volatile so that onStartCommand and
     * onDestroy, on the main thread, see the instance the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand assigns this, always to true, so once a cancel arrives every later LOAD
     * or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.CANCEL";

    /**
     * Receivers must register for these exact action strings with the default category, which
     * every broadcast here adds.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the action and broadcast strings, so callers must
     * use these constants and not rebuild the keys.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFIX = "com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /**
     * The name passed to super names the IntentService worker thread. The UNKNOWN status set here
     * is not persisted.
     */
    public Podcast18269_PlaylistManager() {
        super("Podcast18269_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. The one-day default only applies to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18269_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
     * is young enough; otherwise it returns null and leaves the reason in status. For example,
     * with a max age of 86400000 and a timestamp 90000000 ms before now, the age exceeds the
     * limit, so the status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAge) {

        Playlist playlist = null;
        try {

            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the playlist null and the status untouched, normally
                // still LOADING; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAge = now - loader.timestamp;
                    if ((playlistMaxAge > 0L)
                    && ((loaderAge < 0L) || (loaderAge > playlistMaxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored.
     * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Adds the trailing dot to the preferences name.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves only when there is a playlist and a non-empty file name. On success it sets SAVED,
     * broadcasts, and returns early. Invalid input and an IOException both fall through to
     * ERROR_SAVING plus an error broadcast; a null file name is simply left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (!(

                (playlist == null)

                        || (playlistFileName == null)

                        || ("".equals(playlistFileName))

        )) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets a CANCEL reach it, while
            // onDestroy leaves it alone because the status is then SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * The field and the stored copy are updated together, so broadcasts and the static query
     * helpers agree on the current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast runs.
                editor.commit();
            }

        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status first and
     * then broadcast.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted value. A status written before the process ended stays
     * stored until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before onHandleIntent first runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled on destroy; any other running or pending loader
        // is marked CANCELLED directly through its state.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    // A cancel request is handled here so it takes effect while another intent is being processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set before the loader and expander are cancelled, so the checks in
        // onHandleIntent catch the request even when no loader or expander exists yet.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the IntentService quits its worker looper, so requests still queued behind
            // the current one are not handled.
            stopSelf();
        }
        // The cancel intent is still handed to super, so it is queued as well and later reaches
        // the empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order they were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the file name is validated, so a missing name goes
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the one-day default applies.
                final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                playlist = loadPlaylist(playlistFileName, playlistMaxAge);
                // This check runs after the load finishes and replaces whatever status
                // loadPlaylist set, even when a playlist was read. Because the expander field
                // survives between requests, a previously cancelled expander also makes this load
                // report CANCELLED_LOADING.
                if (cancelled
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successfully loaded playlist becomes the current one, and the
                        // broadcast carries both the file name and the playlist id.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist. Without one, the request ends
                // in ERROR_EXPANDING with no id in the broadcast.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String id = unexpandedPlaylist.id;
                    // All four array ids must be supplied: 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty. A null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(saveFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the id and name of the unexpanded one and
                            // copies its author, category, description and image URL.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR.
                        if (save)
                            savePlaylist(expanded, saveFileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, the request ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
