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
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. The latest status is also kept in shared
 * preferences.
 */
public class Podcast27500_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
	private static final String FILENAME_EXTRA_KEY = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_PLAYLIST_AGE_MILLISECS_EXTRA_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA_KEY = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_ARRAY_ID_EXTRA_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_ARRAY_ID_EXTRA_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_ARRAY_ID_EXTRA_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TYPES_ARRAY_ID_EXTRA_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a load intent has no max-age extra: 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	private static final int DEFAULT_RES_ID = 0;
	
	private static final String PLAYLIST_STATUS_PREF_NAME = "com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager";
	private static final String PLAYLIST_STATUS_PROPERTY_NAME = "STATUS";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * The most recent playlist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns the status last stored by setStatus, or UNKNOWN when none has been stored. Any
	 * ContextWrapper can call it, so callers outside the service can poll the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_STATUS_PROPERTY_NAME))
			{
				result = PlaylistStatus.valueOf(
						prefs.getString(PLAYLIST_STATUS_PROPERTY_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	private void putStatus(String property, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(property, status.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Creates an IntentService.
	 */
	public Podcast27500_PlaylistManager()
	{
		super("Podcast27500_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to start this service to load a playlist.
	 * @param context The context.
	 * @param filename The filename of the playlist file.
	 * @return The Intent that will start this service to load the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Podcast27500_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(MAX_PLAYLIST_AGE_MILLISECS_EXTRA_KEY, 0L);
		return intent;
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so destroying the service does not
		// cancel a save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles the Cancel action: sets the flag, cancels any Loader or Expander that
	 * may be running and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the current status in the shared preferences, so that it can be read
	 * after the broadcasts have happened.
	 */
	private void setStatus(PlaylistStatus currentStatus)
	{
		status = currentStatus;
		putStatus(PLAYLIST_STATUS_PROPERTY_NAME, status);
	}
	
	// The state of the most recently-executed or currently-executing operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Flag to remember if the Cancel action has been requested.
	private volatile boolean cancelled;
	
	// Loads the Playlist file from storage or saves it there.
	private volatile Playlist.PlaylistLoader loader;
	
	// Expands the Playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Runs on the worker thread. status, cancelled, loader and expander are volatile because
	 * onStartCommand and onDestroy also use them from the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = 
					intent.getStringExtra(FILENAME_EXTRA_KEY);
			final long maxAgeMillisecs = 
					intent.getLongExtra(
							MAX_PLAYLIST_AGE_MILLISECS_EXTRA_KEY, 
							DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			
			// A missing or empty filename fails with ERROR_LOADING without touching storage.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// On failure, loadPlaylist sets STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded
			// broadcast below carries that status.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// If the service is being stopped, or the Loader or Expander was cancelled,
			// then broadcast a Cancelled message and return.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If a Playlist was loaded, broadcast a message indicating that the Playlist has been loaded.
			if (playlist != null)
			{
				broadcastPlaylistLoaded(filename, playlist);
				return;
			}
			
			// If the control flow gets here, that means that the Playlist was not loaded.
			broadcastPlaylistNotLoaded(filename);
			return;
		}
		
		if (EXPAND_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion works on the playlist last stored by a load, an expand or
			// setCurrentPlaylist. With none stored there is nothing to expand.
			final Playlist originalPlaylist = Podcast27500_PlaylistManager.currentPlaylist;
			if (originalPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = originalPlaylist.id;
			
			// The resource ID of the String array holding the resource filenames.
			final int filesArrayId = 
					intent.getIntExtra(
							FILES_ARRAY_ID_EXTRA_KEY,
							DEFAULT_RES_ID);
			
			// The resource ID of the String array holding the titles.
			final int titlesArrayId = 
					intent.getIntExtra(
							TITLES_ARRAY_ID_EXTRA_KEY,
							DEFAULT_RES_ID);
			// The resource ID of the String array holding the descriptions.
			final int descriptionsArrayId = 
					intent.getIntExtra(
							DESCRIPTIONS_ARRAY_ID_EXTRA_KEY,
							DEFAULT_RES_ID);
			// The resource ID of the String array holding the track types.
			final int typesArrayId = 
					intent.getIntExtra(
							TYPES_ARRAY_ID_EXTRA_KEY,
							DEFAULT_RES_ID);
			
			final String filename = 
					intent.getStringExtra(FILENAME_EXTRA_KEY);
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING after the
			// expanded broadcast.
			boolean saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING_EXTRA_KEY, false);

			// If the thread has been cancelled, then skip the rest.  Otherwise, expand the Playlist.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (originalPlaylist != null)
			{
				Resources resources = this.getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (expander != null)
					{
						// All four extras must name real string-array resources. For the default
						// 0, getStringArray throws Resources.NotFoundException.
						String[] filenames = resources.getStringArray(filesArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descriptions = resources.getStringArray(descriptionsArrayId);
						String[] types = resources.getStringArray(typesArrayId);
	
						// The metadata is copied before expand runs, so the expanded playlist
						// keeps it.
						expander.artist = originalPlaylist.artist;
						expander.album = originalPlaylist.album;
						expander.imageUrl = originalPlaylist.imageUrl;
						expander.genre = originalPlaylist.genre;
						playlist = expander.expand(filenames, titles, descriptions, types).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// If a Playlist was expanded, broadcast it as a Broadcast.
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, which also goes out by broadcast and
				// becomes currentPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				
				if (saveAfterExpanding)
				{
					// The save runs after the expanded broadcast, so receivers get EXPANDED before
					// SAVED or a save error.
					savePlaylist(playlist, filename);
				}
				return;
			}

			// If the control flow gets here, that means that the Playlist was not expanded.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		
		if (SAVE_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment. If it is null, the result is
			// ERROR_SAVING.
			Playlist playlist = Podcast27500_PlaylistManager.currentPlaylist;
			String filename = 
					intent.getStringExtra(FILENAME_EXTRA_KEY);
			savePlaylist(playlist, filename);
			return;
		}
		// The Cancel action is handled in onStartCommand, so there is nothing left to do here.
		if (CANCEL_ACTION.equals(action))
		{
			return;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, writes nothing and sends an error
		// broadcast.
		if (playlist == null || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Tries to load a Playlist object from the specified filename.  It may have been saved previously
	 * in this app's private file storage.
	 * @param filename The filename of the serialized Playlist object.
	 * @param maxAgeMillisecs The maximum age of the Playlist object.  If it is older than this age, the
	 * status is set to STALE and no Playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return result;
		}
		
		try
		{
			// The clock is read before loading, so the age is measured from the time the load
			// began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// If loading was cancelled or failed, then return null.  Otherwise, check the
			// age of the Playlist loaded from storage.
			if (loader.isCancelled() || loader.hasFailed())
			{
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return result;
			}
			
			long ageMillisecs = now - loader.timestamp;
			// This check applies only when maxAgeMillisecs > 0. A saved time in the future
			// (negative age) also counts as stale. Example: with a max of 86400000, a playlist
			// saved 90000000 ms ago is STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				result = null;
			}
			else
			{
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file is reported as NOT_FOUND, separate from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcasts a message indicating that the Playlist has been loaded successfully.
	 * @param filename The filename containing the Playlist.
	 * @param playlist The Playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers can read it through
		// getCurrentPlaylist as soon as the broadcast arrives.
		currentPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, as in broadcastPlaylistLoaded.
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a message indicating that the Playlist could not be loaded, with the current
	 * status and the filename.
	 * @param filename The filename that was to be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_KEY, status.name());
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_KEY, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA_KEY, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast27500_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Podcast27500_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Only saving or expanding counts as busy. A load alone does not.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
