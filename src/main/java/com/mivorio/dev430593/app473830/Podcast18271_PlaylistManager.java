/*
 * Runs playlist requests one at a time on a worker thread: it loads a playlist from a file,
 * expands the loaded playlist from string-array resources, and saves it to a file. The current
 * playlist sits in a static field that load and expand replace and that expand and save read, so
 * it carries over from one request to the next. Each status change goes into a volatile field and
 * into SharedPreferences, which lets the static helpers report progress from any ContextWrapper.
 * Results go out as local broadcasts carrying a filename, a playlist id or a status name. Cancel
 * intents are handled in onStartCommand before they are queued.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Podcast18271_PlaylistManager extends IntentService {
	/**
	 * Prefix for the request actions, and the base of the broadcast action prefix.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.";
	private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Static, so it is kept across requests and across instances of the service in the same
	 * process.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * SharedPreferences file that holds the persisted status under PREFS_KEY_STATUS.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private final static String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * change its state on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set. broadcastError sends its name, so callers set the status before they
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here. It is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Podcast18271_PlaylistManager() {
		super("Podcast18271_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any existing
	 * file is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18271_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If
	 * the loader was cancelled it returns null and leaves the status as the caller set it.
	 * Example: with a max age of 86400000 and a file timestamp two days old, age is 172800000,
	 * which is above the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		if ((fileStore = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before the load, so time spent reading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					// A negative age means the stored timestamp is in the future, and that also
					// counts as expired.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// File has expired
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws if the stored string does not
	 * name a constant; writeStatus stores name(), so such strings match.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without any write. A successful write sets SAVED and then broadcasts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		fileStore = new Playlist.PlaylistLoader(playlist); 
		if (fileStore == null) {
			return;
		}
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (java.io.IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The preference write uses commit and is synchronous, so the static helpers see the new
	 * status as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id are added only when they are non-null, so a receiver must allow
	 * for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * EXPANDING counts as loading here. isBusy counts it as well, together with SAVING.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status =readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status =readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this manager, and onCreate runs before any onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. A pending or running load is marked cancelled,
		// and a running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isPending() || fileStore.isRunning()) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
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
				// When the extra is missing the default is one day in milliseconds.
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success. Failed or cancelled
							// loads keep the previous one.
							loadedPlaylist = playlist;
				 			i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
			 			i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expand. Without one it
				// goes straight to ERROR_EXPANDING.
				Playlist basePlaylist = loadedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the later save. A null filename still allows it,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Have we already been asked to cancel?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;

					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the base id, name and metadata, then builds
							// tracks from four resource arrays taken position by position.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.description = basePlaylist.description;
								expander.link = basePlaylist.link;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Has the task been cancelled while it was running ?
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. The static playlist is then replaced, so the
						// optional save that follows writes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
				 			i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. If nothing has been loaded it is null,
				// which ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier request is still running. The cancel intent is still passed to super and reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// pass.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
