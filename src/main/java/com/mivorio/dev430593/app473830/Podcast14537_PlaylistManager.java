package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread, except ACTION_CANCEL, which onStartCommand acts on
 * at once. Status is also stored in shared preferences so the static getters can read it without a
 * service instance.
 */
public class Podcast14537_PlaylistManager extends IntentService {
    
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.CANCEL";
    
    // Shared preferences keys
    private static final String SAVE_STATUS = "STATUS";

    // Variables
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * Static so the playlist outlives a service instance; IntentService stops itself when its
     * queue is empty, and the instance fields go with it.
     */
    private static Playlist currentPlaylist = null;
    
    public Podcast14537_PlaylistManager() {
        super("Podcast14537_PlaylistManager");
    }
    
    /**
     * Builds and returns an appropriate load intent
     * @param context the context of the caller
     * @param filename the name of the file to be loaded
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast14537_PlaylistManager.class);
        result.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads.
        // Without this extra, onHandleIntent uses one day.
        result.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Loads the specified playlist from a file, handling exceptions by setting the
     * loader status appropriately.
     * @param filename the name of the file to load
     * @param maxAgeMs maximum age (milliseconds) to allow
     * @return the loaded playlist if successful, otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is taken before the file is opened, so the time spent opening does not
                // count toward the file's age.
                long currentMs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check file age
                    long ageMs = currentMs - loader.timestamp;
                    if (maxAgeMs > 0) {
                        if ((ageMs < 0) || (ageMs > maxAgeMs)) {
                            // too old
                            setStatus(PlaylistStatus.STALE);
                            // Returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                            // status STALE.
                            return result;
                        }
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else if (loader.hasFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, this returns null and leaves the status as it
                // was; an error sets ERROR_LOADING. The caller's cancel check then decides what
                // is reported.
                return result;
            } catch (FileNotFoundException e) {
                // file doesn't exist
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks; the success paths return earlier.
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Gets the playlist manager status from shared preferences.
     * @param context the context of the caller
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one in saveStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // UNKNOWN until a status has been saved. The stored string is always a PlaylistStatus
            // name written by saveStatus.
            if (sharedPreferences.contains(SAVE_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(SAVE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Gets the public prefix of the playlist manager's names
     * @return the prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to a file.
     * @param playlist the playlist
     * @param filename the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the status to the supplied value and saves it
     * @param newPlaylistManagerStatus the new status to save
     */
    private void setStatus(PlaylistStatus newPlaylistManagerStatus) {
        status = newPlaylistManagerStatus;
        // The field is set first, because broadcastError reads status when it builds the intent.
        saveStatus(SAVE_STATUS, status);
    }

    /**
     * Broadcasts an intent saying a playlist has been saved
     * @param filename the name of the file the saved playlist is in
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sets the named field in the playlist manager preferences.
     * @param fieldName the name of the field to save
     * @param newStatus the new value to save
     */
    private void saveStatus(String fieldName, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(fieldName, newStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename the name of the file being processed, if any
     * @param playlistId the ID of the playlist being processed, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, since the current value is what goes into the
        // intent.
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Gets the current playlist, if any
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Determines if the manager is expanding a playlist.
     * @param context the caller's context
     * @return true if the manager is expanding, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if the manager is loading or expanding a playlist.
     * @param context the caller's context
     * @return true if the manager is loading or expanding, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines if the manager is saving or expanding a playlist.
     * @param context the caller's context
     * @return true if the manager is saving or expanding, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // initialise the superclass
        super.onCreate();
        
        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading (but not saving) and any expanding still in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        // call the superclass to ensure the service gets destroyed
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked; every exit path then replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
                final long maxAgeMs = intent.getLongExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked before the null test, so a cancelled load is reported as
                    // CANCELLED_LOADING and not as a missing playlist.
                    if (cancelRequested
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        // bail out if cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        // playlist was obsolete, not found, or an error occurred reading the file
                        // broadcast that we didn't get a playlist, including the filename
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // broadcast the loaded playlist
                        Podcast14537_PlaylistManager.currentPlaylist = playlist;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works only on the static current playlist, which a load,
                // setCurrentPlaylist or an earlier expansion must have set.
                final Playlist unexpandedPlaylist = Podcast14537_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept here because currentPlaylist is replaced once expansion succeeds.
                final String unexpandedPlaylistId = unexpandedPlaylist.id;
                // Each resource id extra must be supplied; 0 is not a valid resource id for
                // getStringArray.
                final int filesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A missing filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else {
                    if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.album = unexpandedPlaylist.album;
                                expander.genre = unexpandedPlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked before the null result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    // make the expanded playlist the current playlist and broadcast that it exists
                    Podcast14537_PlaylistManager.currentPlaylist = expandedPlaylist;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // savePlaylist replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // this call will set status appropriately
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // On invalid input savePlaylist goes straight to ERROR_SAVING, so SAVING set here
                // is replaced at once.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME");
                savePlaylist(Podcast14537_PlaylistManager.currentPlaylist, filename);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // flag the cancellation and stop any running loader or expander
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // ACTION_CANCEL is also handed on and queued here; onHandleIntent ignores it because it
        // matches no action.
        return super.onStartCommand(intent, flags, startId);
    }
}
