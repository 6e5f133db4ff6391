/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static readStatus,
 * isLoading, isExpanding and isSaving helpers. A successful load stores the playlist in a static
 * field, and later EXPAND and SAVE requests read it from there, so they need a loaded playlist
 * first. CANCEL is taken in onStartCommand on the main thread: it sets a flag and cancels the live
 * loader or expander, and onHandleIntent checks for this after the work returns.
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

public class Podcast12316_PlaylistManager extends IntentService
{
	/**
	 * Private preferences file that holds only the STATUS_KEY entry.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager";

	/**
	 * Shared prefix for both broadcast and action names; getActionPrefix hands it to callers.
	 */
	private static final String BROADCAST_BASE = "com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "broadcast.ERROR";
	private static final String ACTION_PREFIX = BROADCAST_BASE + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * broadcastError and the not-loaded broadcast send this value, so callers must call setStatus
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these objects while the worker
	 * thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so a LOAD or EXPAND that this instance handles after a cancel is
	 * reported as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so it outlives a service instance: LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	public Podcast12316_PlaylistManager()
	{
		super("Podcast12316_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylistFile, whereas an intent without the
	 * extra gets the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12316_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged on cancel.
	 */
	private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A failure is reported as ERROR_LOADING; a cancel is left for onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long pfTimeStamp = loader.timestamp;
					long age = now - pfTimeStamp;
					// Example with the one-day default of 86400000: a timestamp 90000000 ms old is
					// STALE, and a timestamp in the future gives a negative age, which is also
					// STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 ||
						age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the cancel check in onHandleIntent runs, so
						// it can receive a playlist that is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS_KEY))
			{
				String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return BROADCAST_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a new
	 * loader wrapping the playlist replaces the field, and because the status is SAVING, onDestroy
	 * will not mark it cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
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
				broadcastPlaylistSaved(filename);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * Null filename or playlistId values are left out of the intent rather than sent as null
	 * extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper needs this, and onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader still working during SAVING is left alone, so an in-progress save is not
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning()))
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
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);

				} else
				{
					Playlist playlist = loadPlaylistFile(playlistFileName, maxAgeMilliSecs);
					// Cancellation wins even when a playlist was read, which is then neither made
					// current nor broadcast as loaded.
					if (cancelRequested ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					}

					// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
					if(playlist==null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}

					if (playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Podcast12316_PlaylistManager.getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				// A missing extra gives id 0, which is not a valid resource, so getStringArray
				// would throw; callers must supply all four ids.
				int fileUrlsResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename gets through here, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else
				{
					if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if (expander != null)
							{
								String[] fileUrls = resources.getStringArray(fileUrlsResourceId);
								String[] trackTitles = resources.getStringArray(trackTitlesResourceId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expander starts from the current playlist's lists, and
								// expand receives the four resource arrays; build() returns the
								// resulting playlist.
								expander.files= playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expanded = expander.expand(fileUrls, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
				}

				// Checked after expansion returns, because a cancel from onStartCommand can arrive
				// while expand is running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expanded);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// The save overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
					// after the expanded broadcast has already gone out.
					if (saveAfterExpanding)
					{
						savePlaylist(expanded, filename);
					}

				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Podcast12316_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename); // sets final status here
			} else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can act on a job that is already
	 * running instead of waiting in the queue. The intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it. stopSelf asks the service to stop, and onDestroy
	 * then runs its own cancel checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;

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
}
