/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private SharedPreferences, so the static status helpers can be queried without a
 * reference to the service. A load reads a file through PlaylistLoader, checks its age and makes
 * the result the static current playlist. An expand rebuilds that current playlist from four
 * string-array resources through PlaylistExpander and may then save it, and a save writes the
 * current playlist to a file. A cancel request is acted on in onStartCommand, before it is queued,
 * by flagging the running loader or expander.
 */
package com.mivorio.dev430593.app473830;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev430593.app473830.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app473830.Playlist.PlaylistLoader;
import com.mivorio.dev430593.app473830.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19556_PlaylistManager extends IntentService {
	
	public Podcast19556_PlaylistManager() {
		// IntentService uses the name given to super for its worker thread.
		super("Podcast19556_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so the file is read however
	 * old it is; without this extra, onHandleIntent would fall back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent(final Context aContext, final String aFileName){
		Intent loadIntent = new Intent(Podcast19556_PlaylistManager.ACTION_LOAD, null, aContext, Podcast19556_PlaylistManager.class);		
		loadIntent.putExtra(EXTRA_FILENAME, aFileName);		
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return loadIntent;
	}

	/**
	 * Reads the status persisted by setStatus rather than the instance field, so it works from any
	 * context. EXPANDING counts as busy here and in isSavingOrExpanding, since an expand can go on
	 * to save when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper aContextWrapper){
		boolean result = false;
		
		PlaylistStatus status = getStatus(aContextWrapper);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
			result = true;
		}
		
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper aContextWrapper){
		boolean result = false;
		
		PlaylistStatus status = getStatus(aContextWrapper);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
			result = true;
		}
		
		return result;
	}

	static boolean isExpanding(final ContextWrapper aContextWrapper){
		boolean result = false;
		
		PlaylistStatus status = getStatus(aContextWrapper);
		if(status == PlaylistStatus.EXPANDING){
			result = true;
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when the preferences hold no status key yet, for example before the first
	 * request; otherwise the stored name is turned back into the enum, reversing putStatus storing
	 * name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper aContextWrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = aContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)){
			String preferenceString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			PlaylistStatus preferenceAsPlaylistStatus = PlaylistStatus.valueOf(preferenceString);
			if(preferenceAsPlaylistStatus != null){
				result = preferenceAsPlaylistStatus;
			}
		}

		return result;
	}

	/**
	 * currentPlaylist is static, so it outlives each service instance and is what later expand and
	 * save requests work on.
	 */
	static Playlist getCurrentPlaylist(){
		return Podcast19556_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist){
		Podcast19556_PlaylistManager.currentPlaylist = aPlaylist;
	}

	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX both begin with this string, but EXTRA_PREFIX does not.
	 */
	public static String getActionPrefix(){
		return PREFS_NAME + ".";
	}

	/**
	 * Handles one intent at a time on the worker thread; each branch sets a working status first
	 * and a final status before broadcasting, so the status sent by broadcastError is the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means 24 hours, while createLoadIntent passes 0 to skip
				// the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// An absent or empty file name fails at once with ERROR_LOADING, and no loader is
				// created.
				if(fileName == null || "".equals(fileName)){
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result: a playlist read before the cancel arrived
					// is dropped and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if(playlist != null){
							if (playlist != null) {
								/*
								 * loaded successfully
								 */
								Intent playlistLoadIntent = new Intent();
								playlistLoadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);	
								// The loaded playlist replaces the static current playlist before
								// the broadcast is sent, so a receiver calling getCurrentPlaylist
								// sees it.
								Podcast19556_PlaylistManager.currentPlaylist = playlist;
								playlistLoadIntent.putExtra(EXTRA_FILENAME, fileName);		
								playlistLoadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
								broadcastManager.sendBroadcast(playlistLoadIntent);
							}
						} else {
							/*
							 * not loaded
							 */
							Intent playlistLoadIntent = new Intent();
							playlistLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							playlistLoadIntent.putExtra(EXTRA_STATUS, status.name());		
							playlistLoadIntent.putExtra(EXTRA_FILENAME, fileName);		
							broadcastManager.sendBroadcast(playlistLoadIntent);
						}
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)){
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist currentPlaylist = Podcast19556_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null){
					// The id is captured before expansion so that error broadcasts can still name
					// the playlist when no expanded playlist exists.
					final String playlistId = currentPlaylist.id;

					Playlist expandedPlaylist = null;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this test because only the empty string is
					// excluded; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled){
						expandedPlaylist = null;
					} else if(currentPlaylist != null){

						Resources resources = getResources();
						if(resources != null){
							// The expander is stored in the field before it runs, so a cancel
							// arriving in onStartCommand or onDestroy can reach it.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null){

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the current playlist's artist, image URL, album and genre
								// onto the expander, which is constructed with only the id and
								// name.
								expander.artist = currentPlaylist.artist;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.album = currentPlaylist.album;
								expander.genre = currentPlaylist.genre;

								Playlist expanded = expander.expand(files, titles, descriptions, trackTypes).build();												
								expandedPlaylist = expanded;
							}
						}												
					}
				    
					// The request or the expander may have been cancelled, in which case any result
					// is dropped.
					if (cancelled || (expander != null && expander.isCancelled())) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(expandedPlaylist != null){
							// AudioService is told of the expanded playlist before the broadcast
							// is sent.
							setStatus(PlaylistStatus.EXPANDED);					
							AudioService.onPlaylistExpanded(expandedPlaylist);
							playlist = expandedPlaylist;
							
							if(playlist != null){
								Intent playlistExpandIntent = new Intent();
								playlistExpandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);	
								Podcast19556_PlaylistManager.currentPlaylist = playlist;
								playlistExpandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);							
								broadcastManager.sendBroadcast(playlistExpandIntent);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
						// Only a successful, uncancelled expand is saved, and only when the
						// request asked for it; savePlaylist then moves the status from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(playlist != null && saveAfterExpanding){
							savePlaylist(playlist, fileName);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Podcast19556_PlaylistManager.currentPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running on the worker thread; the fields it sets are volatile so that thread sees
	 * the change. Nothing in this class resets cancelled, so it stays set for the rest of this
	 * instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null){
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				if(loader != null){
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Fetched once, before any intent is handled, and used by every broadcast method.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A loader left over from a save is not touched; a load that is still pending or running
		// is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is recent enough;
	 * every other outcome returns null and leaves a status that says why.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAge){
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if(loader != null){
			try {
				// The time is taken before loading, so the age is measured from when the read
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, aFileName);
				if(!loader.isCancelled() && !loader.hasFailed()){

					long lastModified = loader.timestamp;
					long timeSpan = currentTimeMillis - lastModified;
					// A max age of 0 or less skips the check. With the 24-hour default, a
					// timestamp of 1,000 and a current time of 86,401,000 give a span of
					// 86,400,000, exactly the limit, so the file is FRESH; one millisecond older
					// is STALE, and so is a timestamp later than the current time, whose span is
					// negative.
					if(aMaxAge <= 0L || (timeSpan >= 0L && timeSpan <= aMaxAge)){
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						
						// AudioService is told of the loaded playlist here, before onHandleIntent
						// checks for cancellation or broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Writes through a new PlaylistLoader, which replaces the loader field; while the status is
	 * SAVING, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName){		
		if(aPlaylist == null || aFileName == null || "".equals(aFileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(aPlaylist);
			if(loader != null){
				try {
					loader.save(this, aFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(aFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);					
					broadcastError(aFileName, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes through here, keeping the field read by broadcastError and
	 * onDestroy in step with the persisted copy read by getStatus.
	 */
	private void setStatus(PlaylistStatus aStatus){
		status  = aStatus;
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String aKey, PlaylistStatus aPlaylistStatus){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(aKey, aPlaylistStatus.name());
				// commit writes synchronously, so the status is stored before the request moves to
				// its next step.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String fileName){
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);	

		savedIntent.putExtra(EXTRA_FILENAME, fileName);		
		
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void broadcastError(String fileName, String aPlaylistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);	

		// The current status is always included, so receivers of the single error action can tell
		// a failed load, expand or save from a cancellation.
		errorIntent.putExtra(EXTRA_STATUS, status.name());		
		if(fileName != null){
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(aPlaylistId != null){
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);		
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel request, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager";
	private static final String ACTION_PREFIX = PREFS_NAME + ".action.";	
	private static final String PREF_STATUS = "STATUS";	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;	
}
