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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Podcast19602_PlaylistManager extends IntentService {
	// load a playlist file
	public static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.LOAD";
	
	// save a playlist file
	public static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.SAVE";

	// expand a playlist file
	public static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.EXPAND";

	// cancel loading/expanding/saving
	public static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PARAM_FILES_RESOURCE_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_PARAM_TITLES_RESOURCE_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_PARAM_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PARAM_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// for preferences
	private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager";

	// preference key of the last status
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	// listen for this broadcast action by receivers if loading was successful
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// listen for this broadcast action by receivers if loading was not successful
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// listen for this broadcast action by receivers if expanding was successful
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// listen for this broadcast action by receivers if saving was successful
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// and listen for this broadcast action by receivers if loading/expanding/saving was not successful
	public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.broadcast.ERROR";

	// broadcast this one too when errors occur
	private static final String EXTRA_PARAM_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

	// and this one
	private static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

	// keep it current
	private static Playlist currentPlaylist = null;

	// the layer that knows how to read/write file formats
	private volatile Playlist.PlaylistLoader playlistFile;

	// or expand
	private volatile Playlist.PlaylistExpander playlistExpander;

	// the last status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// let this one know if we were cancelled through sending an intent
	private volatile boolean cancelled;

	// send results here
	private LocalBroadcastManager broadcaster;

	public Podcast19602_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast19602_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// create the first stage of the intent for loading a playlist
		Intent i = new Intent(ACTION_LOAD, null, context,
				Podcast19602_PlaylistManager.class);
		i.putExtra(EXTRA_PARAM_FILENAME, filename);
		i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return i;
	}

	/**
	 * sucks in the playlist file and returns it
	 *
	 * @param file name of the file to load
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		Playlist p = null;
		// create the PlaylistFile and load the file
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load runs, so age is measured from the start of the
				// load rather than its end.
				long millis = System.currentTimeMillis();
				playlistFile.load(this, file);
				// skip the result if loading was cancelled or failed
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Returns null after recording why, so that status goes out with the
					// not-loaded broadcast.
					setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return p;
				}
				// is the file too old?
				long age = millis - playlistFile.timestamp;
				// A positive maxAgeMillis enables the check. A negative age, meaning the file is
				// dated after the start time, also counts as stale. With a limit of 86,400,000 ms,
				// an age of 90,000,000 ms is stale.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					// yes, so bail as stale
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				// all OK, so get the playlist from the file
				p = playlistFile.readPlaylist(this);
				// and update our status
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before currentPlaylist is replaced and before the loaded
				// broadcast goes out.
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PLAYLIST_MANAGER_STATUS)) {
			String statusString = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * This prefix is shared by the ACTION_ and BROADCAST_ names but not by the EXTRA_ keys, which
	 * lack the Podcast19602 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app473830.Podcast19602.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String file) {
		// A null playlist, a null filename or an empty filename is reported as a save error
		// without touching the loader.
		if (p == null || file == null || "".equals(file)) {
			// nothing to save, report an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// create the PlaylistFile and save the file
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	/**
	 * The status is kept in the field and in shared preferences. commit writes synchronously, so
	 * readStatus in other components sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run before this call.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// make sure to stop thread if it is running, but not if we are saving
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			// signal the loader to stop
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// same for expander
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Used only when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day. createLoadIntent always sets 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// cancelled is only ever set to true, never cleared, so it stays true for the
					// rest of this service instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p == null) {
						// no luck
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
					// success
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load. Failures leave
						// the previous playlist in place.
						Podcast19602_PlaylistManager.currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// deal with empty filename here
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on currentPlaylist, so a load must have succeeded first.
				// Otherwise the error broadcast carries neither filename nor id.
				final Playlist pl = currentPlaylist;
				if (pl != null) {
					final String id = pl.id;
					// All four resource ids must be supplied. A missing extra leaves 0, which is
					// not a valid resource id, and getStringArray then throws.
					int expandFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RESOURCE_ID, 0);
					int expandTitles = intent.getIntExtra(EXTRA_PARAM_TITLES_RESOURCE_ID, 0);
					int expandDescriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RESOURCE_ID, 0);
					int expandTrackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					Playlist p = null;
					// Only an empty filename turns saving off here. A null one still reaches
					// savePlaylist, which reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpand = false;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// create the Expander
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(expandFiles);
								String[] titles = resources.getStringArray(expandTitles);
								String[] descriptions = resources.getStringArray(expandDescriptions);
								String[] trackTypes = resources.getStringArray(expandTrackTypes);

								playlistExpander.artist = pl.artist;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.album = pl.album;
								playlistExpander.genre = pl.genre;

								p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					// success
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist p, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(p);
						// and broadcast to local listeners at last
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast19602_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
					// Saving runs after the expanded broadcast, so listeners hear about the
					// expansion before any save result.
					if (saveAfterExpand) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel is handled here because onStartCommand runs on the main thread, while onHandleIntent
	 * would only reach the CANCEL intent after the running job finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// PlaylistManager will handle cancellation as soon as it can
				cancelled = true;
				// tell any playlist file to break out of its current operation
				if (playlistFile != null) {
					// The loader is stopped by writing its state directly. It is expected to
					// notice the change.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// and expander
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// and make sure the service is stopped
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
