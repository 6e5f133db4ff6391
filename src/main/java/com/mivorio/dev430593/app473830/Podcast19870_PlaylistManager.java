/*
 * Requests arrive as intents: load, expand and save wait in the IntentService queue, while a
 * cancel is handled at once on the main thread by flagging and cancelling the live loader or
 * expander. Every status change goes through setStatus into both a volatile field and shared
 * preferences, so other components can poll it with the static getStatus helpers, and each request
 * ends with a local broadcast carrying the filename, the playlist id or the status. The static
 * currentPlaylist links requests: a successful load or expand stores its result there, and expand
 * and save read from it, so an expand needs a loaded or set playlist first. A load checks the
 * file's saved timestamp against a maximum age, and an expand builds a new playlist from four
 * string-array resources and can save it straight afterwards.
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
 * Loads, expands and saves playlists one request at a time on the service's
 * worker thread. Progress is reported through local broadcasts and a status
 * value kept in shared preferences.
 */
public class Podcast19870_PlaylistManager extends IntentService {
	
	/**
	 * Serves for both loading and saving, since savePlaylist replaces it with a loader wrapping
	 * the list; it is volatile because onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and read by the worker thread after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; sendErrorBroadcast and broadcastNotLoaded
	 * send its name, so it has to be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance and carries a playlist from a load or expand to
	 * later expand and save requests; written by broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// Action constants
	private static final String ACTION_LOAD =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.CANCEL";
	
	// Extra key constants
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast constants
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = 
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = 
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String PREFS_NAME =
			"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	
	/**
	 * Required
	 */
	public Podcast19870_PlaylistManager() {
		super("Podcast19870_PlaylistManager");
	}
	
	/**
	 * Builds a load request for the given file, accepting a playlist of any age.
	 */
	static Intent startLoad(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19870_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the age check, whereas a request without this extra gets
		// onHandleIntent's one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} 

	/**
	 * Retrieves the current status of the expander/loader/saver
	 * from a shared preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the same preferences file that saveStatus writes; with no saved value the result
        // is UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(name);
        }
		return ret;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True if the status is EXPANDING or SAVING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * This prefix begins every ACTION_ and BROADCAST_ string and PREFS_NAME, but not the EXTRA_
     * keys, which lack the Podcast19870 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent waits its turn in the queue, so this is the only place a running load or
		// expand can be stopped. The cancel intent is still passed to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through the loader field, so while the status is SAVING the loader is
		// left alone and the write can finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
		} 
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist list = null;
				if (filename != null && !"".equals(filename)) {
					list = loadPlaylist(filename, maxAgeMilliSecs);
				} else { // Invalid filename.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns, so it overrides
				// whatever status the load left, for example FRESH, with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					if (list != null) {
						broadcastLoaded(filename, list); 
					} else {
						// The status sent along is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Expanding works on the playlist left by an earlier load, expand or
				// setCurrentPlaylist; with none it ends at once with ERROR_EXPANDING and a
				// broadcast carrying no id.
				Playlist unloaded = currentPlaylist;
				if (unloaded != null) {
					String newListId = unloaded.id;
					
					// Each resource id falls back to 0 when its extra is missing, so callers must
					// supply all four arrays.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving is considered only for a non-empty filename; a null filename still
					// lets the flag be read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, newListId);
						return;
					} else {

						if (unloaded != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(unloaded.id, unloaded.name);
								if (expander != null) {
									String[] filesArray = 
											res.getStringArray(files_res_id); 
									String[] titlesArray = 
											res.getStringArray(titles_res_id); 
									String[] descriptionsArray = 
											res.getStringArray(descriptions_res_id); 
									String[] typesArray = res.getStringArray(types_res_id);
									
									// Copy the group details of the unloaded playlist.
									expander.name = unloaded.name;
									expander.imageUrl = unloaded.imageUrl;
									expander.description = unloaded.description;
									expander.link = unloaded.link;
									
									newPlaylist = expander
												  .expand(filesArray, titlesArray, descriptionsArray, typesArray)
													  .build(); 
									
								}
							}
						}
					}
					
					// The expander can be cancelled from the main thread while expand runs, so its
					// flag is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, newListId);
					} else if (newPlaylist != null) {
						// Order matters: AudioService receives the list first, broadcastExpanded
						// then makes it currentPlaylist before listeners hear of it, and the
						// optional save runs last, taking the status from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastExpanded(newPlaylist);
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, newListId);	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Podcast19870_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Does nothing. Actual cancelling is in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		long now = 0;
		
		// A new loader for each call, stored in the field so that a cancel request can reach it
		// during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled no branch sets a status, so it stays LOADING and
				// null is returned, leaving the caller to detect the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If a positive max age milliSecs value was specified,
					// then we only want to load if the 
					// age is within that value. Otherwise, if the value is
					// less than or equal to 0, we don't care about age...
					long ageMilliSecs = now - loader.timestamp;
					// timestamp comes from load. Example with a one-day limit: saved 2 h ago
					// gives age 7,200,000 ms, which loads. Saved 25 h ago gives 90,000,000 ms,
					// which is STALE. A saved time in the future gives a negative age, which is
					// STALE unless the limit is 0 or less.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						// The file is read only after the age check passes, so a STALE file is
						// never parsed and null is returned.
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist list, String filename) { 
		boolean saved = false;
		if (list != null && filename != null && !"".equals(filename)) {
			// Needed on the expand-then-save path, where the status is still EXPANDED; it also
			// tells onDestroy to leave the loader running mid-save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					saved = true;
				} catch (IOException e) {
                    e.printStackTrace();
				}
			}
		}
		// A null list, a null or empty filename and an IOException all end here.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the broadcasts, and the preference lets getStatus report the same value
		// to other components.
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void sendSavedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so on this worker thread the status is stored
                // before the broadcast that follows, and a receiver calling getStatus sees the new
                // value.
                editor.commit();
            }
        }
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastLoaded(String filename, Playlist list) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending so a receiver calling getCurrentPlaylist gets this list; the list
		// must be non-null because its id is read.
		currentPlaylist = list;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist list) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (list != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
			// A null list still sends the broadcast, without an id and leaving currentPlaylist
			// unchanged.
			currentPlaylist = list;
		}
		broadcastManager.sendBroadcast(intent);
	}
}
