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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * The status is kept in shared preferences so other components can query it, and results go out as
 * local broadcasts.
 */
public class Podcast15900_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. Load and expand replace it, and
	 * setLoadedPlaylist can too.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Podcast15900_PlaylistManager() {
		super("Podcast15900_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist file.
	 *
	 * @param context
	 *			  Context
	 * @param filename
	 *			  Name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.action.LOAD",
				null, context, Podcast15900_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
		// An explicit 0 turns the age check off. Without this extra, onHandleIntent falls back to
		// 86400000 ms (one day).
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a Playlist instance from a playlist located at 'filename'
	 * in the file system.
	 *
	 * @param filename
	 *			  Name of the file to load
	 * @param maxAgeMillisecs
	 *			  Maximum age of the file in milliseconds, 0 to ignore
	 * @return Playlist created from the loaded file 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		playlistLoader = loader;
		if (loader != null) {
			try {
				// The start time is taken before loading, so the file's age is measured against
				// when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status as the caller set it and a failed one sets
				// ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A future timestamp (negative age) also counts as stale. For example, with a
					// maximum of 86400000, a file 90000000 ms old becomes STALE and no playlist is
					// returned.
					if (maxAgeMillisecs > 0 && (age<0 || age>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Returns the status of the current Playlist, as set in the shared
	 * preferences. If no status is found 'UNKNOWN' is returned
	 * 
	 * @param context
	 *			  Android Context (Activity) object
	 * @return PlaylistStatus indicating the current status of the Playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name must match the one used in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored value must be a PlaylistStatus name, because valueOf rejects any other
			// string. A missing key yields UNKNOWN.
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the action prefix so that the broadcast receiver intent
	 * filters can filter on e.g.
	 * 
	 * INTENT_FILTER.addAction(PlaylistManager.getActionPrefix() + "broadcast.ERROR")
	 */
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant begins with this prefix.
		return "com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager.";
	}

	/**
	 * Sets the loaded playlist
	 * 
	 *@param playlist
	 *			  The Playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a Playlist at 'filename' in the file system
	 * 
	 * @param playlist
	 *			  Playlist to be saved
	 * @param filename
	 *			  Name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, reports ERROR_SAVING. The error broadcast
		// carries the filename as given, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING keeps onDestroy from cancelling a save that is in progress.
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		playlistLoader = loader;
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Stores the passed in PlaylistStatus for later access
	 * 
	 * @param status
	 *			  Current status of the Playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds getStatus for
		// other components.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a message that the Playlist has been saved to a file.
	 * 
	 * @param filename
	 *			  File to which the Playlist has been persisted
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the passed in PlaylistStatus in the shared preferences
	 * 
	 * @param key
	 *			  Key with which to associate the value
	 * @param status
	 *			  Current status of the Playlist
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev430593.app473830.Podcast15900.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 * 
	 * @param filename
	 *			  File for which the error occurred
	 * @param playlistId
	 *			  ID of the Playlist for which the error occurred
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Getter for the loaded playlist
	 * 
	 * @return The currently loaded Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a boolean indicating whether the PlaylistManager is
	 * currently expanding the loaded Playlist
	 * 
	 * @param context
	 *			  Android Context (Activity) object
	 * @return true if the playlist is being expanded
	 *		 false if the playlist is not being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a boolean indicating whether the PlaylistManager is
	 * currently loading or expanding a Playlist
	 * 
	 * @param context
	 *			  Android Context (Activity) object
	 * @return true if the playlist is being loaded or expanded
	 *		 false if the playlist is not being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a boolean indicating whether the PlaylistManager is
	 * currently saving or expanding a Playlist
	 * 
	 * @param context
	 *			  Android Context (Activity) object
	 * @return true if the playlist is being saved or expanded
	 *		 false if the playlist is not being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Method called when the service is created. Gets the 
	 * instance of the LocalBroadcastManager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Get access to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Method called when the service is destroyed. Makes sure any running 
	 * Loaders and Expanders receive a 'cancel' message so they can clean up after themselves
	 */
	@Override
	public void onDestroy() {
		// Enable any running loading process to clean up by storing a flag indicating
		// the loader should cancel. Unless of course the playlist is saving - the saving needs
		// to be completed in that case
		if (status != PlaylistStatus.SAVING && playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancellation is signalled by setting the loader state directly. The loader is
			// expected to check it and stop.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Enable any running expansion process to clean up by
		// telling the expander to cancel
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Overriding the onHandleIntent callback in IntentService for loading, expanding and saving the playlist
	 *  
	 * @param intent
	 *			  Intent passed to the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, playlists older than one day are treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading because the flags can be set from the
					// main thread while the load runs.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// NOT_LOADED covers the stale, not-found and load-error cases.
						// EXTRA_STATUS says which one applies.
						Intent intentNotLoadedMessage = new Intent();
						intentNotLoadedMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoadedMessage.putExtra(EXTRA_STATUS, status.name());
						intentNotLoadedMessage.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoadedMessage);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 

			} else if (ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot of the static field keeps the playlist fixed for the whole
				// expansion, even if the field changes meanwhile.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray would throw for it.
					int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This handles a cancel that arrived before the expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);						
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(resId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.description = playlistToExpand.description;

								// Expand the playlist from the resource arrays
								expandedPlaylist = playlistExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel during the expansion wins over any playlist already built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Signal the AudioService that the Playlist has been expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// This also makes the expanded playlist the loaded one. The EXPANDED
						// broadcast goes out before any SAVING status.
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// Persist the expanded Playlist to the file system
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again unless its arguments are rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}

	/**
	 * Handles a cancel request as soon as it arrives, before the intent
	 * is queued for onHandleIntent(Intent intent).
	 *  
	 * @param intent 
	 *			  Intent that initiated this service
	 * @param flags 
	 *			  Additional data about this start request
	 * @param startId
	 *			  Unique integer indicating the request - can be used by stopSelfResult(startId) to stop the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread as soon as the intent arrives, so a task
			// already running on the worker can see these flags. stopSelf ends the service and
			// triggers onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts a message that a Playlist has been loaded.
	 * 
	 * @param playlist
	 *			  The Playlist that has been loaded
	 * @param filename
	 *			  File that has been loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This is set before sending, so receivers that call getLoadedPlaylist get this
			// playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts a message that a Playlist has been expanded.
	 * 
	 * @param playlist
	 *			  The Playlist that was expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one before receivers are notified.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
