/*
 * An IntentService that loads, expands and saves a single playlist, handling queued intents one at
 * a time on its worker thread through onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences under "STATUS", so the static getStatus
 * helpers can report progress to any component holding a Context. Results are sent as local
 * broadcasts carrying the filename, playlist id or status name. The newest loaded or expanded
 * playlist is kept in a static field shared with callers, and an expand reads it, so an expand
 * needs an earlier successful load. ACTION_CANCEL is acted on in onStartCommand rather than
 * waiting in the queue, so it can reach a loader or expander while another intent is still being
 * handled.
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

public class Podcast12337_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status, which is still there after this service
     * instance stops.
     */
    private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager";

    /**
     * Action and broadcast names are built by calling getActionPrefix while the class is being
     * initialised.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The playlist file currently being loaded or saved.
	private volatile Playlist.PlaylistLoader playlistFile;
    // The playlist currently being expanded.
    private volatile Playlist.PlaylistExpander expander;

	// The playlist currently loaded.
	private static Playlist loadedPlaylist;
	// Whether the current work of this service has been cancelled.
	private volatile boolean cancelled;
    // The latest status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Podcast12337_PlaylistManager() {
        super("Podcast12337_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so a saved copy of any age is
     * accepted. Without this extra, onHandleIntent would fall back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12337_PlaylistManager.class);
        intent.putExtra(Podcast12337_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast12337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is always a constant's
     * name(), written by setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Like the two helpers below, this reads the persisted value on each call, so it gives the
     * last status written even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * commit() writes synchronously, so once this returns the new status is visible to getStatus
     * from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String keyName, PlaylistStatus keyValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, keyValue.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
		return "com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.";
	}

    /**
     * The status name is included so receivers can tell, for example, ERROR_LOADING from
     * CANCELLED_LOADING. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Podcast12337_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static field outlives each service instance, so callers can read the playlist after the
     * service has stopped.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Podcast12337_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
	public void onCreate() {
		super.onCreate();

        // Created before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action;
		if (intent != null) {
			action = intent.getAction();
			// The cancelled flag is never reset, so any later load or expand handled by this same
			// instance also ends as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (this.expander != null) {
                    this.expander.cancel();
                }
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// still pending or running.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL,
		// so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked as cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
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
                // With no extra, the maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
				}

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the null check, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. The expander test also covers an
                // expand cancelled earlier in this instance.
                if (cancelled
                        || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
					return;
				}
                else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Podcast12337_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
                else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static field is set before the broadcast, so receivers that call
                    // getLoadedPlaylist get the new playlist.
                    loadedPlaylist = playlist;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

				// This local copy shadows the static field, so the whole expand works on one
				// instance even if the static is replaced in the meantime.
				final Playlist loadedPlaylist = Podcast12337_PlaylistManager.loadedPlaylist;
				final String playlistID;
				if (loadedPlaylist != null) {
					playlistID = loadedPlaylist.id;
				}
				else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
					return;
				}

				// All four ids must be supplied. A missing one leaves 0, which getStringArray
				// cannot resolve.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;
				if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel it while
                        // expand() runs.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descrsResourceId);
							String[] types = resources.getStringArray(typesResourceId);
							Playlist.PlaylistExpander expander = this.expander;
							// The loaded playlist's author, image, description and link carry over
							// to the expanded one.
							expander.author = loadedPlaylist.author;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.description = loadedPlaylist.description;
							expander.link = loadedPlaylist.link;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

                // Checked after expand() returns, so a cancel that arrives during expansion gives
                // CANCELLED_EXPANDING even when a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistID);
					return;
				}
				
				if (playlist != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.EXPANDED;
                    setStatus(playlistStatus);

					// This receives the expanded playlist, which also replaces the static below.
					AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is replaced before the broadcast, for the same reason
                        // as after a load.
                        Podcast12337_PlaylistManager.loadedPlaylist = playlist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

					// Saving afterwards replaces the EXPANDED status with SAVING, then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever the static field holds. If nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

    /**
     * Returns a playlist only when the load was not cancelled, did not fail, and is fresh enough.
     * For example, with a max age of 86400000 and a timestamp 25 hours old, the age is 90000000,
     * which is over the limit, so the status becomes STALE and null is returned. A timestamp in
     * the future gives a negative age, which also counts as stale unless maxAgeMillis <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            this.playlistFile = new Playlist.PlaylistLoader();
            if (this.playlistFile != null) {
                // The current time is taken before load, so the time spent loading is not counted
                // in the age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed())) {
                    long age = now - this.playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in the
                        // static field.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        setStatus(PlaylistStatus.SAVING);

        try {
            // The saver goes in the same field as the loader so onDestroy can see it, but the
            // SAVING status stops onDestroy from cancelling it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_PLAYLIST_SAVED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(EXTRA_FILENAME, filename);
       broadcastManager.sendBroadcast(intent);
    }
}
