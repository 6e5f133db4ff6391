/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. Each step is
 * recorded as a PlaylistStatus in shared preferences, so other components can poll it through the
 * static isLoading, isSaving and isExpanding helpers, and each outcome is reported with a local
 * broadcast. A load reads a file through Playlist.PlaylistLoader into the static loadedPlaylist.
 * An expand builds a new playlist from that loaded one plus four string-array resources and may
 * then save it, and a save writes loadedPlaylist to a file, so both need a prior successful load
 * or a setLoadedPlaylist call. Cancellation arrives through onStartCommand on the main thread and
 * flags the loader and expander that the worker thread is using.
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
public class Podcast12323_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; setStatus also persists it, and the error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand and onDestroy on
	 * the main thread, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set when an ACTION_CANCEL intent arrives and never cleared, so later loads and expands
	 * handled by this same instance report a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every broadcast goes through it, so receivers must be registered with
	 * LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty; other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager";
	public static final String PREFIX = "com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.";
	// Extras use a prefix without the "Podcast12323." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";		
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";		
	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit, so the file is accepted
	 * however old it is; an intent without this extra gets a one-day limit in onHandleIntent
	 * instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(Podcast12323_PlaylistManager.ACTION_LOAD, null, context, Podcast12323_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the parsed playlist, or null when the file is missing, stale, unreadable or
	 * cancelled, with the reason left in status. Age is the time taken before load minus
	 * loader.timestamp; with a limit of 86400000 and a file 90000000 ms old the status becomes
	 * STALE and nothing is parsed. A negative age also counts as stale unless the limit is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = timeNow - loader.timestamp; 
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the fresh playlist here, before onHandleIntent stores
						// it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the status last persisted by any instance and returns UNKNOWN when none is stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Starts with error set to true, so a null playlist, a null or empty filename or an
	 * IOException all end in ERROR_SAVING plus an error broadcast; only a completed save sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
		        loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						error = false;
						setStatus(PlaylistStatus.SAVED);
						sendSavedBroadcast(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the persisted copy in step; the static status queries see only the
	 * persisted one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(Podcast12323_PlaylistManager.PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
		
	}
	
	/**
	 * commit writes synchronously on the calling thread, so getStatus sees the new value as soon
	 * as setStatus returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may finish
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Always carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Podcast12323_PlaylistManager.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static public String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * The name passed to IntentService names its worker thread; the system needs this public
	 * no-argument constructor to create the service.
	 */
	public Podcast12323_PlaylistManager() {
		super("Podcast12323_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// Cancel any file or expansion work that is still running
    	if (status != PlaylistStatus.SAVING) {
	    	// The loader is left alone while status is SAVING, so destroying the service does not
	    	// cancel a save that is under way.
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		// A file is either being read or written, so cancel it
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	// The playlist is still being expanded, so cancel it
        	expander.cancel();
        }
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy with an earlier request; the CANCEL intent is
	 * still queued and becomes a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
            	// stopSelf without a start id asks for the service to stop even if other intents
            	// are still queued; onDestroy then cancels any remaining work.
            	stopSelf();
            }
        }		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one intent is processed at a time.
     *
     * @param intent The intent being processed in the background.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a limit of 86400000 ms, one day; buildLoadIntent passes 0
				// to turn the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel is checked before the result and wins even if a playlist was read;
					// it can come from onStartCommand, the loader, or an expander left cancelled
					// by an earlier request.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (pl != null) {
						loadedPlaylist = pl;
						if (loadedPlaylist != null) {					
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// A null result without a cancel means the file was missing, stale or
						// failed to load, and the status sent with this broadcast says which.
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is stored before the null check, so isLoading and isSaving report busy
            	// for the whole request.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist oldPlaylist = loadedPlaylist;
            	if (oldPlaylist != null) {
	            	String playlistId = oldPlaylist.id;
	            	Playlist newPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the extra set to true; savePlaylist still rejects a null or
					// empty filename.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
					// A cancel that arrived before this request was picked up stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the old playlist's id and name here and its
							// description, source, category and genre below; only the track lists
							// come from the four resource arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] tracktypes = res.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.source = oldPlaylist.source;
								expander.category = oldPlaylist.category;
								expander.genre = oldPlaylist.genre;
								newPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					// A cancelled expander wins even if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the static field is
						// replaced with it.
						AudioService.onPlaylistExpanded(newPlaylist);
						loadedPlaylist = newPlaylist;
						if (loadedPlaylist != null) {					
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
						// that before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
            	}
            	else {
            		// No playlist has been loaded, so there is nothing to expand; the error
            		// broadcast carries neither filename nor playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and turns a null loadedPlaylist into
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// CANCEL intent was detected in onStartCommand
            }
        }
	}

}
