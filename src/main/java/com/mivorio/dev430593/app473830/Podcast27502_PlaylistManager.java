/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and under the "STATUS" key of a private preferences file, so other components can query
 * progress through readStatus and its helpers. The current playlist sits in a static field, so it
 * outlives a service instance: expand and save read it, and load and expand replace it. A cancel
 * intent takes effect in onStartCommand on the main thread, where it sets a volatile flag and
 * cancels the current loader or expander that the worker thread is using.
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
 * Service that loads, expands and saves playlists on its worker thread and
 * reports the results through local broadcasts.
 */
public class Podcast27502_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while extras use the separate EXTRA_PREFIX, which
     * is a different string.
     */
    private static final String PREFIX = "com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager.";
    // preferences file holding the last status
    private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast27502.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Age limit in milliseconds. When the extra is absent, a load defaults to one day
     * (1000*60*60*24 = 86,400,000), and 0 turns the age check off.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX
	    + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static 
    final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private LocalBroadcastManager manager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it must be
     * volatile to be seen across threads.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
	return PREFIX;
    }

    /**
     * Static, so it stays set after the service is destroyed. It is written by successful loads
     * and expands and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * @return the most recently loaded or expanded playlist
     */
    static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
    }

    
    static void setLoadedPlaylist(Playlist value) {
	loadedPlaylist = value;
    }
    
    /**
     * In-memory copy of the last status. The error and not-loaded broadcasts read it for
     * EXTRA_STATUS, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when the key is missing. Stored values come from setStatus via name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (preferences != null && preferences.contains("STATUS"))
	    result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	return result;
    }

    static boolean isExpanding(ContextWrapper context) {
    	 return (readStatus(context) == PlaylistStatus.EXPANDING);
     }
     
     /**
      * Each helper reads the stored status once, so both comparisons test the same value.
      */
     static boolean isLoadingOrExpanding(ContextWrapper context) {
    	 PlaylistStatus status = readStatus(context); 
    	 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
     }
     
     static boolean isSavingOrExpanding(ContextWrapper context) {
    	 PlaylistStatus status = readStatus(context); 
    	 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
     }

     /**
      * Replaced on the worker thread and cancelled from onStartCommand or onDestroy on the main
      * thread, which is why both are volatile.
      */
     private volatile Playlist.PlaylistExpander builder;
     private volatile Playlist.PlaylistLoader store;
     

    public Podcast27502_PlaylistManager() {
	super("Podcast27502_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A loader that is still pending or running is marked cancelled, except while the status is
	// SAVING, so a loader created for a save is left alone.
	if (status != PlaylistStatus.SAVING && store != null &&
	    (store.isPending() || store.isRunning()))
		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	if (builder != null && (builder.isPending() || builder.isRunning()))
		builder.cancel();
	super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
	Intent result = new Intent(Podcast27502_PlaylistManager.ACTION_LOAD, null, context,
		Podcast27502_PlaylistManager.class);
	result.putExtra(EXTRA_FILENAME, filename);
	// A max age of 0 skips the age check, so a stored playlist of any age is accepted.
	result.putExtra(EXTRA_MAX_AGE, 0L);
	return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent == null)
		return;
	if (ACTION_LOAD.equals(intent.getAction())) {
		setStatus(PlaylistStatus.LOADING);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Falls back to one day only when the extra is missing; intents built by createLoadIntent
		// always carry 0.
		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L*60L*60L*24L);
		Playlist newPlaylist = null;
		if (fileName == null || "".equals(fileName)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(fileName, null);
		} else {
		    newPlaylist = loadPlaylist(fileName, maxAge);
		    // Cancellation is checked after loadPlaylist returns. Any of the flag, the loader or
		    // the expander being cancelled turns the result into CANCELLED_LOADING, even if a
		    // playlist was read.
		    if (cancelled || (store != null && store.isCancelled()) ||
			   (builder != null && builder.isCancelled())) {
			    setStatus(PlaylistStatus.CANCELLED_LOADING);
			    broadcastError(fileName, null);
		    } else if (newPlaylist != null) {
			// send loaded broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only on success, so failed or cancelled loads keep
			// the previous one.
			loadedPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			manager.sendBroadcast(broadcastIntent);
		    } else
			// send not loaded broadcast
		    {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			manager.sendBroadcast(broadcastIntent);
		    }
		}
	    } else if (ACTION_EXPAND.equals(intent.getAction())) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expansion works on the currently loaded playlist. Without one, it reports
		// ERROR_EXPANDING with neither a filename nor an id.
		Playlist sourcePlaylist = Podcast27502_PlaylistManager.getLoadedPlaylist();
		if (sourcePlaylist != null) {
		    String loadedPlaylistId = sourcePlaylist.id;
		    // All four array ids have to be supplied: they default to 0, and
		    // Resources.getStringArray throws Resources.NotFoundException for an id that does not
		    // exist.
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(
			    EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Needs both the flag and a non-empty filename. A null filename still passes this
		    // test, but savePlaylist then rejects it and reports ERROR_SAVING.
		    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(
			    EXTRA_SAVE_AFTER_EXPAND, false));
		    Playlist newPlaylist = null;
		    // Returns early if a cancel arrived before the expander was created.
		    if (cancelled) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, sourcePlaylist.id);
			    return;
		    } else if (sourcePlaylist != null) {
			    Resources resources = getResources();
			    if (resources != null) {
				// Assigned to the field before expand runs, so a cancel from onStartCommand can
				// reach it while the arrays are expanded.
				builder = new Playlist.PlaylistExpander(
					sourcePlaylist.id,
					sourcePlaylist.name);
				if (builder != null) {	
				    String[] playlistFiles = resources
					    .getStringArray(filesResId);
				    String[] playlistTitles = resources
					    .getStringArray(titlesResId);
				    String[] playlistDescriptions = resources
					    .getStringArray(descriptionsResId);
				    String[] trackTypes = resources
					    .getStringArray(trackTypesResId);			    
				    // The expanded playlist keeps the source playlist's id, name, description,
				    // image URL, author and link.
				    builder.description = sourcePlaylist.description;
				    builder.imageUrl = sourcePlaylist.imageUrl;
				    builder.author = sourcePlaylist.author;
				    builder.link = sourcePlaylist.link;
				    newPlaylist = builder.expand(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();				   
				}
			    }
		    }
		    // A cancel during expand takes precedence over any playlist that was built.
		    if ((builder != null && builder.isCancelled())) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, loadedPlaylistId);
		    } else if (newPlaylist != null) {
			    setStatus(PlaylistStatus.EXPANDED);
			    // AudioService is told about the new playlist before the broadcast and before any
			    // save.
			    AudioService.onPlaylistExpanded(newPlaylist);
			    if (newPlaylist != null) {
				// send intent to signal that the
				// playlist was expanded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					newPlaylist.id);
				manager.sendBroadcast(broadcastIntent);
			    }
			    // The save runs on the same worker thread after the broadcast, so the status then
			    // moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
			    if (saveAfterExpand) {
				    savePlaylist(newPlaylist, filename);
			    }
		    } else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, loadedPlaylistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(intent.getAction())) {
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is currently held. If none is loaded, savePlaylist reports
		// ERROR_SAVING.
		savePlaylist(Podcast27502_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(intent.getAction())) {
		// cancelling is handled in onStartCommand
	    }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread when the cancel is sent, before it is queued, so a load or expand
	// already running on the worker thread is stopped right away.
	if (intent != null) {
	    if (ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;
		    if (store != null)
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    if (builder != null)
			    builder.cancel();
		    // stopSelf() without a start id stops the service even if intents are still queued,
		    // which leads to onDestroy.
		    stopSelf();
	    }

	}
	// The super call queues the intent for onHandleIntent, which ignores ACTION_CANCEL.
	return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns <code>null</code> on error, cancellation, or if the stored
     * playlist is older than the given age.
     * 
     * @param filename
     * @param maxAge
     *            in millisecs, 0 to skip age check
     * @return the loaded playlist or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
	Playlist playlist = null;
	// A fresh loader is created for each load and kept in the field, so a cancel reaches the one
	// in use.
	store = new Playlist.PlaylistLoader();
	if (store != null) {
	    PlaylistStatus status;
	    try {
		// The time is taken before loading, so the age is measured from when the request started.
		long ts = System.currentTimeMillis();
		store.load(this, filename);
		if (!store.isCancelled() &&
			!store.hasFailed()) {
		    // Example: with maxAge 86,400,000 and a timestamp two days old, age is 172,800,000 >
		    // maxAge, so the status becomes STALE and null is returned. A timestamp in the future
		    // gives a negative age and is also treated as stale.
		    long age = ts - store.timestamp;
		    if (maxAge > 0 &&
			    (age < 0 || age > maxAge)) {
			setStatus(PlaylistStatus.STALE);
			return playlist;
		    }
		    playlist = store.readPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    AudioService.onPlaylistLoaded(playlist);
		} else {
		    setStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	    } catch (FileNotFoundException e) {
		status = PlaylistStatus.NOT_FOUND;
	    } catch (IOException e) {
		e.printStackTrace();
		status = PlaylistStatus.ERROR_LOADING;
	    }
	    setStatus(status);
	}
	return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Success sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	boolean saved = false;
	if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field while the status is SAVING, which makes onDestroy leave this loader
		// running.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null)
		    return;
		try {
		    store.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastSaved(filename);
		    saved = true;
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	if (!saved) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    }

    /**
     * Updates the field and the preferences together, so readStatus and the broadcast extras
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
			    editor.putString(key, status.name());
			    // commit() writes synchronously on the calling worker thread, so the new status is
			    // visible to readStatus once this returns.
			    editor.commit();
	    }
	}
    }

    private void broadcastSaved(String filename) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	manager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are each added only when non-null, so receivers must allow for
     * either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	manager.sendBroadcast(broadcastIntent);
    }
}
