/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and also in SharedPreferences under the key "STATUS", so other components can
 * check progress through the static getStatus helpers without binding to the service. A
 * successfully loaded or expanded playlist is kept in a static field, and later expand and save
 * requests read it from there. Cancel intents are handled in onStartCommand on the main thread,
 * which raises flags that the worker checks after loading or expanding.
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

public class Podcast18265_PlaylistManager extends IntentService {
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app473830.PlaylistManager.extra";
	/**
	 * Besides prefixing actions and broadcasts, this string names the SharedPreferences file that
	 * holds the status and is the base of getPrefix; extras use the separate EXTRA_PREFIX.
	 */
	private static final String PACKAGE_AND_CLASS = "com.mivorio.dev430593.app473830.Podcast18265.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_AND_CLASS + ".action";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

	private static final String BROADCAST_PREFIX = PACKAGE_AND_CLASS + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives any one service instance and is shared by load, expand, save,
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist mPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so after one cancel every later load or expand
	 * in this instance reports a cancelled status.
	 */
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;
	
	public Podcast18265_PlaylistManager() {
		super("Podcast18265_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * maxAgeMillis > 0; a load intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast18265_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough; the status says
	 * which case happened. Example: maxAgeMillis 86400000 and a file timestamp 25 hours old gives
	 * age 90000000 > max, so the status is STALE and null is returned. A timestamp in the future
	 * gives a negative age, which also counts as stale. now is read before load, so time spent
	 * loading does not add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				long now = System.currentTimeMillis();
				mLoader.load(this, filename);
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					long age = now - mLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (mLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; a stored string that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_AND_CLASS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		// The trailing dot lets callers append a name directly.
		return PACKAGE_AND_CLASS + ".";
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so a null playlist, a null or empty filename and an IOException all end
		// in ERROR_SAVING plus an error broadcast (whose filename may be null).
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				errorSaving = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Every status change is written through to preferences, which is what getStatus, isExpanding
	 * and the similar helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		saveStatus("STATUS", status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PACKAGE_AND_CLASS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the next step runs;
				// this runs on the worker thread, not the UI thread.
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current mStatus, so callers set the status first.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not cut short when the
		// service is destroyed; an active expander is cancelled in every case.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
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
				// When the extra is absent the default is 86400000 ms, one day.
				long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was read.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// mPlaylist is updated before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							mPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The NOT_LOADED broadcast carries the status (for example STALE,
						// NOT_FOUND or ERROR_LOADING) so receivers can tell why no playlist came
						// back.
						broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier LOAD or from
				// setCurrentPlaylist; without one the request ends in ERROR_EXPANDING.
				Playlist playlist = Podcast18265_PlaylistManager.getCurrentPlaylist();
				String playlistId = (playlist != null) ? playlist.id : null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// A missing extra yields 0, so callers must supply all four array resource
					// ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean savePlaylist = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false; with the
					// save flag it reaches savePlaylist, which rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (saveAfterExpanding) {
							savePlaylist = true;
						}
					}
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					} else {
						Resources res = playlist != null ? getResources() : null;
						if (res != null) {
							mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (mExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								mExpander.description = playlist.description;
								mExpander.imageUrl = playlist.imageUrl;
								mExpander.author = playlist.author;
								mExpander.link = playlist.link;
								expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, so an expander cancelled from onStartCommand or
					// onDestroy reports CANCELLED_EXPANDING even if a result was built.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast;
							// the optional save runs afterwards, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							mPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current at that moment; if there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Podcast18265_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
