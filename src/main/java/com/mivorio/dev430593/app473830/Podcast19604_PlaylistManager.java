/*
 * Loads, expands and saves podcast playlists on the IntentService worker thread, one queued intent
 * at a time, and reports each step twice: as a PlaylistStatus name written to private shared
 * preferences and as a local broadcast. The static currentPlaylist links the actions: a successful
 * LOAD sets it, EXPAND reads and then replaces it, and SAVE writes it out, so EXPAND and SAVE need
 * a prior load or a call to setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, where it sets volatile flags that the worker checks after the work returns. The static
 * readStatus helpers let other components query progress even after the service has stopped.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast19604_PlaylistManager extends IntentService {

	// Intent actions
	// Note: A calling service must use the same package, category and extras
	// or they won't be interpreted correctly by this service.
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.";
	/**
	 * Preference file shared by readStatus and saveStatus; the only key written to it is
	 * STATUS_KEY.
	 */
	private static final String DEFAULT_PLAYLIST_PREF_NAME = 
			"com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager";
	
	/**
	 * Callers must use these exact strings, since onStartCommand and onHandleIntent match them
	 * with equals.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in the same process
     * get them.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Extra parameters
	// These are used as parameter names when invoking Intents.
	public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
	/**
	 * A long extra; when absent the load uses DEFAULT_MAX_AGE_MILLISECS, and zero or a negative
	 * value accepts a playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays read by EXPAND; an absent extra becomes id 0, so callers must
	 * supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the EXPAND intent does not carry an empty EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at the time of the broadcast.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86400000, so a playlist up to 24 hours old counts as fresh.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
	 * classes.
	 */
	private static Playlist currentPlaylist = null;
	final private static String STATUS_KEY = "STATUS"; 
	
	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand, and checked by LOAD and EXPAND.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Podcast19604_PlaylistManager() {
		super("Podcast19604_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored value is expected to be a constant name,
	 * because PlaylistStatus.valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				DEFAULT_PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusValue = prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusValue);
		}
		
		return status;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus of any instance;
	 * EXPANDING counts as both loading and saving, while FRESH or SAVED counts as neither.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19604_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age test.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// The loader's state is set directly; onHandleIntent and loadPlaylist see it
				// through isCancelled once the load returns.
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// A loader is not cancelled while the status is SAVING, so a save under way is not cut off
		// by destruction.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is tested before the result, so a cancel wins even if a
					// playlist was read; an expander left from an earlier EXPAND in this instance
					// also counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only after a load that was neither
                            // cancelled nor empty.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
						// EXTRA_STATUS tells receivers which one.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// An error has occured with the filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
					
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
				
				if (currentPlaylist != null) {
					// The id is captured before expansion, so error broadcasts name the playlist
					// even after currentPlaylist is replaced.
					String playlistErrorId = currentPlaylist.id;
					
					Playlist expandedPlaylist = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra, "".equals(null) is false, so a true save flag still
					// yields saveAfterExpanding true and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the expand started returns without touching the
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistErrorId);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						
						if (resources != null) {

                            // Kept in a field so that onStartCommand can cancel it
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.name);

                            // The four arrays are passed to expand in parallel, in files, titles,
                            // descriptions and track types order.
                            if (playlistExpander != null) {
                                final String[] fileArray = resources.getStringArray(filesResId);

                                final String[] titleArray = resources.getStringArray(titlesResId);

                                final String[] descrArray = resources.getStringArray(descriptionsResId);

                                final String[] trackTypeArray = resources.getStringArray(trackTypeResId);

                                // The expander's constructor takes only id and name, so the
                                // remaining metadata is copied from the current playlist.
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.description = currentPlaylist.description;
                                expandedPlaylist = playlistExpander.expand(fileArray,
                                                titleArray, descrArray,
                                                trackTypeArray)
                                        .build();
                            }
						}
					}
					
					// Expander cancellation is tested before the result, as in LOAD.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistErrorId);
						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told of the new playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						playlist = expandedPlaylist;

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (playlist != null && saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when getResources returned null or expansion built no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistErrorId);
					}
					
				} else {
					// No current playlist means there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH, and null otherwise with the reason
	 * left in status. The time is taken before load, so age is measured from the request. With the
	 * default maximum, a file stamped 2 hours ago has age 7200000 and is FRESH; one stamped 25
	 * hours ago has age 90000000 and is STALE; a future timestamp gives a negative age and is
	 * STALE unless the maximum is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxMilliSecs) {

		Playlist playlist = null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this loader.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				final long timeNow = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					
					long ageOfPlaylistMillis = timeNow - playlistStore.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if (maxMilliSecs <= 0 || (ageOfPlaylistMillis >= 0 &&
							ageOfPlaylistMillis <= maxMilliSecs)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, for the
				// code to compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistStore with the saving loader, together with the SAVING status, is
			// what lets onDestroy leave it alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(DEFAULT_PLAYLIST_PREF_NAME,
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
