/*
 * Runs the podcast episode list screen. It gets a playlist in one of two ways: built on the spot
 * from resource arrays, or loaded, expanded and saved through a playlist manager service. The list
 * is shown in a RecyclerView through PlaylistAdapter, playback commands go to a bound
 * AudioService, and download commands go to a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers; onStop saves, cancels, unbinds and unregisters
 * them, so the service fields are only usable between those calls. Service callbacks and receivers
 * keep this screen's playlist and the service's playlist in step, and CacheSyncTask rechecks cache
 * states in the background before the rows are refreshed.
 */
package com.mivorio.dev430593.app473830;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The listener interfaces let the adapter call back into this activity for row clicks, row context
 * menus and adapter events. The fields below are shared by UI callbacks, service connections,
 * receivers and the background sync task.
 */
public class Podcast15898 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener{
	
/**
 * Works through every playlist track on a background thread. It matches each cache entry against
 * the files on storage and against the audio service's live state, and returns true when it
 * changed anything. Each starter cancels the previous instance before creating a new one, so only
 * the newest run's result reaches the list. onStop cancels it outright.
 */
class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		// The outer fields are read into locals once, so the loop keeps using the same objects
		// even if onStop or a disconnect clears the fields while this thread runs.
		final AudioCacheService cacheService = Podcast15898.this.cacheService;
		final Playlist playlist = Podcast15898.this.playlist;
		final AudioService audioService = Podcast15898.this.audioService;
		boolean updated = false;
		if (playlist != null && cacheService != null) {
			// Storage state is sampled once per run; a mount change during the loop is only
			// noticed by the next sync.
			final boolean ext_storage_available = StorageUtils.isExternalStorageAvailable();
			final boolean ext_storage_writable = StorageUtils.isDownloadAllowed();
			
			if (audioService != null) {
				// When the service plays another list, an empty item stands in for the current
				// track, so no row here is treated as current.
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem current_track = (same_playlist) ? audioService.getCurrentItem() : AudioItem.empty();
				final int count = playlist.size();
				// Testing isCancelled on each pass lets cancel(true) from a newer sync or from
				// onStop stop the work between tracks.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean current = (item.isSameAs(current_track));
						if (cacheService.hasEntry(uri)) {
							// check for missing cached file
							CacheItem cache_item = cacheService.getCacheItem(uri);
							// An available entry whose file is missing, or whose storage is gone,
							// becomes unavailable. An unavailable DOWNLOADED entry is reset to
							// NONE if its file is missing, or marked available again if the file
							// is found. Both outcomes count as an update.
							if (cache_item.available) {
								if (!ext_storage_available || !cachedFileExists(cacheService, cache_item.fileName)) {
									cacheService.setAvailable(uri, false);
									updated = true;
								}
							} else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
								if (!ext_storage_available || !cachedFileExists(cacheService, cache_item.fileName)) {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								} else {
									cacheService.setAvailable(uri, true);
								}
								updated = true;
							}
							// check for orphaned QUEUED, PLAYING, or STREAMING
							// items
							CacheItem.CacheState cache_state = cache_item.state;
							// A QUEUED entry restarts its download only when downloads are allowed
							// and the item is remote and not a live stream. This branch does not
							// set updated.
							if (ext_storage_writable && cache_state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									// Start queued downloads if needed
									cacheService.download(item.uri, false);
								}
							} else if ((cache_state == CacheItem.CacheState.PLAYING
									|| cache_state == CacheItem.CacheState.STREAMING) && (!same_playlist || !current)) {
								// A PLAYING or STREAMING entry that is not the service's current
								// track in this same list has nothing playing it, so it is set to
								// STOPPED.
								cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// Mark the current track with the player's state
						if (same_playlist && current) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (audioService.isPaused()) {
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			} else {
				// Without a bound audio service only the file checks run. There is no current
				// track to compare against, so player states are left alone.
				final int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (!cacheService.hasEntry(uri)) {
							continue;
						}
						// check for missing cached file
						CacheItem cache_item = cacheService.getCacheItem(uri);
						if (cache_item.available) {
							if (!ext_storage_available || !cachedFileExists(cacheService, cache_item.fileName)) {
								cacheService.setAvailable(uri, false);
								updated = true;
							}
						} else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
							if (!ext_storage_available || !cachedFileExists(cacheService, cache_item.fileName)) {
								cacheService.setState(uri, CacheItem.CacheState.NONE);
							} else {
								cacheService.setAvailable(uri, true);
							}
							updated = true;
						}
					}
				}
			}
		} else if (playlist != null) {
			AudioCacheService service = cacheService;
		}
		// true means at least one entry changed its state or its availability during this run.
		return updated;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Only a run that was not cancelled and changed something rebinds all rows, so the
		// download badges show the new states.
		if (!isCancelled()) {
			if (result) {
				// Update the displayed download status in the list.
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

	/**
	 * File the playlist manager loads and saves this list under. The play PendingIntent also names
	 * it, so the audio service can reload the full list from it.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast15898_playlist.json";
	/**
	 * Cache data file preloaded after every cache bind. The LOADED receiver accepts this name and
	 * "audio_cache.dat".
	 */
	private static final String CACHE_FILENAME = "Podcast15898_cache.dat";
	/**
	 * Shared preferences file that holds the repeat mode under the key REPEAT_MODE, written by
	 * setRepeatMode and read by getSavedRepeatMode.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev430593.app473830.SoundBoardActivity";
	/**
	 * These three keys go into the activity-private preferences from getPreferences, not into
	 * PREFERENCES_FILENAME.
	 */
	private static final String PREFERENCE_KEY_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), passed as the maximum age of a
	 * saved playlist file when loading it.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Keys for the saved instance Bundle. onSaveInstanceState writes each one and onCreate reads
	 * it back under the same key.
	 */
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Static, so shared by every instance of this screen. While it is false,
	 * onCreateItemContextMenu adds no download entries.
	 */
	private static boolean downloadMenuEnabled;
	
	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	/**
	 * -1 until onCreate resolves it. ActivityIdResolver.getName turns it into the screen name used
	 * in share fallback text.
	 */
	int activityId = -1;
	// Request code and item id of a pending ringtone operation.
	private int pendingRequestCode = -1;
	/**
	 * Both fields go back to -1 when the permission flow finishes, is denied or is cancelled, so
	 * -1 in either means nothing is pending.
	 */
	private int pendingItemId = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	private int unsetValueA = -536870913;
	private int unsetValueB = -536870913;
	/**
	 * audioBound becomes true in onServiceConnected, and audioBinding becomes true as soon as
	 * bindService is called. onStart uses both to avoid a second bind, and onStop unbinds even if
	 * the connection has not arrived yet.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pattern as the audio flags: cacheStartRequested is set when the start and bind are
	 * sent, cacheBound when the connection arrives. onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * At most one sync task is kept. The audio connect, cache connect and cache LOADED paths each
	 * cancel the old one before starting a new one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate the context menu actions and the share menu item. An action whose flag is
	 * false is swallowed by onContextItemSelected without effect.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	/**
	 * Visibility applied to the time label on the next blink tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so its runnables run on the main thread. Info task callbacks post
	 * dialog work through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * True when the track resources must be expanded by the manager service. It selects the
	 * load-or-expand path over building the list inline, and onRestart and onStop check it.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once by
	 * onServiceConnected or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playing track 0 when no autoPlayTrack is set. It is cleared once that play is
	 * attempted.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu keeps the refresh item, and null again when needsRefreshAction
	 * removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress should appear. Once the menu exists, onCreateOptionsMenu calls
	 * showRefreshAction and applies it.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * survives recreation through the Bundle.
	 */
	private boolean needsRefreshAction;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot pendingSnapshot;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatch;
	/**
	 * Last message shown in the title view. It is saved in the Bundle and shown again by onCreate.
	 */
	private String statusText;

	// ID values for specifying context menus
	private static final int GROUPID_FOR_SETTING_RINGTONE = 1;
	private static final int GROUPID_FOR_SETTING_NOTIFICATION = 2;
	private static final int GROUPID_FOR_SETTING_ALARM = 3;
	private static final int GROUPID_FOR_SHARE = 4;
	private static final int GROUPID_FOR_TRACK_INFO = 6;
	/**
	 * The group id selects the action in onContextItemSelected, while the menu item id carries the
	 * row's list position.
	 */
	private static final int GROUPID_FOR_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUPID_FOR_DOWNLOAD_ONLY = 12;
	private static final int GROUPID_FOR_CANCEL_DOWNLOAD = 13;
	private static final int GROUPID_FOR_PLAY_FROM_STREAM = 14;
	private static final int GROUPID_FOR_PLAY_FROM_CACHE = 15;
	private static final int GROUPID_FOR_PAUSE = 16;
	private static final int GROUPID_FOR_STOP = 17;
	private static final int GROUPID_FOR_REWIND = 18;
	private static final int GROUPID_FOR_DELETE = 19;

	// ID values for specifying dialogs
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GET_TRACK_INFO_ID = 3;

	// Codes to use for permissions requests
	private static final int PERMISSION_TO_SET_RINGTONE_REQUEST_CODE = 1;
	private static final int PERMISSION_TO_SET_NOTIFICATION_REQUEST_CODE = 2;
	private static final int PERMISSION_TO_SET_ALARM_REQUEST_CODE = 3;
	// Used to differentiate the request to the Settings app from other activity
	// requests
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Display rotation recorded in onCreate; -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Inflated in onCreateDialog for the info dialog and filled each time in onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * True while the track info dialog is up. OK or cancel clears it. onCreate reads it back after
	 * recreation and then loads the playlist with max age 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Contents of the track info dialog, kept in fields so they survive recreation through the
	 * Bundle and can be applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. When non-null, the progress dialog has work to start. It
	 * is saved as a Parcelable and restored in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. Cancelling the progress dialog or onDestroy cancels it with
	 * interruption.
	 */
	MetadataTask currentTask;
	/**
	 * Uri of the last live stream whose info request failed. isNewErrorHtml compares against it,
	 * so that stream shows basic info instead of being queried again.
	 */
	volatile String lastErrorHtml;

	/**
	 * Builds an AudioService PLAY intent carrying the track index, player type 2, the playlist id
	 * when a playlist exists, the manager prefix, an optional title, and a nested PendingIntent
	 * that asks the playlist manager to load PLAYLIST_FILENAME.
	 */
	private static Intent createPlayIntent(final Context launch_cxt, Playlist playlist, int index, String title) {
		Intent it = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, launch_cxt,
				AudioService.class);
		it.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
		it.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			it.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}

		it.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast15898_PlaylistManager.getPrefix());

		// The title extra is added only when it is non-null and non-empty; otherwise the intent
		// carries no TITLE at all.
		if (title != null && !title.isEmpty()) {
			it.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		}

		// Specify the file to read the full playlist from if needed.
		Intent load_intent = Podcast15898_PlaylistManager.createLoadIntent(launch_cxt, PLAYLIST_FILENAME);
		// The nested load PendingIntent gets its own RequestCodes.next() code, so it does not
		// match a load PendingIntent made for an earlier play request.
		PendingIntent pending_load_intent = PendingIntent.getService(launch_cxt, RequestCodes.next(), load_intent, 0);

		it.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pending_load_intent);

		return it;
	}

	/**
	 * request_code is used as the PendingIntent request code. Callers pass RequestCodes.next() so
	 * that each play request gets its own intent.
	 */
	static PendingIntent createPlayPendingIntent(final Context launch_cxt, Playlist playlist, int index, String title,
			int request_code) {
		Intent it = createPlayIntent(launch_cxt, playlist, index, title);
		// With flags 0, an existing matching PendingIntent with the same request code is returned
		// as it is, keeping its old extras.
		PendingIntent pending_intent = PendingIntent.getService(launch_cxt, request_code, it, 0);

		return pending_intent;
	}

	/**
	 * Builds share text. The title comes first, then in parentheses whichever of album, artist and
	 * formatted date are present, joined by ", ", then a space and the uri. With no title only the
	 * uri is used, and the whole text is wrapped in the listening_to string. Example: title "Ep
	 * 1", artist "Ann", no album, a date present → "Ep 1 (Ann, <short date>) <uri>".
	 */
	private String buildTrackLabel(AudioItem item) {

		String result = "";
		String title;
		// title is assigned inside the condition. A null or empty title falls through to the
		// uri-only branch.
		if (item != null && (title = item.title) != null && title.length() > 0) {

			String album = item.album;
			String artist = item.artist;
			String year = item.date;
			Date date;
			final boolean has_album = album != null && album.length() > 0;
			final boolean has_artist = artist != null && artist.length() > 0;
			final boolean has_year = year != null && year.length() > 0;

			// The date string is parsed by DateParser and formatted as an abbreviated date for the
			// current locale before being added.
			if (has_album || has_artist || has_year) {
				result = title + " (";

				if (has_album) {
					result += album;
					if (has_artist) {
						result += ", " + artist;
					}
					if (has_year) {
						date = DateParser.parse(year);
						result += ", " + DateUtils.formatDateTime(this, date.getTime(),
								(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
				} else if (has_artist) {
					result += artist;
					if (has_year) {
						date = DateParser.parse(year);
						result += ", " + DateUtils.formatDateTime(this, date.getTime(),
								(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
				} else if (has_year) {
					date = DateParser.parse(year);
					result += DateUtils.formatDateTime(this, date.getTime(),
							(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				}
				result += ")";
			} else {
				result = title;
			}
			// result always starts with the non-empty title here, so the uri is always preceded by
			// a space.
			if (result.length() > 0) {
				result += " ";
			}
			result += item.uri;

		} else if (item != null) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				result = item.uri;
			}
		}
		// Returns "" rather than a bare listening_to text, so callers can detect the empty case
		// and use their own fallback.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Makes sure storage write permission is granted, then sets the track at item_id as the sound
	 * kind that request_code names. The request is stored in pendingRequestCode and pendingItemId
	 * first, because the runtime result arrives later in onRequestPermissionsResult, which reads
	 * pendingItemId. When the permission is already held, the method acts at once and clears the
	 * pending pair.
	 */
	private void setRingtoneAfterPermission(int request_code, int item_id) {
		pendingRequestCode = request_code;
		pendingItemId = item_id;
		// Check permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a rationale for the permission request in a dialog
				DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The positive button asks for the permission with the stored code, so the
						// result comes back under the same request code.
						case DialogInterface.BUTTON_POSITIVE:
							// Okay was tapped
							ActivityCompat.requestPermissions(Podcast15898.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel was tapped
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						// Any other button counts as a cancel and drops the pending request.
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;

					}
				};
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share click_listener; back or an outside tap goes through
				// cancel_listener instead.
				showPermissionRationale(message, click_listener, cancel_listener);
				// Request will be initiated after the rationale dialog is
				// okayed by the user.
				return;
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request_code);
			}
		} else {
			// Permission is granted already for writing to the file.
			switch (request_code) {
			// Request codes map to sound types: 1 → ringtone, 2 → notification, 3 → alarm. Any
			// other code does nothing, but the pending state is still cleared.
			case PERMISSION_TO_SET_RINGTONE_REQUEST_CODE:
				setRingtoneFor(item_id, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_TO_SET_NOTIFICATION_REQUEST_CODE:
				setRingtoneFor(item_id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_TO_SET_ALARM_REQUEST_CODE:
				setRingtoneFor(item_id, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// No action
				break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read PLAYLIST_FILENAME with the given maximum age. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver. onCreate passes 0 when a track info dialog is shown or being
	 * restored, and DEFAULT_MAX_AGE otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.LOAD", null,
				this, Podcast15898_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Clears the running task and the pending item, then on the main thread closes the progress
	 * dialog, fills the info fields and opens the info dialog. Artist, album and year are always
	 * cleared, so onPrepareDialog hides those rows, and the scroll position is reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast_info) {

		currentTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_ID);

					String shoutcast = "";
					// The == test matches only the exact object returned by empty(); any other
					// object counts as real stream info.
					if (shoutcast_info == null || shoutcast_info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String new_line = System.getProperty("line.separator");
						String shoutcast_title = shoutcast_info.getSongTitle();
						if (shoutcast_title.length() > 0) {
							trackInfoTitle = item.title + new_line + new_line + shoutcast_info.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline; any other value reads as online. The
						// listener, peak, maximum and bitrate lines follow, each on its own line.
						boolean status_online = (shoutcast_info.status != 0);
						shoutcast = getString(status_online ? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						shoutcast += new_line + getString(R.string.metadata_current_listeners,
								shoutcast_info.currentListeners, shoutcast_info.uniqueListeners) + new_line;
						shoutcast += getString(R.string.metadata_peak_listeners, shoutcast_info.peakListeners) + new_line;
						shoutcast += getString(R.string.metadata_max_listeners, shoutcast_info.maxListeners) + new_line;
						shoutcast += getString(R.string.metadata_bitrate, shoutcast_info.bitrate);

					}
					// An empty string makes onPrepareDialog hide the stream info section.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewErrorHtml(item.uri);
				}

			});
		}

	}

	/**
	 * When bound, the connection reconciles playlists. A service with no playlist, or an empty
	 * one, receives this screen's list. A service already holding the same list replaces this
	 * screen's copy, so both share one object and the adapter shows it. A service holding a
	 * different list is left alone. The connection then restarts the cache sync and runs any
	 * pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Bound to the audio service; get the service instance
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist audio_playlist = audioService.getPlaylist();
				if (audio_playlist == null || audio_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 matches the PLAYER_TYPE extra that this screen's intents send.
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// Swapping in the service's own object means index and state changes made by
					// the service show in the list without copying.
					boolean same_owner = playlist.isSamePlaylist(audio_playlist);
					if (same_owner) {
						playlist = audio_playlist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audio_playlist);
						}
					}
				}
				// The sync restarts because the current-track and player-state checks need the
				// service that just connected.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// A launch-requested index wins over autoPlayPending, which falls back to track 0.
				// Both flags are cleared, so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Whether goto_current_track is visible depends on the service, so the menu is rebuilt
			// now that the service exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * When bound, the connection stores the cache service, starts reading its data files, attaches
	 * it to the adapter and restarts the sync. The LOADED broadcast restarts the sync again once a
	 * file has been read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Bound to the audio cache service; get the service instance
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Start loading cache file
			cacheService.selectFile("audio_cache.dat");

			// Both file names are requested; the LOADED receiver accepts either one.
			cacheService.preload(CACHE_FILENAME);

			// Reactivates the audio service only if it holds this same playlist.
			if (audioService != null && playlist != null) {
				Playlist audio_playlist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audio_playlist)) {
					audioService.setActive(true);
				}
			}

			// recyclerView is set in onCreate, which always runs before onStart can bind.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Detaches the cache from the adapter so rows stop reading it. The cacheService field
		// itself is kept until onStop clears it.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each tick applies blinkVisible to the time label and then flips it, so the label alternates
	 * between shown and hidden.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the playback position into the seek bar and time label, then reposts itself one
	 * second later only while the service is playing. The loop therefore ends once playback stops,
	 * the service is gone, or onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 is the no-position value; the label then reads 0:00 instead of a
					// formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						// The time label is looked up on first use and kept for later ticks.
						if (currentTimeView == null) {
							currentTimeView = ((TextView) findViewById(R.id.time_current));
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = ((TextView) findViewById(R.id.time_current));
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					// Repost only while playing, so a paused or stopped player does not keep a
					// one-second loop running.
					boolean active = audioService.isPlaying();
					if (active) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles audio service broadcasts only while the service holds this screen's playlist;
	 * otherwise every action is ignored. A state change refreshes all rows, a position change
	 * moves the seek bar and label, and an error shows its message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked before the action, so even errors from another screen's playback never reach
			// this screen's title.
			boolean active = isPlaybackActive();
			if (!active) {
				return;
			}
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {

				String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int player_type = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

				// Rows show each track's playing state, so any state change rebinds all of them.
				RecyclerView recycler = recyclerView;
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, which moves the bar to the start.
					int seek_position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					if (currentTimeView == null) {
						currentTimeView = ((TextView) findViewById(R.id.time_current));
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seek_position));
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// A null message leaves the previous status text in place.
				String error_message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (error_message != null) {
					setStatusText(error_message);
				}
			}
		}

	}

	/**
	 * Listens to the cache service. Status changes refresh all rows. DOWNLOADED and
	 * ALREADY_IN_CACHE refresh only when the uri is in this playlist, and a deletion of a listed
	 * uri shows a toast. A LOADED broadcast for either cache file restarts the sync. Errors with
	 * non-empty text show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Download status changed. Refresh list.
				RecyclerView recycler = recyclerView;
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Broadcasts for uris outside this playlist, or with a null or empty uri, are
				// ignored.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast toast = Toast.makeText(Podcast15898.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// Loads of any other file name are ignored, so only this screen's two cache files
				// restart the sync.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
					// Refresh cache data on all loads.
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.execute();
					RecyclerView recycler = recyclerView;
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast toast = Toast.makeText(Podcast15898.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}

	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, reapply
	 * the saved repeat mode and the current shuffle order, sync it with the audio service and
	 * rebuild the list. NOT_LOADED falls back to expanding from resources. An ERROR with status
	 * ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean started_playback = false;

			if ("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist. A service with no playlist also counts.
				started_playback = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
				// getPlaybackOrder reads the old playlist's shuffle mode (or the service's, or
				// SEQUENTIAL), so the current order carries over to the new list.
				final Playlist.ShuffleMode shuffle_mode = getPlaybackOrder();

				Playlist new_playlist = Podcast15898_PlaylistManager.getLoadedPlaylist();

				if (new_playlist != null) {
					playlist = new_playlist;
					// Make sure we apply specified playback order to the
					// playlist
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					synchronizePlaylist(playlist);

					refreshList();

					// Only the loaded case writes the list back here. The expand request already
					// carries SAVE_AFTER_EXPANDING.
					savePlaylistToFile();
					if (started_playback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the manager rebuilds the list from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				started_playback = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffle_mode = getPlaybackOrder();

				Playlist new_playlist = Podcast15898_PlaylistManager.getLoadedPlaylist();

				if (new_playlist != null) {
					playlist = new_playlist;
					// Make sure we apply specified playback order to the
					// playlist
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					synchronizePlaylist(playlist);

					refreshList();

					if (started_playback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The expand finished, so the refresh progress started by expandPlaylist is closed
				// whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (status != null) {
					// status must be the name of a PlaylistStatus constant; valueOf throws for any
					// other string.
					PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
					switch (playlist_status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}

			}
		}
	}

	/**
	 * Registered in onStart and removed in onStop. Neither ringtone result changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here
			}
		}
	}

	/**
	 * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		final String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		// A stored name that is not a RepeatMode constant makes valueOf throw.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns false for a null service or a null or empty name; otherwise checks whether the path
	 * the cache service builds for that name exists.
	 */
	private boolean cachedFileExists(final AudioCacheService cache_service, String file_name) {
		return cache_service != null && file_name != null && file_name.length() > 0
				&& new File(cache_service.getFilePath(file_name)).exists();
	}

	/**
	 * Carries the player's state into a freshly loaded list. If the service is playing some other
	 * list, it returns early and the service keeps that list untouched. Otherwise the service
	 * receives new_playlist and playerType 2.
	 */
	private void synchronizePlaylist(Playlist new_playlist) {
		// Nothing happens without a bound service or a new list.
		if (audioService != null && new_playlist != null) {
			Playlist audio_playlist = audioService.getPlaylist();
			if (audio_playlist != null) {
				Playlist.isLoggingEnabled();
				// When the service's list equals this screen's current playlist, the index search
				// is skipped and only the state is copied.
				if (!audio_playlist.equals(playlist)) {
					if (!audio_playlist.isSamePlaylist(new_playlist)) {
						return;
					}
					// Copy the current index if possible
					int new_current_index = audio_playlist.getCurrentIndex();
					// The service's old index is kept only if it still points at the item the
					// service is playing. Otherwise the new list is searched by item, then by uri.
					// Example: index 3 holds X but the service plays Y → indexOf(Y), then
					// indexOfUri(Y.uri) if that gives -1.
					if (new_current_index == -1 || !AudioItem.areSame(audio_playlist.getItem(new_current_index),
							audioService.getCurrentItem())) {
						AudioItem current_playing_item = audioService.getCurrentItem();
						if (current_playing_item != null) {
							// See if we can find the new index based on
							// either the item or its URI within the new
							// playlist.
							new_current_index = new_playlist.indexOf(current_playing_item);
							if (new_current_index == -1) {
								new_current_index = new_playlist.indexOfUri(current_playing_item.uri);
							}
						} else {
							new_current_index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (new_playlist.isValidIndex(new_current_index)) {
						new_playlist.setCurrentIndex(new_current_index);
					}
				}
				// Make sure we use the same playback status as
				// the already loaded playlist.
				new_playlist.state = audioService.getState();
			}
			// Synchronize with audio service
			audioService.setPlaylist(new_playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the message for onSaveInstanceState and shows it in the title view.
	 */
	private void setStatusText(String message) {
		statusText = message;
		// The title view is looked up lazily because playTrack and onStop reset the cached
		// reference.
		if (titleView == null) {
			titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Shows an OK/Cancel alert. Both buttons go to click_listener with their button codes, and a
	 * back-press cancel goes to cancel_listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener click_listener,
			DialogInterface.OnCancelListener cancel_listener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click_listener)
				.setNegativeButton(android.R.string.cancel, click_listener).setOnCancelListener(cancel_listener).create().show();
	}

	/**
	 * True when the uri is non-null and differs from the last failed stream uri. Example:
	 * lastErrorHtml "a" and uri "a" → false, so onPrepareDialog shows basic info without a new
	 * request. A null uri also gives false.
	 */
	private boolean isNewErrorHtml(String pending_item_uri) {
		String error_html = lastErrorHtml;
		return (pending_item_uri != null && !pending_item_uri.equals(error_html));
	}

	/**
	 * Explains, then opens the system screen for granting this package write settings access. The
	 * answer returns to onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which continues with
	 * the pending pair stored here.
	 */
	private void requestWriteSettingsPermission(int request_code, int item_id) {
		pendingRequestCode = request_code;
		pendingItemId = item_id;

		DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Okay was tapped
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri opens the settings page for this app directly instead of the
					// full app list.
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel was tapped
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;

			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, click_listener, cancel_listener);
	}

	/**
	 * Applies the repeat mode to the service and to the current playlist, then stores its name
	 * under REPEAT_MODE, which getSavedRepeatMode reads back whenever a new playlist is adopted. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat_mode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat_mode;
		}

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat_mode.name());

				// commit writes synchronously, so the mode is stored before the next playlist load
				// reads it.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is created lazily and reused, so repeated taps change its text instead
				// of creating a new toast each time.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets the list's current index. If the adapter has an item at that index and the service is
	 * bound, it hands the playlist to the service and sends a play intent for the index. Without a
	 * bound service only the index moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter, not the playlist, supplies the item, so rows the adapter cannot resolve do
		// not start playback.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				String action_play = audioService.getPlayAction();
				Intent it = new Intent(action_play, null, this, audioService.getClass());
				it.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
				if (cacheService != null) {
					int seek_to = cacheService.getProgress(item.uri);
					// A negative saved progress adds no SEEK_TO extra, and playback starts without
					// a seek. 0 or more resumes from that position.
					if (seek_to >= 0) {
						it.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seek_to);
					}
				}

				startService(it);
				// Clears the cached title view so setStatusText looks it up again.
				titleView = null;

				// audioBound false with a non-null service means the connection dropped. Binding
				// with the play intent reconnects, and audioBinding lets onStop unbind it.
				if (!audioBound) {
					audioBinding = true;
					bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Runs its checks in order: storage mounted, playlist present, valid index, not a live stream,
	 * and for the ringtone type a phone radio. The first check that fails shows a toast. When all
	 * pass, it starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFor(int item_id, int ringtone_type) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem audio_item = (playlist.isValidIndex(item_id)) ? playlist.getItem(item_id) : null;
				if (audio_item != null) {
					if (audio_item.type.isLiveStream()) {
						String ringtone_label = getRingtoneTypeLabel(ringtone_type);

						String message = getString(R.string.unable_to_set_live_stream, ringtone_label);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are allowed without one.
						if (!hasCellularPhone() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(Podcast15898.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", audio_item);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE",
									ringtone_type);
							startService(intent);
						}
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {

			String ringtone_label = getRingtoneTypeLabel(ringtone_type);

			String message = getString(R.string.unable_to_set_no_external_storage, ringtone_label);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label and throws for any other value. The callers here
	 * pass only the three types handled.
	 */
	private String getRingtoneTypeLabel(int ringtone_type) {
		switch (ringtone_type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtone_type);
		}
	}

	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's loaded-playlist slot with an expander built from name, manual source,
	 * current shuffle order, repeat OFF and the detail screen, without adding tracks here. It then
	 * asks the service to fill it from the four resource arrays and save it to PLAYLIST_FILENAME.
	 * The result comes back as PLAYLIST_EXPANDED, and refresh progress is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast15898_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast15898/podcast_playlist_19";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		// Repeat starts OFF, but the receiver reapplies the saved mode when the expanded list
		// arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast15898_Episode";
		
		Podcast15898_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast15898_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast15898_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast15898_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast15898_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call; later calls push the new playlist, and the cache if
	 * bound, into the existing adapter. It then restores the scroll position and handles any
	 * pending auto play.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		RecyclerView.Adapter adapter = null;
		// The first adapter takes cacheService as it is, possibly null; cacheConnection attaches
		// the cache later.
		if (recyclerView.getAdapter() == null) {

			adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast15898);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();

			PlaylistAdapter playlist_adapter = (PlaylistAdapter)adapter;
			if (playlist_adapter != null) {
				playlist_adapter.setPlaylist(playlist);
				if (cacheService != null) {
					playlist_adapter.setCache(cacheService);
				}
			}

		}

		// Restored after the adapter has the new data, so the saved index refers to the new rows.
		restoreListPosition();

		boolean is_playing = false;
		// Without a bound service the auto play flags stay set, so onServiceConnected can act on
		// them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				is_playing = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play does not interrupt. It fires only if the service is stopped, or paused
				// while holding another playlist. Example: paused on this same list → no play, yet
				// autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !is_playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				is_playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !is_playing)) {
					playTrack(0);
				}
			} else {
				// Nothing pending; returns before autoPlayPending is written.
				return;
			}
			autoPlayPending = false;
		}

	}

	/**
	 * Takes the shuffle order from the activity playlist first, then from the service, and falls
	 * back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffle_mode = null;
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			} else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle_mode;
	}

	/**
	 * Reads the activity-private preferences (getPreferences), separate from PREFERENCES_FILENAME.
	 * With no saved value it scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int list_index = preferences.getInt(PREFERENCE_KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(list_index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state name and current index, in the
	 * activity-private preferences that restoreListPosition reads.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no row fully visible, as with an empty list) is saved as 0.
			if (list_index == RecyclerView.NO_POSITION) {
				list_index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREFERENCE_KEY_LIST_INDEX, list_index);
					String state = null;
					if (playlist != null) {
						state = playlist.state.name();
						editor.putString(PREFERENCE_KEY_PLAYER_STATE, state);
						int track = playlist.getCurrentIndex();
						editor.putInt(PREFERENCE_KEY_CURRENT_TRACK, track);

					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and the playlist both exist and the service holds this same
	 * playlist.
	 */
	private boolean isPlaybackActive() {
		return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Write settings access needs a runtime check only from API 23 (M); before that it is treated
	 * as granted.
	 */
	private boolean canWriteSettings() {
		boolean can_write = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can_write = Settings.System.canWrite(this);
		}
		return can_write;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so ringtone setting is not blocked on
	 * that account.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only and unmounted states both return false.
	 */
	private static boolean isExternalStorageMounted() {
		String ext_storage_state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(ext_storage_state);
	}

	/**
	 * With the menu item present, expands it to show progress and leaves progressActive false.
	 * Without it, sets progressActive so onCreateOptionsMenu shows the progress once the menu
	 * exists.
	 */
	private void showRefreshAction() {
		boolean started_progress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			started_progress = false;
		} else {
			started_progress = true;
		}
		progressActive = started_progress;
	}

	/**
	 * Collapses the refresh item if there is one and clears any pending request to show progress.
	 */
	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		}
		progressActive = false;
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static loaded-playlist slot before the SAVE request starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.action.SAVE", null,
				this, Podcast15898_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast15898_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15898_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Back from the write settings screen: if access is now granted and a request is pending, it
	 * continues to the storage permission step; otherwise it drops the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:

			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingItemId != -1) {
					setRingtoneAfterPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				// Permission denied, cancel operation
				pendingRequestCode = -1;
				pendingItemId = -1;

			}

			break;
		default:
			// No action required
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators. Each branch returns,
	 * and clicks on other views or a null view do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {

				// Play resumes at the playlist's current index, or 0 without a playlist, after
				// handing the playlist to the service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					String action_play = audioService.getPlayAction();
					Intent it = new Intent(action_play, null, this, audioService.getClass());

					int track_index = 0;
					if (playlist != null) {
						track_index = playlist.getCurrentIndex();
					}
					it.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", track_index);
					it.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

					startService(it);

					String event_name = getAnalyticsEventName();
					String activity_title = getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast15898");
				}

				return;
			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(it);
				}

				return;
			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(it);
				}

				return;
			} else if (id == R.id.prev) {

				// While the service plays this list, previous and next go to the service.
				// Otherwise only the list's own current index moves and the rows refresh. With no
				// playlist at all, a toast is shown.
				if (isPlaybackActive()) {
					Intent it = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(it);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}

				return;
			} else if (id == R.id.next) {

				if (isPlaybackActive()) {
					Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(it);

				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}

				return;
			} else if (id == R.id.indicator_shuffle) {

				// Toggles between SEQUENTIAL and SHUFFLE on the activity's playlist object only.
				// Nothing is sent to the service or persisted here.
				Playlist.ShuffleMode shuffle_mode = getPlaybackOrder();
				String message;
				if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);

				} else {
					shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);

				}
				if (playlist != null) {
					playlist.shuffleMode = shuffle_mode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

				return;
			} else if (id == R.id.indicator_repeat) {

				// Cycles through the modes OFF → ONE_TRACK → ALL_TRACKS → OFF by way of
				// setRepeatMode, which also stores the choice and shows a toast. A null mode
				// counts as OFF.
				Playlist.RepeatMode repeat_mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;

				switch (repeat_mode) {
				case ALL_TRACKS:
					String message = null;
					message = getString(R.string.repeat_is_off);

					setRepeatMode(Playlist.RepeatMode.OFF, message);

					break;
				case OFF:
					message = getString(R.string.repeating_current_song);

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);

					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);

					break;
				default:
					break;
				}

				return;
			}
		}
	}

	/**
	 * The menu item id is the list position (see onCreateItemContextMenu), and the group selects
	 * the action. An id of -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Process context menu item selection

		final int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

		// Each sound type acts only when its flag allows it. Without write settings access the
		// flow first visits the system settings screen; with it, it goes straight to the storage
		// permission step.
		case GROUPID_FOR_SETTING_RINGTONE:

			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(PERMISSION_TO_SET_RINGTONE_REQUEST_CODE, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_TO_SET_RINGTONE_REQUEST_CODE, id);
				}
			}
			return true;
		case GROUPID_FOR_SETTING_NOTIFICATION:

			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(PERMISSION_TO_SET_NOTIFICATION_REQUEST_CODE, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_TO_SET_NOTIFICATION_REQUEST_CODE, id);
				}
			}
			return true;
		case GROUPID_FOR_SETTING_ALARM:

			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(PERMISSION_TO_SET_ALARM_REQUEST_CODE, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_TO_SET_ALARM_REQUEST_CODE, id);
				}
			}
			return true;
		case GROUPID_FOR_SHARE:

			// The share intent stays null on every error path, so nothing is started after an
			// error toast.
			Intent share_intent = null;
			if (shareVisible) {
				if (playlist != null) {

					AudioItem audio_item = playlist.getItem(id);

					if (audio_item != null) {

						String item_text = buildTrackLabel(audio_item);
						// An empty label falls back to the listening_to text with this screen's
						// name.
						if (item_text.length() == 0) {
							item_text = getString(R.string.listening_to,
									ActivityIdResolver.getName(this, activityId));
						}

						share_intent = new Intent(Intent.ACTION_SEND);
						share_intent.setType("text/plain");
						share_intent.putExtra(Intent.EXTRA_TEXT, item_text);
					} else {

						Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else {

					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				if (share_intent != null) {
					startActivity(share_intent);
				}
			}
			return true;
		// Download and play applies only to remote, non-live items. A PendingIntent for playing
		// this index is handed to the cache service: directly when bound, otherwise in a DOWNLOAD
		// intent with AUTOPLAY set. Local items and live streams are ignored silently.
		case GROUPID_FOR_DOWNLOAD_AND_PLAY:

			if (playlist != null) {
				AudioItem cached_item = playlist.getItem(id);
				if (cached_item != null && cached_item.isRemote()) {
					if (!cached_item.type.isLiveStream()) {
						// A fresh request code keeps each pending play intent separate, so an
						// earlier pending play keeps its own index.
						int request_code = RequestCodes.next();
						PendingIntent pending_intent = createPlayPendingIntent(this, playlist, id, cached_item.title,
								request_code);

						// Add new intent to play the file immediately.

						if (pending_intent != null) {
							// The bound path and the intent path carry the same uri and autoplay
							// intent; the intent path also starts the service if it is not
							// running.
							if (cacheService != null) {
								cacheService.downloadFile(cached_item.uri, false, true, pending_intent);
							} else {
								Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", cached_item.uri);
								it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
								it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pending_intent);

								startService(it);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							FirebaseTracker.logEvent("Podcast", "Play", "Podcast15898");
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
			return true;
		case GROUPID_FOR_DOWNLOAD_ONLY:

			if (playlist != null) {
				AudioItem cached_item = playlist.getItem(id);
				if (cached_item != null && cached_item.isRemote()) {
					if (!cached_item.type.isLiveStream()) {
						// Download only, with no autoplay, and only for remote non-live items.
						if (cacheService != null) {
							cacheService.download(cached_item.uri, false);
						} else {
							Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", cached_item.uri);
							it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
							startService(it);
						}
					}
				}
			}
			return true;
		case GROUPID_FOR_CANCEL_DOWNLOAD:

			// Cancelling needs a bound cache service; otherwise the selection does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem cached_item = playlist.getItem(id);
				if (cached_item != null) {
					cacheService.cancelDownload(cached_item.uri);
				}
			}
			return true;
		case GROUPID_FOR_PLAY_FROM_STREAM:
		case GROUPID_FOR_PLAY_FROM_CACHE:

			playTrack(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast", "Play", "Podcast15898");
			return true;
		case GROUPID_FOR_PAUSE:

			// Pause and stop apply only when the service plays this list and the row is its
			// current item; any other row is ignored.
			boolean same_playlist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
					.getPlaylist()));
			boolean audio_active = (same_playlist && playlist.isCurrent(id));
			if (audio_active) {
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(it);
			}

			return true;
		case GROUPID_FOR_STOP:

			same_playlist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
					.getPlaylist()));
			audio_active = (same_playlist && playlist.isCurrent(id));
			if (audio_active) {
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(it);
			}

			return true;
		case GROUPID_FOR_REWIND:

			// For the current track this seeks the service to 0 and clears saved progress. For any
			// other row it only clears saved progress, which needs the cache service. Rows refresh
			// only when something was reset.
			if (audioService != null && playlist != null) {
				same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				audio_active = (same_playlist && playlist.isCurrent(id));
				boolean update_adapter = false;
				if (audio_active) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					update_adapter = true;
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
					update_adapter = true;
				}

				if (update_adapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		case GROUPID_FOR_DELETE:

			// Deletes directly through the bound service, otherwise through a DELETE intent that
			// starts the service.
			if (playlist != null) {
				AudioItem cached_item = playlist.getItem(id);
				if (cached_item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(cached_item.uri);
					} else {
						Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", cached_item.uri);
						startService(it);
					}
				}
			}
			return true;
		// Stores the item and shows the progress dialog; onPrepareDialog starts the info task that
		// matches the item's type.
		case GROUPID_FOR_TRACK_INFO:
			if (playlist != null) {
				AudioItem track_item = playlist.getItem(id);
				if (track_item != null) {
					pendingTrackItem = track_item;

					showDialog(DIALOG_GET_TRACK_INFO_ID);
				}
			}
			return true;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the list view, restores dialog and status state from the Bundle, and decides how to
	 * obtain the playlist. A list the manager is already loading is left to its broadcast. An
	 * expandable list is loaded from the saved file, and any other list is built inline from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast15898_activity_title);
		// The layout is set by the superclass before this lookup, through the setContentView
		// override at the end of the class.
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Checks for -1 so an id already resolved is not looked up again.
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}

		boolean restoring_track_info = false;

		// The restored values refill the info dialog fields. A restored pendingTrackItem means a
		// track info fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				restoring_track_info = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
			needsRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);

		}
		Intent intent = getIntent();
		if (intent != null) {
			// The launch extra counts only on a fresh start. After recreation autoPlayTrack is -1,
			// so the track is not played again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading, no new request is sent; the result arrives through
		// the receiver registered in onStart.
		boolean is_loading_playlist = Podcast15898_PlaylistManager.isLoading(this);
		if (!is_loading_playlist) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15898_track_types,
					R.array.Podcast15898_track_files);

			// Expandable lists need the refresh action. A dialog being shown or restored uses max
			// age 0 instead of one day.
			if (playlistExpandable) {

				needsRefreshAction = true;
				boolean showing_track_info = showingTrackInfo;

				long max_age = (showing_track_info || restoring_track_info) ? 0 : DEFAULT_MAX_AGE;
				loadPlaylist(max_age);
			} else {

				// Non-expandable lists are built inline from the four resource arrays and shown at
				// once, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast15898/podcast_playlist_19";
				expander = expander.addTracks(this, R.array.Podcast15898_track_files,
						R.array.Podcast15898_track_titles, R.array.Podcast15898_track_descriptions,
						R.array.Podcast15898_track_types);
				
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast15898_Episode";
				
				playlist = expander.build();
				refreshList();

			}

		} else {
			// On a fresh start while loading, the expandable flag is computed here. After
			// recreation the values restored from the Bundle stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15898_track_types,
						R.array.Podcast15898_track_files);
				needsRefreshAction = playlistExpandable;
			}
			// An expansion already in progress shows its progress again.
			if (Podcast15898_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Activity cxt = this;
		LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads a banner into contentAdLayout; onDelayedAdLoad repeats this later.
		AdLoader.loadBanner(cxt, ad_layout);

		// Remember the current display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();

		if (d != null) {
			// Rotation is read only when a default display is returned; otherwise it stays -1.
			displayRotation = d.getRotation();
		}

	}

	/**
	 * Builds the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo.
	 * Cancelling the progress dialog cancels any running info task and removes the dialog, so the
	 * next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field, since onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, ok_listener).setOnCancelListener(cancel_listener).create();

			break;
		case DIALOG_GET_TRACK_INFO_ID:

			ProgressDialog progress_dialog = new ProgressDialog(this);
			dialog = progress_dialog;
			progress_dialog.setMessage(getString(R.string.getting_track_info));
			progress_dialog.setIndeterminate(true);
			// With no task running, cancelling only dismisses the dialog; the task, item and
			// dialog are reset only when a task exists.
			progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dlg) {
					// Be sure to cancel the running task if the dialog is
					// dismissed
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu. You
	 * should place your menu items in to <var>menu</var>.
	 * 
	 * <p>
	 * This is only called once, the first time the options menu is displayed.
	 * To update the menu every time it is displayed, see
	 * {@link #onPrepareOptionsMenu}.
	 * 
	 * <p>
	 * The default implementation populates the menu with standard system menu
	 * items. These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
	 * they will be correctly ordered with application-defined menu items.
	 * Deriving classes should always call through to the base implementation.
	 * 
	 * <p>
	 * You can safely hold on to <var>menu</var> (and any items created from it),
	 * making modifications to it as desired, until the next time
	 * onCreateOptionsMenu() is called.
	 * 
	 * <p>
	 * When you add items to the menu, you can implement the Activity's
	 * {@link #onOptionsItemSelected} method to handle them there.
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * 
	 * @return You must return true for the menu to be displayed; if you return
	 *         false it will not be shown.
	 * 
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the list menu. The share item is pinned to the action bar with its icon when
		// shareEnabled, and removed otherwise. The refresh item is kept only when
		// needsRefreshAction, and any progress that was asked for earlier is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the action bar only when the menu resource actually contains
		// it.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// showRefreshAction now finds the menu item, expands it and clears progressActive.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Called by the superclass for a deferred ad; loads the same banner slot as onCreate.
		super.onDelayedAdLoad();
		Activity cxt = this;

		LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(cxt, ad_layout);
	}

	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancels the info task and drops references to the pending item and the audio service;
		// binding itself was already ended in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate). You can use this method for any items for
	 * which you would like to do processing without those other facilities.
	 * 
	 * <p>
	 * Derived classes should call through to the base class for it to perform
	 * the default menu handling.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 * 
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the menu commands. Each handled item sets result to true so the superclass is
		// skipped. The shuffle entries only assign a local variable, leaving result false for the
		// superclass.
		boolean result = false;
		Playlist.RepeatMode repeat_mode;

		Intent it = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Opens the current track only while the service plays this list and it has a current
			// index; otherwise a no_current_track toast is shown and the item still counts as
			// handled.
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int track_index = playlist.getCurrentIndex();
				if (playing && track_index != -1) {
					it = new Intent(this, Podcast15898_Episode.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("TRACK_INDEX", track_index);
					// The episode screen receives only the index, so the playlist goes into the
					// manager's loaded-playlist slot just before it starts.
					Podcast15898_PlaylistManager.setLoadedPlaylist(playlist);
					result = true;
					startActivity(it);
				}
			}
			if (!result) {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				result = true;
			}
			break;
		case R.id.preferences:
			it = new Intent(this, PodcastPreferences.class);
			result = true;
			startActivity(it);
			break;
		case R.id.repeat_mode_all:
			repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				setRepeatMode(repeat_mode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			repeat_mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeat_mode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			repeat_mode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeat_mode, null);
				result = true;
			}
			break;
		case R.id.refresh:
			// Saves the scroll position first; refreshList restores it when the expanded list
			// arrives.
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast15898");
			result = true;
			break;
		case R.id.share:
			String item_text = "";
			// With a current service track, the share text is the now-playing text followed by the
			// current item's uri. Otherwise it is the label of the playlist's current item.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder text is excluded, so it is not shared as "listening
				// to".
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

					item_text = getString(R.string.listening_to, title);
				}
				AudioItem item_extra = audioService.getCurrentItem();
				if (item_extra != null) {
					if (item_text.length() > 0) {
						item_text += " ";
					}
					item_text += item_extra.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				item_text = buildTrackLabel(playlist.getCurrentItem());
			}
			// Falls back to the listening_to text with this screen's name when nothing else
			// produced text.
			if (item_text.length() == 0) {
				item_text = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
			}

			Intent share_intent = new Intent(Intent.ACTION_SEND);
			share_intent.setType("text/plain");
			share_intent.putExtra(Intent.EXTRA_TEXT, item_text);
			startActivity(share_intent);
			result = true;
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.stop:
			
			// Sends stop without checking which list the service plays.
			if (audioService != null) {
				Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop_intent);
			}
			result = true;
			break;
		default:
			break;
		}
		// The || short-circuits, so the superclass only sees items not handled above.
		result = result || super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Called when the activity is going into the background.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause, so returning to the screen restores the scroll position.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * The dialog id can be set using
	 * {@link android.app.Activity#showDialog(int)} or
	 * {@link android.app.Activity#removeDialog(int)}.
	 * 
	 * <p>
	 * Derived classes should call through to the base class for it to perform
	 * the default dialog handling.
	 * 
	 * @param id
	 *            The id of the dialog.
	 * @param dialog
	 *            The dialog.
	 * 
	 * @see #onCreateDialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the dialogs just before they show. The info dialog gets its title and five
		// optional sections. The progress dialog starts the info task that matches the pending
		// item's type: stream, asset or remote.
		String text;
		super.onPrepareDialog(id, dialog);
		TextView text_view;
		View header;
		View content;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			boolean has_text;
			boolean show_view;
			// Fields are applied only while showingTrackInfo is true and the view exists;
			// otherwise the dialog keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text_view != null) {
					text = trackInfoTitle;
					// A null or empty title shows the track_has_no_title text instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					text_view.setText(text);
				}

				header = trackInfoView.findViewById(R.id.artist_heading);
				content = trackInfoView.findViewById(R.id.artist_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				show_view = true;

				text = trackInfoArtist;
				has_text = text != null && text.length() > 0;

				// Each section's heading, divider line and text are shown together when its text
				// is non-empty and hidden together otherwise. show_view is always true here, so
				// the else branch always runs for empty text.
				if (has_text) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(text);
						text_view.setVisibility(View.VISIBLE);
					}
				} else if (show_view) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				content = trackInfoView.findViewById(R.id.album_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
				show_view = true;
				text = trackInfoAlbum;
				has_text = text != null && text.length() > 0;
				if (has_text) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(text);
						text_view.setVisibility(View.VISIBLE);
					}
				} else if (show_view) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				content = trackInfoView.findViewById(R.id.year_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
				show_view = true;
				text = trackInfoYear;
				has_text = text != null && text.length() > 0;

				if (has_text) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(text);
						text_view.setVisibility(View.VISIBLE);
					}
				} else if (show_view) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				content = trackInfoView.findViewById(R.id.shoutcast_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				show_view = true;
				text = trackInfoShoutcast;

				has_text = text != null && text.length() > 0;
				if (has_text) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(text);
						text_view.setVisibility(View.VISIBLE);
					}
				} else if (show_view) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				content = trackInfoView.findViewById(R.id.description_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
				show_view = true;
				text = trackInfoDescription;
				has_text = text != null && text.length() > 0;
				if (has_text) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setVisibility(View.VISIBLE);
					}
					if (text_view != null) {
						text_view.setText(text);
						text_view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {

							// Posted so the saved scroll position is applied after the dialog's
							// content has been laid out.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});

						}
					}
				} else if (show_view) {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
					if (text_view != null) {
						text_view.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO_ID:
			// Live streams fetch stream info unless their uri failed last time. Other items fetch
			// from the asset or the remote uri. A missing item shows an error.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams that failed before skip the network and show basic info from the
				// item alone.
				if (item.type.isLiveStream()) {

					// A uri that failed last time is not requested again; it goes straight to the
					// else branch below.
					final boolean newItem = isNewErrorHtml(item.uri);
					if (newItem) {
						pendingTrackItem = item;

						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public void onTrackInfo(ShoutcastInfo result) {
								
								// A request that did not succeed comes back as null, which is
								// treated as having no info.
								ShoutcastInfo shoutcast_info = result;

								// A null result means the request failed; an error dialog is shown
								// instead of the info dialog.
								boolean show_track_info = (shoutcast_info != null);

								if (!show_track_info) {
									// Inform the user that track
									// info could not be parsed
									removeDialog(DIALOG_GET_TRACK_INFO_ID);
									final Dialog error_dialog = new android.support.v7.app.AlertDialog.Builder(Podcast15898.this)
											.setMessage(getString(R.string.error_audio_playlist_parsing_failed))
											.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create();
									// The failed uri is remembered, so the next info request for
									// this stream shows basic info without a new fetch.
									lastErrorHtml = (newItem) ? item.uri : lastErrorHtml;
									if (error_dialog != null) {
										error_dialog.show();
									}
								} else {
									showTrackInfo(item, shoutcast_info);
								}
								pendingTrackItem = null;
							}
						};

						StreamInfoTask audio_task = new StreamInfoTask(listener);

						currentTask = audio_task;
						String pending_item_uri = item.uri;
						audio_task.execute(pending_item_uri);
					} else {
						// This stream failed last time; show the basic
						// track info only
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// For non-live items, a null result closes the progress dialog and shows a
					// parse error on the main thread; otherwise showTrackInfo opens the info
					// dialog.
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(ShoutcastInfo shoutcast_info) {
							boolean show_track_info = (shoutcast_info != null);
							if (!show_track_info) {
								// Inform the user that track
								// info could not be parsed
								currentTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO_ID);
											final Dialog error_dialog = new android.support.v7.app.AlertDialog.Builder(
													Podcast15898.this)
													.setMessage(getString(R.string.error_track_info_parsing_failed))
													.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
													.create();

											if (error_dialog != null) {
												error_dialog.show();
											}
										}
									});

								}
							} else {
								showTrackInfo(item, shoutcast_info);
							}
						}
					};
					// Assets are opened by file descriptor. Remote items pass their uri to
					// RemoteInfoTask.
					if (item.isAsset()) {
						AssetInfoTask assets_audio_task = new AssetInfoTask(listener);
						currentTask = assets_audio_task;
						AssetFileDescriptor file_descriptor = null;
						try {
							String pending_item_uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3" from
							// the assets. A null or empty folder uses the uri alone.
							if (folder != null && !"".equals(folder)) {
								pending_item_uri = folder.concat("/").concat(pending_item_uri);
							}
							file_descriptor = getAssets().openFd(pending_item_uri);

							assets_audio_task.execute(file_descriptor);
						} catch (IOException e) {
							// Opening the asset failed, so the task never starts. The state is
							// cleared and an open error is shown in place of the progress dialog.
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO_ID);
										final Dialog error_dialog = new android.support.v7.app.AlertDialog.Builder(Podcast15898.this)
												.setMessage(getString(R.string.error_could_not_open_audio_track))
												.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create();

										if (error_dialog != null) {
											error_dialog.show();
										}
									}
								});

							}
						}
					} else {
						RemoteInfoTask remote_task = new RemoteInfoTask(listener);
						currentTask = remote_task;
						remote_task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is closed and a parse error is shown,
				// since there is nothing to fetch.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO_ID);
							final Dialog error_dialog = new android.support.v7.app.AlertDialog.Builder(Podcast15898.this)
									.setMessage(getString(R.string.error_track_info_parsing_failed))
									.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create();

							if (error_dialog != null) {
								error_dialog.show();
							}
						}
					});

				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible under the same test that onOptionsItemSelected uses: the
		// service plays this list and it has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int track_index = playlist.getCurrentIndex();
				if (playing && track_index != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting permissions.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request
	 * interaction with the user is interrupted. In this case you will receive
	 * empty permissions and results arrays which should be treated as a
	 * cancellation.
	 * </p>
	 * 
	 * @param requestCode
	 *            The request code passed in
	 *            {@link ActivityCompat#requestPermissions}.
	 * @param permissions
	 *            The requested permissions. Never null.
	 * @param grantResults
	 *            The grant results for the corresponding permissions which is
	 *            either {@link PackageManager#PERMISSION_GRANTED} or
	 *            {@link PackageManager#PERMISSION_DENIED}. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Uses the pendingItemId stored before the request. A denial or an empty result array sets
		// nothing.
		switch (requestCode) {
		case PERMISSION_TO_SET_RINGTONE_REQUEST_CODE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted!
				setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_TO_SET_NOTIFICATION_REQUEST_CODE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted!
				setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_TO_SET_ALARM_REQUEST_CODE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted!
				setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared after every result, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Safe hook that is called when an activity is restarting.
	 */
	@Override
	protected void onRestart() {
		// For expandable lists, fetches again according to the manager's last recorded status:
		// EXPANDED expands again, SAVED loads the saved file with the one-day limit, and any other
		// status does nothing.
		super.onRestart();
		// Reload the playlist depending on the playlist manager's status
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast15898_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE);

			}
		}
	}

	/**
	 * This is the default implementation of
	 * {@link #onRestoreInstanceState(android.os.Bundle)}. It restores the state
	 * of the view hierarchy, if there is one.
	 * 
	 * <p>
	 * Derived classes should call through to the base class for it to perform
	 * the default state restoration.
	 * 
	 * @param savedInstanceState
	 *            the data most recently supplied in
	 *            {@link #onSaveInstanceState}.
	 * 
	 * @see #onCreate
	 * @see #onPostCreate
	 * @see #onResume
	 * @see #onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called by the system, as part of destroying an activity due to a
	 * configuration change, when it is known that a new instance will
	 * immediately be created for the new configuration. You can return any
	 * object you like here, including the activity instance itself, which can
	 * later be retrieved by calling
	 * {@link #getLastNonConfigurationInstance()} in the new activity instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause sets the
		// flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in onCreate or onRestoreInstanceState
	 * (the Bundle populated by this method will be passed to both).
	 *
	 * <p>
	 * This method is called before an activity may be killed so that when it
	 * comes back some time in the future it can restore its state. For example,
	 * if activity B is launched in front of activity A, and at some point
	 * activity A is killed to reclaim resources, activity A will have a chance
	 * to save the current state of its user interface via this method so that
	 * when the user returns to activity A, the state of the user interface can
	 * be restored via onCreate or onRestoreInstanceState.
	 *
	 * <p>
	 * Do not confuse this method with activity lifecycle callbacks such as
	 * {@link #onPause}, which is always called when an activity is being placed
	 * in the background or on its way to destruction, or
	 * {@link #onStop} which is called before
	 * destruction. One example of when {@link #onPause}
	 * and {@link #onStop} is called and not
	 * this method is when a user navigates back from activity B to activity A:
	 * there is no need to call {@link #onSaveInstanceState} on B because that
	 * particular instance will never be restored, so the system avoids calling
	 * it. An example when {@link #onPause}
	 * is called and not {@link #onSaveInstanceState} is when activity B is
	 * launched in front of activity A: the system may avoid calling
	 * {@link #onSaveInstanceState} on activity A if it isn't killed during the
	 * lifetime of B since the state of the user interface of A will stay intact
	 * to save RAM. In other words, in all cases non-UI state should be saved in
	 * {@link #onSaveInstanceState} methods (such as the database), UI state
	 * should be saved in onPause and onStop using other mechanisms.
	 *
	 * @param outState
	 *            Bundle in which to place your saved state.
	 *
	 * @see #onCreate
	 * @see #onRestoreInstanceState
	 * @see #onPause
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the dialog, status and refresh flags that onCreate reads back.
		super.onSaveInstanceState(outState);

		// Written only when non-null, so onCreate reads null and does not treat a fetch as in
		// progress.
		if (pendingTrackItem != null) {
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(BUNDLE_KEY_LAST_BAD7_HTML, lastErrorHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise no value
		// is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View content = trackInfoView.findViewById(R.id.scrollview);
			if (content != null) {

				trackInfoScrollY = content.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needsRefreshAction);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	public void onStart() {
		// Reads the default play mode, binds the audio service unless it is already bound or
		// binding, starts and binds the cache service once, and registers four local receivers
		// that do not exist yet.
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent with player type 2 binds with auto-create, so the service is created if
		// it is not running.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent it = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this,
					AudioService.class);
			it.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

			bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio download service.
		if (cacheBound || cacheStartRequested) {
			// Already bound, so the cache files are selected and preloaded again instead of
			// binding a second time.
			if (cacheBound && cacheService != null) {

				// Set the cache filenames again.
				cacheService.selectFile("audio_cache.dat");
				cacheService.preload(CACHE_FILENAME);

			}
		} else {
			// Starting before binding keeps the cache service running after this screen unbinds in
			// onStop.
			cacheStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// Create the receiver that will be used to listen
		// for notifications from the audio cache service.
		if (cacheReceiver == null) {
			// Each receiver is created only when its field is null; onStop unregisters it and sets
			// the field to null, so each start registers a fresh one.
			IntentFilter audio_cache_filter = new IntentFilter(
					"com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			audio_cache_filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			audio_cache_filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			audio_cache_filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			audio_cache_filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			audio_cache_filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			audio_cache_filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");

			audio_cache_filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, audio_cache_filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter audio_filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			audio_filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audio_filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			audio_filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			audio_filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");

			audio_filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audio_filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtone_filter = new IntentFilter(
					"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			ringtone_filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");

			ringtone_filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtone_filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlist_filter = new IntentFilter(
					"com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlist_filter.addAction(
					"com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlist_filter
					.addAction("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlist_filter.addAction(
					"com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlist_filter.addAction("com.mivorio.dev430593.app473830.Podcast15898.PlaylistManager.broadcast.ERROR");

			playlist_filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlist_filter);
			}
		}
	}

	/**
	 * Called when the activity is no longer visible to the user, because
	 * another activity has been resumed and is covering this one.
	 */
	@Override
	public void onStop() {
		// Tears down in order: save the playlist, cancel the sync, unbind audio, detach the cache
		// from the adapter, request a cache save, unbind the cache, unregister the receivers, then
		// drop view references and hide refresh progress.
		super.onStop();

		// Saves only expandable lists, and skips the request when the manager is already saving.
		if (playlistExpandable && !Podcast15898_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		// Cancelling first stops the sync before the fields it copied are cleared below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while the bind is still pending, and clears both flags so the next onStart
		// binds again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The adapter is detached before cacheService is set to null, so rows stop reading the
		// cache service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// The service is passed in before the field is cleared; it may already be null if it never
		// bound.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheStartRequested) {

			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// With seekBar null, progressRunnable stops reposting; titleView is looked up again on the
		// next status update.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parent_activity_classes = getResources().getStringArray(
				R.array.activity_000_classes);
		return parent_activity_classes;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks reachability of the parent screens using the shared checker and the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int instance) {
		// -1 means no color, so the previous swatch is kept.
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored. Otherwise it opens the episode screen for the row, putting
	 * the playlist in the manager's slot since the intent carries only the index, and launches
	 * through AdLoader.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent it = new Intent(this, Podcast15898_Episode.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("TRACK_INDEX", position);
		Podcast15898_PlaylistManager.setLoadedPlaylist(playlist);
		// The launch is handed to AdLoader as a LaunchRequest instead of calling startActivity
		// directly.
		AdLoader.launch(this, new LaunchRequest(this, it));
	}

	/**
	 * Builds the per-row menu. Each entry uses the row position as item id and an action group id.
	 * An invalid position or a missing playlist adds nothing; without a cache service only track
	 * info and share can appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUPID_FOR_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean in_playlist;
				boolean is_current;
				AudioService.PlaybackState playback_state;
				// The first branch is for remote, non-local, uncached items: download, cancel,
				// stream, pause, stop and rewind. The second is for local or cached items: play,
				// pause, stop, rewind and delete. A null item always takes the second branch.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {

					if (downloadMenuEnabled) {
						// Generate new download request for items NOT already
						// in cache
						String uri = item.uri;
						CacheItem.CacheState cache_state = (cacheService != null) ? cacheService
								.getState(uri) : null;
						// Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING. Download-and-play also needs a state other than STREAMING.
						// Example: NONE → both entries; STREAMING → download only.
						boolean download_available = cacheService != null
								&& cache_state != CacheItem.CacheState.QUEUED
								&& cache_state != CacheItem.CacheState.DOWNLOADING
								&& cache_state != CacheItem.CacheState.DOWNLOADED
								&& cache_state != CacheItem.CacheState.PLAYING;

						if (download_available) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(GROUPID_FOR_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							menu.add(GROUPID_FOR_DOWNLOAD_ONLY, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					// Possibly cancel download or rewind, so continue
					// processing same item
					String uri = item.uri;
					// Cancel appears only while the entry is DOWNLOADING.
					boolean previous_download_available = cacheService != null
							&& cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;

					if (previous_download_available) {
						menu.add(GROUPID_FOR_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String stream_uri = item.uri;
					CacheItem.CacheState stream_cache_state = (cacheService != null) ? cacheService
							.getState(stream_uri) : null;
					// Stream is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING. Example: QUEUED → stream offered.
					boolean stream_available = cacheService != null
							&& stream_cache_state != CacheItem.CacheState.STREAMING
							&& stream_cache_state != CacheItem.CacheState.DOWNLOADING
							&& stream_cache_state != CacheItem.CacheState.DOWNLOADED
							&& stream_cache_state != CacheItem.CacheState.PLAYING;

					if (stream_available) {
						menu.add(GROUPID_FOR_PLAY_FROM_STREAM, position, 0,
								R.string.audio_context_menu_stream);
					}
					// Remote rows use the service's live playing and paused flags; rewind needs a
					// position above 0, or saved progress for rows that are not current.
					in_playlist = (audioService != null && playlist.isSamePlaylist(audioService
							.getPlaylist()));
					is_current = (in_playlist && playlist.isCurrent(position));
					if (is_current && audioService.isPlaying()) {
						menu.add(GROUPID_FOR_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (is_current && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUPID_FOR_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUPID_FOR_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(GROUPID_FOR_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {

					// Cached rows use playlist.state, which synchronizePlaylist copies from the
					// service.
					in_playlist = (audioService != null && playlist.isSamePlaylist(audioService
							.getPlaylist()));
					is_current = (in_playlist && playlist.isCurrent(position));
					playback_state = playlist.state;
					// Play is hidden only for the current row while it is Playing. Example:
					// current row Paused → play and stop are offered, but not pause.
					if (!is_current || playback_state != AudioService.PlaybackState.Playing) {

						menu.add(GROUPID_FOR_PLAY_FROM_CACHE, position, 0,
								R.string.audio_context_menu_play);
					}

					// Pause needs Playing or Preparing, and stop needs any state other than
					// Stopped.
					if (is_current) {
						if (playback_state == AudioService.PlaybackState.Playing
								|| playback_state == AudioService.PlaybackState.Preparing) {
							menu.add(GROUPID_FOR_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (playback_state != AudioService.PlaybackState.Stopped) {
							menu.add(GROUPID_FOR_STOP, position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUPID_FOR_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(GROUPID_FOR_REWIND, position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache service reports the uri as cached.
					if (item != null && cacheService.isCached(item.uri)) {
						menu.add(GROUPID_FOR_DELETE, position, 0,
								R.string.audio_context_menu_delete);
					}

				}

			}
			// Share is added for every valid row while shareVisible is true, whatever its cache
			// state.
			if (shareVisible) {
				menu.add(GROUPID_FOR_SHARE, position, 0, R.string.audio_context_menu_share);
			}

		}
	}
}
