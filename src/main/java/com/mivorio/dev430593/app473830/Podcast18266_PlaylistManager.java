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

// PlaylistManager handles service requests to manage playlists (load, expand, and save).
public class Podcast18266_PlaylistManager extends IntentService {

	// Extra parameters used when handling Intents.
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager";
	public static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.";
	public static final String BROADCAST_PREFIX = "com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.";

	// Intent actions handled by this service.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions sent to listeners.
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Preference key under which the status is stored.
	private static final String PREF_STATUS = "STATUS";

	// Used to send broadcasts to listeners in the app.
    private LocalBroadcastManager broadcastManager;

	// Loader and expander used to get completed playlists.
	private volatile Playlist.PlaylistExpander expander;

	// Status of the PlaylistManager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist that was previously loaded (which may be incomplete). Will be expanded to create the
	// current playlist.
	private static Playlist currentPlaylist;

	// Indicates if a cancel command (intent) has been sent to this service.
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;

	// Creates an intent to load the playlist in the specified file, regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18266_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is
		// accepted however old it is. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast18266_PlaylistManager() {
		super("Podcast18266_PlaylistManager");
	}

	// Gets the status of the PlaylistManager.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// By default the PlaylistManager is in unknown state.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read from preferences, not from a service instance, so any component sees
		// the last value updateStatus wrote, even after the service has stopped.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

		// Get the last saved status, if possible.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// Gets prefix attached to action intent names.
	public static String getIntentPrefix() {
		return ACTION_PREFIX;
	}

	// Gets the playlist currently loaded into this PlaylistManager. The playlist may be incomplete, but
	// it is the starting point for creating a new, complete playlist. If there is no current playlist,
	// null is returned.
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives any single service instance and is shared by every
		// caller in the process.
		return currentPlaylist;
	}

	// Sets the current playlist that has been loaded. The PlaylistManager can expand this playlist to
	// include all the tracks that belong in it.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Loads a playlist from a file with the specified name. The status of the PlaylistManager is
	// updated while the playlist is loaded.
	//
	// filename - Name of file to load playlist from.
	// maxAgeInMillis - Maximum allowed age of the saved playlist; 0 or less disables the check.
	//
	// Returns a Playlist that was loaded from a saved file. If no such file was found, the playlist
	// was too old or the data in the file could not be read, then null is returned.
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;

		// Kept in a volatile field, not a local, so onStartCommand and onDestroy can mark it
		// cancelled from the main thread while load() runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();

				// Load playlist data from specified file.
				loader.load(this, filename);

				// If loading was cancelled or stopped part way through, the PlaylistLoader will be in
				// the appropriate state.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return.
					playlist = null;
					if (loader.hasFailed())
						updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with a max of 86400000 (one day) and a file stamped 90000000 ms
					// before now, age exceeds the max, the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					// If allowed, check if the playlist is too old.
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
						// Too old, state playlist is too stale.
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Playlist state is okay, parse and return it.
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						// Save this as the playlist loaded by the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file only sets the status here. The caller sees null and sends
				// PLAYLIST_NOT_LOADED carrying NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return playlist;
	}

	// Saves specified playlist to a file with the specified name. The status of the playlist manager is
	// updated while the playlist is saved.
	//
	// filename - Name of file to save playlist data to.
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Write playlist data to specified file.
			updateStatus(PlaylistStatus.SAVING);

			// Do the actual save operation.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// The status is SAVING during this call, which makes onDestroy leave the
					// loader alone so the write can finish.
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Let listeners of this service know if there was a problem.
		if (!success) {
			// Also reached on IOException. The exception is only printed, and the broadcast
			// carries the status, not the cause.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Sets the status of the PlaylistManager.
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is written at once with a synchronous commit, because the static getStatus
		// reads only the stored value, never this field.
		storeStatus(PREF_STATUS, status);
	}

	// Sets a value indicating the status of the PlaylistManager.
	private void storeStatus(String property, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString(property, status.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, since the broadcast helpers use it without a null
		// check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancels any loading or expanding that might be happening.
	@Override
	public void onDestroy() {
		// Make sure that if loading (or expanding) was taking place, that it gets cancelled since the
		// service will be stopped.

		// If a save of the playlist might be happening, leave it alone so that the save still happens.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled even while a save is in progress.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	// Notifies listeners of an error, including the current status of the PlaylistManager.
    //
	// filename - Optional name of the file that the playlist was associated with.
	// playlistId - Optional identifier of the playlist associated with this action.
	private void broadcastError(String filename, String playlistId) {
	  
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Make sure listeners know about status.
		intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
          intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Unlike broadcastError, this sends no status extra, only the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
	  
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

	// Executes intents using a background thread so that playlists can be loaded outside the UI
	// thread. Possible intents include:
	// - LOAD - Loads a playlist from the specified file and then broadcasts a notification that the
	//			                playlist has been loaded (or failed to load).
	// - EXPAND - Expands the current ("loaded") playlist using the tracks in the specified resources
	//			                and broadcasts the expanded playlist. Saves it afterwards if requested.
	// - SAVE - Saves the current playlist to the specified file so it can be reloaded later.
	//			                If saving fails, an error broadcast is sent.
	// - CANCEL - Handled in onStartCommand.
	//
	// Possible Broadcast Action Intents
	// - PLAYLIST_LOADED - Broadcast that playlist was successfully loaded.
	// - PLAYLIST_NOT_LOADED - Broadcast that playlist could not be loaded.
	// - PLAYLIST_SAVED - Broadcast that playlist was successfully saved.
	// - PLAYLIST_EXPANDED - Broadcast that playlist was successfully expanded.
	// - ERROR - Broadcast when an error exists.
	//
	// intent - Intent that controls the action taken by the IntentService.
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Playlist playlist;

		if (intent == null)
			return;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load playlist to initialize it before it is handed off to the expander.
			updateStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get the maximum age that is acceptable. A stale playlist will be reported to the
			// listeners.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// Load playlist from storage.
			if (filename != null && !"".equals(filename)) {
				// Intents built without the max-age extra get one day; createLoadIntent passes 0
				// to skip the check.
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Make sure no one has cancelled this in case the load happened quickly.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent returnIntent = new Intent();
					returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so listeners reacting to it find the playlist
					// through getCurrentPlaylist. A cancelled load never reaches here, so its
					// playlist is not made current.
					setCurrentPlaylist(playlist);
					returnIntent.putExtra(EXTRA_FILENAME, filename);
					returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(returnIntent);
				} else {
					Intent returnIntent = new Intent();
					returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells listeners why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING if the loader stopped part way.
					returnIntent.putExtra(EXTRA_STATUS, status.name());
					returnIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(returnIntent);
				}
			} else {
				// A missing or empty filename skips loading entirely.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand the loaded playlist using the track data in the specified resources.
			updateStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist left by an earlier LOAD or setCurrentPlaylist. If
			// there is none, ERROR_EXPANDING is broadcast without a filename or id.
			Playlist loadedPlaylist = getCurrentPlaylist();

			if (loadedPlaylist != null) {
				String playlistId = loadedPlaylist.id;
				// Get the resource IDs used to create the playlist.
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving requires the extra to be true and a filename that is not empty.
				boolean shouldSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand playlist if it hasn't been cancelled. Otherwise make listeners aware of this.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Create an expander for the loaded playlist.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							// Get track data from resources.
							String files[] = resources.getStringArray(fileResId);
							String titles[] = resources.getStringArray(titleResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							// Playlist-level fields come from the loaded playlist; only the tracks
							// come from the resource arrays.
							expander.description = loadedPlaylist.description;
							expander.link = loadedPlaylist.link;
							expander.author = loadedPlaylist.author;
							expander.category = loadedPlaylist.category;

							// Get completed playlist.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else
							playlist = null;
					} else
						playlist = null;
				} else
					playlist = null;

				// Report if the expander was cancelled.
				if (expander != null && expander.isCancelled()) {
					// Checked after addTracks because a CANCEL during expansion leaves the
					// expander cancelled. Any built playlist is then dropped.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// EXPANDED is stored before AudioService is told and before the broadcast.
					updateStatus(PlaylistStatus.EXPANDED);

					// Let AudioService know the playlist was expanded.
					AudioService.onPlaylistExpanded(playlist);

					// The save runs after this broadcast, so listeners get PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED or a save error.
					if (playlist != null) {
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
						// works from the expanded version.
						setCurrentPlaylist(playlist);
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}

					// Save playlist to file.
					if (shouldSave)
						savePlaylist(playlist, filename);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save existing playlist.
			updateStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever is current. With none, savePlaylist reports ERROR_SAVING.
			playlist = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do; cancelling is handled in onStartCommand.
		}
	}

    // Handles CANCEL intents right away, before queued intents are processed: flags the service as
    // cancelled, asks the loader and expander to stop and stops the service.
    //
    // intent - Intent sent to service. Ignored if null or if it is not a playlist manager
    //                      cancel action.
    // flags - Start flags passed on to IntentService.
    // startId - Start identifier passed on to IntentService.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// If this is a cancellation, flag it and stop the work in progress.
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent runs on the worker thread; the
				// volatile fields make the change visible there.
				cancelled = true;
				stopSelf();

				// Request the loader or expander to cancel work immediately if they are currently running.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
			}
		}

		// The CANCEL intent is still passed on and queued, so it has to stay a no-op in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// Determines if playlist is currently being expanded.
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Determines if a playlist is currently being loaded or expanded. Returns true if it is, otherwise
	// false.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Based on the stored status, so this reflects the last updateStatus call, not necessarily
		// work still in progress.
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Determines if a playlist is currently being saved or expanded. Returns true if it is, otherwise
	// false.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
