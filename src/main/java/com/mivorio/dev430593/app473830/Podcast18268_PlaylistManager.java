/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's outcome is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, so the static readStatus, isLoading, isExpanding and isSaving checks can see
 * progress from any context. A load that is not cancelled, failed or too old is stored in the
 * static currentPlaylist. Expand and save both start from that playlist, so a load has to succeed
 * first. Each result goes out as a local broadcast, while cancel requests are caught in
 * onStartCommand so they can reach the loader or expander that is running.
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

public class Podcast18268_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast18268.PlaylistManager";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Equals 86,400,000 ms and applies only when a load intent has no max-age extra;
	 * createLoadIntent always sends 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	
	private final static String PREF_STATUS = "STATUS";
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every caller through getPlaylist and setPlaylist; replaced after a successful load
	 * or expand, and read as the input for expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	public Podcast18268_PlaylistManager()
	{
		super("Podcast18268_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    /**
     * Returns UNKNOWN while nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null && sp.contains(PREF_STATUS))
    	{
			String s = sp.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
    	}

    	return status;
    }
    
    static Intent createLoadIntent(Context ctx, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast18268_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so the file is read
    	// whatever its timestamp.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as loading and, in isSaving, also as saving, because an expand can
	 * finish with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist only when the loader ends without cancel or failure and the data is
	 * fresh enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
	 * with status still LOADING if the loader was cancelled. The loader is kept in the field so
	 * that a cancel on the main thread can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return pl;
		}

		try
		{
			// Taken before loading, so age compares the loader's timestamp with the moment the
			// load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long age = now - loader.timestamp;
				// With the default 86,400,000 ms, a timestamp 25 hours old gives an age of
				// 90,000,000, which is above the limit and marks the playlist STALE. A negative
				// age, meaning a timestamp in the future, is STALE as well, while a max age of 0
				// or less never is.
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service hears about the playlist here, before onHandleIntent
					// stores it in currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(pl);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
        	SharedPreferences.Editor editor = sp.edit();
        	if (editor != null)
        	{
	        	editor.putString(key, status.name());
	        	// commit writes synchronously, so a readStatus call made after setStatus returns
	        	// sees the new value.
	        	editor.commit();
        	}
		}
	}
	
	/**
	 * The field is sent as EXTRA_STATUS by broadcastError and by the not-loaded broadcast, so a
	 * status must be set before either broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING with an error
	 * broadcast if save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so onDestroy can see it, and onDestroy leaves the loader alone while
		// the status is SAVING.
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
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    @Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // Runs on the main thread before the intent is queued for onHandleIntent, so a cancel
	    // reaches a load or expand that is already running rather than waiting behind it. The
	    // cancel intent still goes to super and is later ignored by onHandleIntent.
	    if (intent != null)
	    {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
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

	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled unless a save is in progress, so destroying the
		// service does not cut a save short.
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
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action))
	    	{
	    		// LOADING is stored first so isLoading reports true for the whole load; the later
	    		// steps replace it with the outcome.
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A missing extra means the 24-hour default, while createLoadIntent always
	    		// supplies 0.
	    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		
	    		if (filename == null || "".equals(filename))
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}

	    		Playlist newPlaylist = loadPlaylist(filename, maxAge);

	    		// Checked after loading because a cancel can arrive from the main thread at any
	    		// time. A cancelled expander left over from an earlier expand also makes this load
	    		// report CANCELLED_LOADING.
	    		if (cancelled
	    				|| (loader != null && loader.isCancelled())
	    				|| (expander != null && expander.isCancelled()))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}

	    		if (newPlaylist != null)
	    		{
	    			if (newPlaylist != null)
					{
	    				Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call getPlaylist
						// get the new playlist.
						Podcast18268_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
	    		}
	    		else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left behind, such as STALE, NOT_FOUND
					// or ERROR_LOADING, so receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
	    	}
			else if (ACTION_EXPAND.equals(action))
			{
	    		setStatus(PlaylistStatus.EXPANDING);
				
	    		// Expansion works on the playlist from the last successful load or expand; if
	    		// there is none, it fails at once with ERROR_EXPANDING.
	    		Playlist plOld = currentPlaylist;
	    		Playlist plExpanded = null;
	    		
	    		if (plOld == null)
	    		{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		
	    		String plOldId = plOld.id;
	    		// Each id defaults to 0 when the extra is absent, and getStringArray throws
	    		// Resources.NotFoundException for an id that does not exist.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// An empty filename turns saving off even if the flag is set. A null filename does
	    		// not, and savePlaylist then reports ERROR_SAVING after the expansion.
	    		boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    		
	    		if (cancelled)
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, plOld.id);
	    			return;
	    		}
	    		else if (plOld != null)
	    		{
					Resources res = getResources();
					
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					
	    			if (res != null)
	    			{
	    				expander = new Playlist.PlaylistExpander(plOld.id, plOld.name);
						
	    				if (expander != null)
	    				{
		    				files = res.getStringArray(filesResId);
		    				titles = res.getStringArray(titlesResId);
		    				descriptions = res.getStringArray(descriptionsResId);
		    				trackTypes = res.getStringArray(trackTypesResId);

		    				expander.author = plOld.author;
		    				expander.link = plOld.link;
		    				expander.description = plOld.description;
		    				expander.imageUrl = plOld.imageUrl;

		    				plExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
	    				}
	    			}
	    		}
	    		
	    		// A cancel that arrives during expand makes the expander report cancelled; the old
	    		// playlist's id goes into the error broadcast.
	    		if (expander != null && expander.isCancelled())
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, plOldId);
	    			return;
	    		}
	    		
	    		if (plExpanded != null)
	    		{
	    			// EXPANDED is set and the audio service told before currentPlaylist is
	    			// replaced and the broadcast sent. An optional save follows, which moves the
	    			// status on to SAVING and then to SAVED or ERROR_SAVING.
	    			setStatus(PlaylistStatus.EXPANDED);
	    			AudioService.onPlaylistExpanded(plExpanded);
	    			if (plExpanded != null)
					{
	    				Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast18268_PlaylistManager.currentPlaylist = plExpanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
	    			
	    			if (saveAfterExpanding)
	    			{
	    				savePlaylist(plExpanded, filename);
	    			}
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, plOldId);
	    		}
			}
			else if (ACTION_SAVE.equals(action))
			{
	    		// SAVING is stored before savePlaylist runs its own null checks, and a failure
	    		// there overwrites it with ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		Playlist plLoaded = currentPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
				savePlaylist(plLoaded, filename);
			}
	    	else if (ACTION_CANCEL.equals(action))
	    	{
	    		// cancelling is handled in onStartCommand
	    	}
	    }
	}
}
