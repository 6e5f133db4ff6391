/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks a path by intent
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from the current one plus string-array resources through a PlaylistExpander, and SAVE
 * writes the current playlist through a loader. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can report
 * progress to other components. The static currentPlaylist is set by the loaded and expanded
 * broadcasts or by setCurrentPlaylist, and EXPAND and SAVE need it set first. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the worker, cancels the loader and expander,
 * and stops the service.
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
 * Loads, saves and expands playlists on a background thread.
 */
public class Podcast22505_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.action.EXPAND";
    private static final String PREFS = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager";
    /**
     * Key in the PREFS store under which setStatus writes the status name.
     */
    private static final String PREF_STATUS = "STATUS";
    /** The current status of the background loading, saving and expanding. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
	 * Broadcast action fired each time a playlist has successfully loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action fired each time a playlist failed to load.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action fired each time a playlist has successfully been saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
	 * Broadcast action fired each time a playlist has successfully been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
	 * Broadcast action fired each time loading, saving or expanding has ended
     * in an error.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev430593.app473830.Podcast22505.PlaylistManager.broadcast.ERROR";

    /**
	 * Broadcast extra used to store the current status of background loading, saving or expanding.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    /**
	 * Broadcast extra used to store the filename of the playlist loaded or saved.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";

    /**
	 * Broadcast extra used to store the ID of the playlist received.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra with the largest accepted file age in milliseconds; 0 or less turns the age
     * check off, and a missing extra means one day (24*60*60*1000 = 86,400,000).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra used to request a save after expanding.
	 */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extras with the four string-array resource IDs that EXPAND reads; each defaults to 0,
     * which names no resource, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors;
     * EXPAND and SAVE read it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used both for loading and for saving; volatile so that a cancel in onStartCommand or
     * onDestroy, on the main thread, sees the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared here, so after a cancel this instance
     * reports every later LOAD as cancelled and skips every EXPAND.
     */
    private volatile boolean cancelRequested;

    public Podcast22505_PlaylistManager() {
        // The name given to the super constructor becomes the name of the worker thread.
        super("Podcast22505_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Builds an intent that asks the <code>PlaylistManager</code> to load a
	 * playlist.
	 * 
	 * @param context
	 *            A <code>Context</code>.
	 * @param filename
	 *            Filename of the playlist to load.
	 * @return An <code>Intent</code> for the load action.
	 */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Podcast22505_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        long maxAgeMillis = 0;
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return i;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled, the file is within
     * the max age, and reading succeeds. On failure it sets ERROR_LOADING, STALE or NOT_FOUND; a
     * cancelled loader returns null and leaves the status as LOADING, so the caller can spot the
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMills) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
		PlaylistStatus loadError = null;
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long lastModified = loader.timestamp;
            long age = now - lastModified;
            // With a max age of 86,400,000 and a file written two days ago, age is 172,800,000, so
            // the result is STALE; a timestamp in the future gives a negative age and is STALE as
            // well.
            if (maxAgeMills > 0 && (age < 0 || age > maxAgeMills)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent's cancel check and
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            loadError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadError = PlaylistStatus.ERROR_LOADING;
        }
		// Both exception paths set their status at this one point, and playlist stays null.
		if (loadError != null) {
			setStatus(loadError);
		}
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // While saving, the loader field holds the playlist being written, so it is left running;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel the loader when pending or running.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        } else {
            // Never cancel the loader while saving.
        }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel the expander when pending or running.
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Loads, expands or saves the current playlist on the worker thread,
     * depending on the action of the intent.
     * 
     * @param intent
     *            An <code>Intent</code> holding...
     *            <ul>
	 *            <li><code>EXTRA_FILENAME</code> Filename of the playlist</li>
     *            </ul>
	 * 
	 * A broadcast of <code>ACTION_PLAYLIST_LOADED</code> is sent back
	 * once a playlist has been loaded.
     * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Boolean handled = false;
        Playlist playlist;

        // loadPlaylist() calls AudioService.onPlaylistLoaded()
        if (ACTION_LOAD.equals(action)) {
            handled = true;
			// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit is one day; buildLoadIntent always sends 0, which
            // turns the check off.
            long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // An empty or null filename fails at once with ERROR_LOADING; a null name also leaves
            // out the filename extra of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
            }
            playlist = loadPlaylist(filename, maxAgeMills);
			// A cancel that arrives during the load wins even if loading succeeded:
			// currentPlaylist is not replaced and no loaded broadcast goes out, although
			// AudioService may already have been told.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			}
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }

        // EXPAND passes the expanded playlist to AudioService.onPlaylistExpanded()
		while (ACTION_EXPAND.equals(action)) {
			handled = true;
			setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once into a local, so a later change to currentPlaylist
            // does not affect this run.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                break;
            }
            String id = original.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is true and the filename is not empty; a null
            // filename still passes here, and savePlaylist then reports ERROR_SAVING.
            Boolean savePlaylistAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before any resources are read, so a cancelled service does no expansion
            // work.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                break;
			} else if (original != null) {
				playlist = null;
				Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field before expand runs, so onStartCommand
					// and onDestroy can cancel it while it works.
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					if (expander != null) {
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);
                        // The expander starts from the original playlist's arrays; the resource
                        // arrays go to expand as arguments.
                        expander.files = original.files;
                        expander.descriptions = original.descriptions;
                        expander.titles = original.titles;
                        expander.trackTypes = original.trackTypes;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            } else {
                playlist = null;
            }
            // A cancel during expansion throws away the result even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                break;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which the broadcast makes current.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    broadcastPlaylistExpanded(playlist);
                }
                // The save comes after the expanded broadcast and uses the expanded playlist
                // directly.
                if (savePlaylistAfterExpand) {
                    savePlaylist(playlist, filename);
                    break;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
			}
            break;
        }

		// Same single-pass block as EXPAND; with no current playlist, savePlaylist reports
		// ERROR_SAVING.
		while (ACTION_SAVE.equals(action)) {
			handled = true;
			setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            break;
        }
        // onStartCommand already acted on CANCEL before this intent was queued, so nothing is left
        // to do here.
        if (!handled && ACTION_CANCEL.equals(action)) {
            handled = true;
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * the playlist through a new loader and broadcasts SAVED or, on IOException, an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again because EXPAND calls this directly while the status is EXPANDED;
        // onDestroy reads it to leave the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist for saving
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Boolean handled = false;
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so CANCEL can reach
            // work already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                handled = true;
                // Stop onHandleIntent() from performing any further work
                cancelRequested = true;
                // Stop loading if in progress and in memory
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop expanding if in progress or splitting files
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts read the status field, so this must run before each broadcastError or
     * broadcastPlaylistNotLoaded.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(name, status.name());
			// commit writes before returning, so readStatus in another component sees the new
			// value at once.
			editor.commit();
        }
	}

    /**
     * These helpers read the stored status, which stays until the next setStatus, so LOADING or
     * EXPANDING remains if that work never finishes.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
    }

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
        // get the new playlist.
        currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field set just before; a null filename or ID is left out of
        // the intent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix() {
        // Returns the preferences name followed by a dot.
        return PREFS + ".";
    }
}
