/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. A load reads a file through Playlist.PlaylistLoader, rejects it if it is too
 * old, hands it to AudioService and publishes it in the static loadedPlaylist. Expand and save
 * both work on loadedPlaylist, so it must be set first, by a load or by setLoadedPlaylist. Cancel
 * intents are handled on the main thread in onStartCommand by setting volatile flags, which the
 * worker checks between steps.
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

public class Podcast15898_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the single "STATUS" key, written by putStatus and
     * read by readStatus.
     */
    static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager";

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.ERROR";
	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	/**
	 * Last status set on this instance; its name goes into EXTRA_STATUS on not-loaded and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread. The loader field is also
	 * replaced by savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance. It is set by sendPlaylistLoaded,
	 * sendPlaylistExpanded and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Podcast15898_PlaylistManager() {
		super("Podcast15898_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only applies the limit
	 * when it is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast15898_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Podcast15898_PlaylistManager.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
    public static String getPrefix() {
    	return PREFS_NAME + '.';
    }

    @Override
	public void onCreate() {
		// The broadcaster must exist before onHandleIntent runs, since every outcome path sends
		// through it.
		super.onCreate();

		// Get a LocalBroadcastManager for broadcasting internal messages.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// While saving, the loader is the save loader created by savePlaylist, so it is left
		// running. An active expander is cancelled either way.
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

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast15898_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one after another on the worker thread.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit defaults to 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename ends as ERROR_LOADING, and the error broadcast leaves out a
			// null filename.
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals overrides whatever status loadPlaylist set,
				// although AudioService may already have received the playlist.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// A null playlist is broadcast with the status loadPlaylist left, for example
					// NOT_FOUND, STALE or ERROR_LOADING.
					if (playlist != null) {
						// Send broadcast indicating playlist loaded.
						sendPlaylistLoaded(filename, playlist);
					} else {
						// Send broadcast indicating playlist could not be loaded.
						sendPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so the whole expand works on one snapshot.
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				final String id = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// Only the expander's own flag is rechecked after expanding, because a cancel
				// during expansion reaches the expander through expander.cancel().
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (expandedPlaylist != null) {
						// AudioService gets the expanded playlist. The broadcast that follows
						// replaces loadedPlaylist with the expanded one, and any save comes after
						// that.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify AudioService of the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Send broadcast indicating playlist expanded.
							sendPlaylistExpanded(expandedPlaylist);
						}
						// The save comes after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else {
				// There is nothing to expand, so the error broadcast carries neither a filename
				// nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes the static loadedPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running operations.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws, leaving a matching
	 * status. A cancelled load leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Record age of playlist relative to now.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.timestamp;
				if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before the loaded broadcast is sent.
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
	
	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			// Send broadcast indicating playlist loaded.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(CATEGORY_DEFAULT);
			// The field is set before sending, so receivers that call getLoadedPlaylist see the
			// new playlist.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void sendPlaylistNotLoaded(String filename) {
		// Send broadcast indicating playlist could not be loaded.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		// The status name lets receivers tell why the load failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * The four resource arrays are passed to the expander together, and the source playlist's
	 * artist, album, genre and image URL are copied onto it. Returns null when resources or the
	 * playlist are null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
    	if (resources != null && playlist != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
	        	String[] paths = resources.getStringArray(filesResId);
	        	String[] titles = resources.getStringArray(titlesResId);
	        	String[] descriptions = resources.getStringArray(descriptionsResId);
	        	String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.artist = playlist.artist;
				expander.album = playlist.album;
				expander.genre = playlist.genre;
				expander.imageUrl = playlist.imageUrl;
				expandedPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
			}
		}
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Making the save loader the current loader is what lets onDestroy leave it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the shared failure path below, which both a thrown
					// IOException and a null loader reach.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		// The status name is always included; the filename and id are added only when they are
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// Send broadcast indicating playlist expanded.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one, so a later SAVE action writes the
			// expanded form.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		putStatus("STATUS", this.status);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Podcast15898_PlaylistManager.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
}
