/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to the app as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and also in SharedPreferences, so the static queries such as
 * isExpanding can read it from any ContextWrapper without a service instance. A loaded or expanded
 * playlist is kept in a static field that later expand and save intents work on, and AudioService
 * is told about it. Cancel requests are acted on in onStartCommand, on the main thread, by
 * flagging the loader or expander that the worker is using.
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

public class Podcast27501_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Preferences file that holds only the status name under PLAYLISTMANAGER_PREF_STATUS;
	 * persistStatus writes it and readStatus reads it.
	 */
	private static final String PLAYLISTMANAGER_PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager";

	/**
	 * Name of the playlist file.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
	/**
	 * ID of the playlist.
	 */
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
	/**
	 * Resource ID of the string-array resource containing filenames.
	 */
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
	/**
	 * Resource ID of the string-array resource containing track titles.
	 */
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
	/**
	 * Resource ID of the string-array resource containing track descriptions.
	 */
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	/**
	 * Resource ID of the string-array resource containing track types.
	 */
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	/**
	 * Status of the playlist process.
	 */
	EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
	/**
	 * Maximum age of the playlist, in milliseconds.
	 */
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PLAYLISTMANAGER_PREF_STATUS = "STATUS";

	// actions
	/**
	 * Loads the specified presaved playlist file.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Expands the current playlist with tracks from string-array resources.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Saves the current playlist.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancels playlist loading/saving/expanding.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// broadcasts
	// We use local broadcasts to send messages from the playlist manager to the
	// main thread
	/**
	 * Reports that the playlist has been loaded successfully (PLAYLIST_ID).
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED",
	/**
	 * Reports that the playlist could not be loaded.
	 */
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED",
	/**
	 * Reports that the playlist has been expanded successfully (PLAYLIST_ID).
	 */
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
	/**
	 * Reports that the playlist has been saved.
	 */
	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
	/**
	 * Reports an error when loading, expanding or saving.
	 */
	BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; ACTION_EXPAND and ACTION_SAVE both start from it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread replaces it for each load or save while onStartCommand
	 * and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Working copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast27501_PlaylistManager() {
		super("Podcast27501_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast27501_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// that applies when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure and leaves the reason in status: CANCELLED_LOADING,
	 * ERROR_LOADING, STALE or NOT_FOUND. For example, with maxAge 86,400,000 and a file stamped
	 * 90,000,000 ms before now, age exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null)
			return playlist;
		try {
			// Taken before the file is read, so the time spent loading does not add to the
			// computed age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			boolean cancelled = loader.isCancelled(), stop = loader.hasFailed();
			if (cancelled || stop) {
				setStatus(cancelled ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = now - loader.timestamp;
			// a timestamp in the future also counts as stale
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// Reached only for a fresh playlist; AudioService hears of it here, before
			// onHandleIntent stores it and broadcasts.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into a constant with valueOf, so it must match a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLISTMANAGER_PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(
						PLAYLISTMANAGER_PREF_STATUS, status.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * and an error broadcast, as an IOException does; only a successful save returns early with
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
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
	 * Every change is written through to preferences so the static status queries see the same
	 * state as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PLAYLISTMANAGER_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(String propName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(propName, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the two queries around it, this reads the persisted status rather than a field, so it
	 * works from any component while the service runs or after it stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save still in progress is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole time this intent is handled.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 86,400,000 ms; it is used only when the extra is absent, since
				// createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L); // default 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// Checked after loading because cancel can flag the loader or the expander from
				// the main thread while loadPlaylist runs; a cancel wins even when a playlist was
				// read.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// No playlist and no cancel: EXTRA_STATUS carries the reason loadPlaylist
					// stored, such as STALE or NOT_FOUND.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier load or expand; without one
				// the result is ERROR_EXPANDING with a null playlist id.
				Playlist playlist = getCurrentPlaylist();
				Playlist result = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each missing resource id defaults to 0, which getStringArray cannot resolve,
					// so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the boolean extra and a filename that is not
					// empty.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								// The expander is built with only the id and name, so the rest of
								// the metadata is copied from the current playlist.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.link = playlist.link;
								
								Playlist.PlaylistExpander expanderWithData = expander.expand(files, titles, descriptions, trackTypes);
								result = expanderWithData.build();

							}
						}
					}
					// Checked after build because expander.cancel can be called from the main
					// thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// On success AudioService is told first, then the current playlist is replaced
					// and broadcast, and an optional save follows whose own status (SAVED or
					// ERROR_SAVING) replaces EXPANDED.
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but only when its inputs are valid;
				// setting it here covers the time before that check.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					expander.cancel();
				// Stopping the service also brings onDestroy, which repeats the cancellation for
				// any loader or expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
