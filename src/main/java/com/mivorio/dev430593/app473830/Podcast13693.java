/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: an audio player service and an audio cache service. onStart binds both services
 * and registers four local broadcast receivers, and onStop undoes all of it, so the two must stay
 * paired. An expandable playlist comes from a playlist manager service, which loads or expands a
 * JSON file and reports back by broadcast; any other playlist is built at once from string-array
 * resources. Either way the list goes to the adapter and is synced with the player. A background
 * CacheSyncTask reconciles each track's cache entry with the files on storage and with the
 * player's current track. Context menu and toolbar actions send service intents, and ringtone
 * requests keep their state in the pending fields while permission dialogs are open.
 */
package com.mivorio.dev430593.app473830;

import android.Manifest;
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
 * Acts as its own click, context-menu, adapter and cache listener, so refreshList passes this
 * activity to the PlaylistAdapter three times. Most state is read and written on the UI thread;
 * CacheSyncTask is the exception and copies what it needs at the start of its pass.
 */
public class Podcast13693 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
	// Permission request codes, also used as context menu groups for ringtone, notification and alarm sound
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * onContextItemSelected dispatches on these group IDs and reads the row position from the item
	 * ID, so every menu.add here passes the row position as the item ID and 0 as the order.
	 */
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int CONTEXT_MENU_STREAM_GROUP_ID = 14;
	private static final int CONTEXT_MENU_PLAY_GROUP_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_GROUP_ID = 18;
	private static final int CONTEXT_MENU_DELETE_GROUP_ID = 19;
	/**
	 * Static, so one value serves every instance of this screen; it gates the Download and
	 * Download and play entries in the item context menu.
	 */
	private static boolean downloadOptionsEnabled;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound is set when the connection callback arrives. cacheServiceStarted is set as
	 * soon as onStart starts and binds, so onStop unbinds even when the connection never
	 * completed.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds at most one running sync; onStop cancels it and sets it back to null.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2). onSaveInstanceState and onCreate carry them across
	 * recreation so onPrepareDialog can fill the dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched while the progress dialog (id 3) is up. A non-null
	 * value means a fetch is under way; it is saved under GettingTrackInfo and forces a fresh
	 * playlist load after recreation.
	 */
	AudioItem pendingAudioItem;
	MetadataTask infoTask;
	/**
	 * URI of the last live stream whose lookup returned no info; onPrepareDialog skips a new
	 * network fetch for the same URI and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded through the playlist manager. It decides
	 * whether onCreate and onRestart load the JSON playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList plays track 0 if the player is stopped
	 * or paused on another list; it is cleared once used.
	 */
	private boolean refreshPending;
	/**
	 * Set when the framework retains state for recreation and reset in onPause.
	 */
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress remembers that the refresh spinner should appear once refreshMenuItem
	 * exists. needRefreshAction keeps the refresh item in the options menu and is true only for
	 * expandable playlists.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheList;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 until onCreate resolves it; the share actions use it for the fallback text when a track
	 * yields no description.
	 */
	int sourceId = -1;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and row, kept while a permission
	 * dialog or the settings screen is open; -1 means nothing is pending. Every exit from those
	 * dialogs and callbacks resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * setRepeatMode reuses this one toast, so quick repeated taps replace the shown text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	private int ignoredFlags = -536870913;
	private int ignoredMask = -536870913;
	/**
	 * serviceBindRequested is set before bindService so onStart does not bind twice while the
	 * connection is pending; onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = false;
	private boolean showShareAction = false;
	private boolean blinkOn = false;
	/**
	 * The activity is constructed on the main thread, so runnables posted here run on the UI
	 * thread; dialog removal and showTrackInfo rely on this.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index taken from the launch intent, -1 when there is none. It is used once, by the
	 * service connection or by refreshList, whichever first sees both a playlist and a player.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When connected, an empty player gets this activity's playlist. A player already holding the
	 * same list has its playlist object adopted here instead, so the screen and the service share
	 * one instance with its current index and state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's reference; the null check below covers the case
			// where that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty player takes this list and is marked active with player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else {
					// A player on a different list keeps its own list, and this screen keeps its
					// local copy.
					boolean sameList = playlist.isSamePlaylist(servicePlaylist);
					if (sameList) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						// The adapter is switched to the service's object so rows show its current
						// track and state.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// The sync runs again now that the player's current track is known, so PLAYING,
				// STREAMING and PAUSED marks match the player.
				startCacheSync();
				// A track requested through the launch intent takes precedence over a pending
				// refresh. Both are cleared so a later reconnect does not start playback again.
				// Playback starts only if the service is stopped, or paused on another list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track visibility, decided in
			// onPrepareOptionsMenu, reflects the newly bound player.
			supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	/**
	 * Hands the bound cache service to the adapter and starts a sync. On disconnect it drops the
	 * cache from both the adapter and cacheList so rows stop reading a service that is gone.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file and preloads this list's own file; a LOADED broadcast
			// for either name makes AudioCacheServiceReceiver start another sync.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast13693_cache.dat");
			// A player that is already on this list is marked active again.
			if (audioService != null && playlist != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (sameList) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheList = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible. Nothing happens until
	 * the label has been looked up by setCurrentTimeText.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the player position into the seek bar and time label, then reschedules itself one
	 * second later only while the player is playing. The loop therefore ends by itself on pause or
	 * stop and needs a new post to restart.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the label then shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Wraps the play intent so the cache service can start playback once a download finishes. The
	 * caller supplies a fresh request code because PendingIntent matches on request code and
	 * intent filter but not extras, and with flags 0 a match would return the earlier intent with
	 * its old track index.
	 */
	static PendingIntent buildPendingPlayIntent(Context ctx, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(ctx, playlist, trackIndex, title);
		PendingIntent result = PendingIntent.getService(ctx, requestCode, intent, 0);
		return result;
	}
	/**
	 * Builds a PLAY intent for the audio service carrying the track index, player type 2, the
	 * playlist id when there is a list, the playlist manager's action prefix, an optional title,
	 * and a pending intent that asks the manager to load the JSON playlist file.
	 */
	private static Intent buildPlayIntent(Context ctx, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, ctx, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast13693_PlaylistManager.getActionPrefix());
		// A null or empty title is left out of the intent.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		}
		Intent loadIntent = Podcast13693_PlaylistManager.createLoadIntent(ctx, "Podcast13693_playlist.json");
		// A new request code each time keeps this load intent from matching an earlier
		// PendingIntent.
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0));
		return intent;
	}
	/**
	 * Builds "title (artist, album, date) uri", leaving out empty parts. For example, title "Ep
	 * 1", artist "A", no album, and a date give "Ep 1 (A, <abbreviated date>) <uri>". Without a
	 * title only the URI is used. Only a non-empty result is wrapped in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem track) {
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or date is
				// present; otherwise the bare title goes in front of the URI.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							// The date text is parsed and shown abbreviated, formatted by
							// DateUtils for this activity's locale.
							Date date = DateParser.parse(year);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse(year);
						details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title = details + ")";
				}
				// title is non-empty on this path, so one space separates it from the URI.
				result = (title.length() > 0 ? title + " " : title) + track.uri;
			}
			else {
				// Without a title the result is the URI alone, and it stays empty when the URI is
				// null or empty.
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					result = track.uri;
				}
			}
		}
		// An empty result stays empty so the callers can substitute the activity-name fallback.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}
	/**
	 * True for any non-null URI other than the one in lastBadHtml; while lastBadHtml is null every
	 * non-null URI counts as new, and null never does.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}
	/**
	 * A missing TelephonyManager counts as having telephony, so a device is treated as phone-less
	 * only when it reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}
	/**
	 * Keeps the text for onSaveInstanceState and writes it into the title view. The view is looked
	 * up lazily because onStop and playTrack set the cached reference to null.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	/**
	 * Same lazy lookup as setStatusText, for the current-time label.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int messageId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		String result = getString(messageId);
		return result;
	}
	/**
	 * Checks storage, then playlist, then index, then track kind, and shows a toast for the first
	 * failure. A track that passes every check goes to SetRingtoneService with the item, the
	 * playlist folder and the type; SetRingtoneReceiver gets the reply.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	/**
	 * Before API 23 (M) no runtime grant exists for system settings, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	/**
	 * First step of a ringtone request on API 23 and up. It stores the pending pair and offers the
	 * system write-settings screen for this package. That screen reports back to onActivityResult
	 * under code 50, which continues with requestRingtonePermission. Cancel, back and any other
	 * button clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev430593.app473830");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	/**
	 * Second step, which needs WRITE_EXTERNAL_STORAGE. If the permission is already granted,
	 * setAsRingtone runs at once and the pending pair is cleared. Otherwise the permission is
	 * requested, after a rationale dialog when the system says one should be shown.
	 * onRequestPermissionsResult then finishes the job using the stored pendingTrackIndex.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingRingtoneType serves as the request code; it
								// equals requestCode because it was set on entry.
								ActivityCompat.requestPermissions(Podcast13693.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				// No explanation is needed, request permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Maps the request code to the RingtoneManager type; an unknown code does nothing but
			// still clears the pending pair.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancelled
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its
	 * max-age extra. onCreate passes 0 when track info is pending. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to reloadPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.action.LOAD", null, this, Podcast13693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13693_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Rebuilds the playlist from the four track resource arrays through the manager's EXPAND
	 * action and has it saved afterwards; the result arrives as PLAYLIST_EXPANDED. A playlist with
	 * this list's name and modes goes into the manager's current slot first. The refresh spinner
	 * stays until that broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13693_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast13693/podcast_playlist_29";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		// PlaylistManagerReceiver replaces this OFF with the saved repeat mode when the expanded
		// list arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast13693_Episode";
		Podcast13693_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13693_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13693_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13693_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13693_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13693_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Puts this list into the manager's static current-playlist slot before sending SAVE;
	 * onItemClick and goto_current_track use the same slot to hand the list to the episode screen.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.action.SAVE", null, this, Podcast13693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13693_playlist.json");
		Podcast13693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * True only with a cache service, a non-empty file name, and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}
	/**
	 * Each call cancels the previous task and starts a new one, which onStop cancels.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
	/**
	 * Produces podcast_event.
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	/**
	 * Runs off the UI thread and copies the playlist and both services into locals once at the
	 * start, so later changes to those fields do not affect the pass under way. It returns true
	 * when any cache entry was changed, and onPostExecute then redraws the list. The loops check
	 * isCancelled on each track so a replaced task stops early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = Podcast13693.this.playlist;
			AudioService audioService = Podcast13693.this.audioService;
			AudioCacheService audioCacheService = Podcast13693.this.audioCacheService;
			Playlist currentPlaylist = playlist;
			boolean result = false;
			if (currentPlaylist != null && audioCacheService != null) {
				// Cached files count only while external storage is available; without it every
				// entry marked available is marked unavailable.
				boolean useSdCard = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				// With the player bound, playback marks are reconciled as well; the branch without
				// a player only checks files.
				if (audioService != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					// The player's current item is used only while the player holds this list.
					AudioItem playerItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(playerItem);
							if (audioCacheService.hasEntry(uri)) {
								CacheItem entry = audioCacheService.getCacheItem(uri);
								// An available entry whose file is gone becomes unavailable. A
								// DOWNLOADED entry not yet marked available gets marked available
								// when its file exists, and is reset to NONE when it does not.
								// Example: DOWNLOADED, not available, file present gives
								// available; the same entry with the file deleted becomes NONE.
								if (entry.available) {
									if (!(useSdCard && isCachedFilePresent(audioCacheService, entry.fileName))) {
										audioCacheService.setAvailable(uri, false);
										result = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (useSdCard && isCachedFilePresent(audioCacheService, entry.fileName)) {
										audioCacheService.setAvailable(uri, true);
									}
									else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = entry.state;
								// QUEUED entries start downloading when auto download is allowed,
								// but only for remote tracks that are not live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
										audioCacheService.download(trackItem.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's mark follows the player, even when the track has
							// no cache entry yet: STREAMING or PLAYING while it plays, PAUSED
							// while paused. A stopped player leaves the mark unchanged.
							if (playingThisList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only file availability is reconciled, with the same rules
					// as above; the continue statements skip entries that need no change so that
					// result stays false for them.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (audioCacheService.hasEntry(uri)) {
								CacheItem entry = audioCacheService.getCacheItem(uri);
								if (entry.available) {
									if (useSdCard && isCachedFilePresent(audioCacheService, entry.fileName)) {
										continue;
									}
									audioCacheService.setAvailable(uri, false);
								}
								else {
									if (entry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useSdCard && isCachedFilePresent(audioCacheService, entry.fileName)) {
										audioCacheService.setAvailable(uri, true);
									}
									else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}

			return Boolean.valueOf(result);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task does not redraw, so a replaced sync cannot overwrite the newer
			// one's view.
			if (!isCancelled()) {
				if (result.booleanValue()) {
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
	 * Opens the episode screen for the tapped row. The list goes through the manager's static slot
	 * and the index goes as TRACK_INDEX; AdLoader receives the intent in a LaunchRequest. Negative
	 * positions, meaning no row, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast13693_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast13693_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, intent));
	}
	/**
	 * Builds the row menu from the track and its cache state. Remote, uncached tracks can get
	 * download, cancel, stream, pause, stop and rewind entries; other tracks can get play, pause,
	 * stop, rewind and delete. No cache-related entry appears until the cache service is bound.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (downloadOptionsEnabled) {
						boolean startDownload = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getState(uri);
							// Download is offered unless the track is already queued, downloading,
							// downloaded or playing; Download and play is also hidden while it
							// streams.
							if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
								startDownload = true;
							}
						}
						if (startDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					boolean downloading = audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
					}
					uri = item.uri;
					boolean showStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getState(uri);
						// Stream is offered unless the track is streaming, downloading, downloaded
						// or playing.
						if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							showStream = true;
						}
					}
					if (showStream) {
						menu.add(CONTEXT_MENU_STREAM_GROUP_ID, position, 0, R.string.audio_context_menu_stream);
					}
					// showPlay is true only when the player holds this list and this row is its
					// current index; pause, stop and the player's position apply only then.
					boolean showPlay = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(position);
					if (showPlay && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
					}
					if (showPlay && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean showPlay = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(position);
					// The state comes from playlist.state, which syncPlaylistWithService copies
					// from the player. Play shows unless this row is current and Playing, Pause
					// shows for Playing or Preparing, and Stop shows for any state but Stopped.
					AudioService.PlaybackState state = playlist.state;
					if (!showPlay || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_play);
					}
					if (showPlay) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(CONTEXT_MENU_DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid row, with or without a cache service.
			if (allowShare) {
				menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		String result = getString(R.string.Podcast13693_activity_title);
		return result;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		String result = "Podcast";
		return result;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean result = false;
		return result;
	}
	@Override
	public String[] getParentClassNamesArray() {
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}
	@Override
	protected boolean isDetailActivity() {
		boolean result = false;
		return result;
	}
	@Override
	protected boolean isParentReachable() {
		boolean result = navigationHelper.isReachable(this, "material");
		return result;
	}
	@Override
	protected boolean isToolbarEnabled() {
		boolean result = true;
		return result;
	}
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is ignored and the permission is checked again. When it is granted, the pending
	 * request moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the player control buttons. Play, pause and stop go to the service as intents.
	 * Previous and next go to the service only when it plays this list; otherwise they just move
	 * this list's current index and redraw. The shuffle and repeat indicators change modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play first hands this list to the player so the track index refers to it;
				// without a bound player the tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast13693");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When another list is playing, previous moves only this list's index and the
				// player is left alone.
				boolean playingThisList = isPlayingThisPlaylist();
				if (playingThisList) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.next) {
				boolean playingThisList = isPlayingThisPlaylist();
				if (playingThisList) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
				// reports. Only the playlist field changes; the service and stored preferences are
				// not touched.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int stringId = 0;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					stringId = R.string.audio_shuffle_is_on;
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					stringId = R.string.audio_shuffle_is_off;
				}
				String message = getString(stringId);
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A missing playlist or mode counts
				// as OFF, so the first tap then selects ONE_TRACK. setRepeatMode applies the new
				// mode, saves it and toasts the message.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = null;
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * The item ID carries the row position and the group selects the action; -1 means no row and
	 * goes to the superclass. Every handled group returns true, even when its guard skipped the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
		// Stores the item and opens progress dialog 3; onPrepareDialog case 3 then starts the
		// metadata fetch for pendingAudioItem.
		case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					pendingAudioItem = trackItem;
					showDialog(3);
				}
			}
			break;
		// Each ringtone group checks its allow flag, then goes through write-settings, then
		// storage permission. Each step stores the pending pair so the callbacks can resume it.
		case REQUEST_RINGTONE:
			if (allowRingtone) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_RINGTONE, position);
				}
				else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, position);
				}
			}
			break;
		case REQUEST_NOTIFICATION:
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_NOTIFICATION, position);
				}
				else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case REQUEST_ALARM:
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ALARM, position);
				}
				else {
					requestWriteSettingsPermission(REQUEST_ALARM, position);
				}
			}
			break;
		case CONTEXT_MENU_SHARE_GROUP_ID:
			if (allowShare) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// The activity's name is used instead when the track yields no
						// description.
						String text = buildTrackDescription(trackItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityIdResolver.getName(this, sourceId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// The cache service downloads the file and later fires the pending play intent. When the
		// cache service is not bound, the same request goes out as a DOWNLOAD intent with the
		// AUTOPLAY extras. A fresh request code keeps this pending intent separate from earlier
		// ones.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, position, trackItem.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						FirebaseTracker.logEvent("Podcast", "Play", "Podcast13693");
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
					// Without a bound cache service the download goes out as a DOWNLOAD intent
					// with AUTOPLAY false.
					if (audioCacheService == null) {
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						audioCacheService.download(trackItem.uri, false);
					}
				}
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case CONTEXT_MENU_STREAM_GROUP_ID:
		// Stream and Play both go through playTrack, which hands the list to the player and
		// resumes from the cached progress.
		case CONTEXT_MENU_PLAY_GROUP_ID:
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast", "Play", "Podcast13693");
			break;
		case CONTEXT_MENU_PAUSE_GROUP_ID:
			// Pause and stop act only when this row is the player's current track on this list, so
			// a menu opened earlier cannot affect another track.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case CONTEXT_MENU_STOP_GROUP_ID:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// For the player's current track the player seeks to 0 and the saved progress is cleared.
		// For other rows only the saved progress is reset, and the next playTrack reads it as
		// SEEK_TO. Either case needs the player to be bound.
		case CONTEXT_MENU_REWIND_GROUP_ID:
			if (audioService != null && playlist != null) {
				boolean requiresRefresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					requiresRefresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					requiresRefresh = true;
				}
				if (requiresRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when the
		// service is not bound; the DELETED broadcast produces the toast.
		case CONTEXT_MENU_DELETE_GROUP_ID:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					if (audioCacheService == null) {
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
					else {
						audioCacheService.deleteCachedFile(trackItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Sets up the list, restores dialog and refresh state, and then obtains the playlist. If no
	 * load or expand is running, an expandable list is requested from the manager and arrives by
	 * broadcast; any other list is built at once from the resource arrays. If a load or expand is
	 * already running, its broadcast delivers the list and only the refresh flags and indicator
	 * are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13693_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1) {
			sourceId = ActivityIdResolver.resolve(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// LastBad7Html is the key onSaveInstanceState writes; the two must stay identical.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a metadata fetch was interrupted; it makes the
			// playlist load below use a max age of 0.
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
			// start playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// playlistLoaded is true while the manager is loading or expanding, in which case its
		// broadcast will deliver the list.
		boolean playlistLoaded = Podcast13693_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoaded) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13693_track_types, R.array.Podcast13693_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless track info is being shown
				long maxCacheAgeMillis = 86400000;
				boolean immediateReload = showingTrackInfo || gettingTrackInfo;
				if (immediateReload) {
					maxCacheAgeMillis = 0;
				}
				requestPlaylistLoad(maxCacheAgeMillis);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast13693/podcast_playlist_29";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast13693_track_files, R.array.Podcast13693_track_titles, R.array.Podcast13693_track_descriptions, R.array.Podcast13693_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast13693_Episode";
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			// After recreation the restored flags are kept; on a fresh start they are recomputed
			// from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13693_track_types, R.array.Podcast13693_track_files);
			}
			boolean refreshing = Podcast13693_PlaylistManager.isExpanding(this);
			if (refreshing) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	/**
	 * Dialog 2 shows track info in a freshly inflated layout, kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress shown while
	 * metadata loads. Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not
	 * restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and discards dialog 3.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			result = progressDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}
	/**
	 * The share item is pinned to the toolbar with an icon only when showShareAction is set;
	 * otherwise it is removed. The refresh item is kept only for expandable lists, and a refresh
	 * that began before the menu existed starts its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}
	/**
	 * Cancels a running metadata fetch and drops the pending item and the player reference before
	 * the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * goto_current_track opens the episode screen on the player's current track when the player
	 * holds this list, and shows a toast otherwise. Share builds its text from the first available
	 * of the player's now-playing text and URI, this list's current track, and the activity name.
	 * Refresh saves the scroll position and rebuilds the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			int trackIndex = -1;
			boolean playingThis = false;
			if (playlist != null && audioService != null) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			if (!playingThis || trackIndex == -1) {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				Intent intent = new Intent(this, Podcast13693_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast13693_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.preferences:
			Intent prefsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefsIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String listeningToText = audioService.getNowPlayingText();
				// The player's no_track text counts as empty, so it is never shared as a title;
				// the URI is still appended.
				if (listeningToText != null && listeningToText.length() > 0 && !listeningToText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, listeningToText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// buildTrackDescription already wraps its result in listening_to, while the player
				// path above wraps here.
				text = buildTrackDescription(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ActivityIdResolver.getName(this, sourceId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			reloadPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast13693");
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * Saves the scroll position, current track and state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfiguration = false;
	}
	/**
	 * For dialog 2, each field's heading, divider and text are shown only when the field is
	 * non-empty, and a missing title shows a placeholder. For dialog 3, the fetch that suits the
	 * track starts: StreamInfoTask for live streams, AssetInfoTask on an opened asset descriptor
	 * for bundled files, RemoteInfoTask otherwise. Paths that cannot fetch remove dialog 3 at
	 * once.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known; trackInfoScrollY holds the offset restored after
						// recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: {
			final AudioItem trackItem = pendingAudioItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream that already failed once, with the same URI as lastBadHtml,
					// skips the network fetch and shows the dialog with empty stream info.
					if (isNewBadHtml(trackItem.uri)) {
						pendingAudioItem = trackItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(ShoutcastInfo result) {
								showTrackInfo(trackItem, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{ trackItem.uri });
					}
					else {
						ShoutcastInfo result = ShoutcastInfo.empty();
						showTrackInfo(trackItem, result);
					}
				}
				else {
					pendingAudioItem = trackItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(ShoutcastInfo result) {
							showTrackInfo(trackItem, result);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String uri = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is folder/uri when the playlist has a non-empty
							// folder, else the URI alone; for example folder shows and uri ep1.mp3
							// give shows/ep1.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingAudioItem = null;
							// The removal is posted so that it runs after showDialog has finished
							// with dialog 3.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{ trackItem.uri });
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}
	/**
	 * Called by the fetch listeners. It clears the fetch state, then on the UI thread closes
	 * dialog 3, composes the info text and opens dialog 2. Artist, album and year are set blank
	 * here, so only the title, stream info and description appear.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		infoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String trackTitle = null;
					String shoutcastInfo = "";
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as no result. A non-zero status is shown as online.
					if (result != null && result != ShoutcastInfo.empty()) {
						String lineBreak = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// A stream's current song goes under the track title after a blank
							// line; for example title Morning Show and song X give Morning Show,
							// an empty line, then X.
							trackTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += lineBreak;
						shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcastInfo += lineBreak;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastInfo += lineBreak;
						shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastInfo += lineBreak;
						shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackTitle = item.title;
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Remembers a live stream that gave no info so later requests for it skip the
					// fetch.
					if ((result == null || result == ShoutcastInfo.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	/**
	 * goto_current_track is visible only when the player holds this list and it has a current
	 * index; supportInvalidateOptionsMenu after connects and loads keeps this current.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = playingThis && trackIndex != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Codes 1 to 3 are the ringtone kinds from requestRingtonePermission. On a grant the stored
	 * pendingTrackIndex supplies the row, because the callback carries none. The pending pair is
	 * cleared whatever the outcome, including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * On returning to an expandable list, an EXPANDED status triggers a fresh expand and a SAVED
	 * status a load of the saved file; any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast13693_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Accept a saved playlist up to a day old
				long maxCacheAgeMillis = 86400000;
				requestPlaylistLoad(maxCacheAgeMillis);
			}
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the pending info item, the dialog contents, the refresh flags and the status text
	 * under the keys onCreate reads. The scroll offset is read from the live view only while
	 * dialog 2 shows; otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Binds the player once and starts and binds the cache service, or re-selects its files when
	 * already bound. Each of the four local receivers is registered only if it is not already
	 * registered; onStop undoes all of this.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound || cacheServiceStarted) {
			// When the cache service is still bound, its shared file is re-selected and this
			// list's file preloaded, as the connection callback does.
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast13693_cache.dat");
			}
		}
		else {
			cacheServiceStarted = true;
			// The cache service is started as well as bound, so the unbind in onStop alone does
			// not stop it.
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * stops the sync, unbinds both services, asks the cache to save, unregisters the receivers and
	 * forgets cached views. The adapter's cache is cleared before the unbind so rows never read a
	 * released service.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast13693_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// Runs before audioCacheService is set to null below, so requestSave still receives the
		// bound instance when there is one.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshInProgress, so the spinner is not restarted by a later menu rebuild.
		hideRefreshAction();
	}
	/**
	 * -1 means no color and keeps the previous value.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Ignores every broadcast while the player holds a different list. State changes redraw the
	 * rows, position changes move the seek bar and time label, and errors that carry a message go
	 * to the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingThisList = isPlayingThisPlaylist();
			if (!playingThisList) {
				return;
			}
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int state = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}
	/**
	 * Redraws on any cache status change. Download and already-cached broadcasts redraw only for
	 * URIs in this list, a deletion of one of its tracks is toasted, and LOADED for either cache
	 * file starts a new sync. Error messages are toasted when non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(fromUri);
					if (index != -1) {
						Toast toast = Toast.makeText(Podcast13693.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13693_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast toast = Toast.makeText(Podcast13693.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * needToSync is computed before the field is replaced, because isSameList must compare against
	 * the list the service had before. Repeat mode is read back from the saved mode and order mode is
	 * taken from getShuffleMode on every load.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The player is updated after the load only if it has no list or still holds the
				// list shown before it; a player on another list keeps its own.
				boolean needToSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();
				Playlist newList = Podcast13693_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					// The loaded list is synced with the player, shown, and then saved again with
					// the modes just applied.
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylist();
					if (needToSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved playlist exists, the list is rebuilt from resources, and
				// the manager answers with PLAYLIST_EXPANDED.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needToSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();
				Playlist newList = Podcast13693_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncPlaylistWithService(playlist);
					refreshList();
					if (needToSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app473830.Podcast13693.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name that PlaylistStatus does not define; only
					// ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result) {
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
	 * Carries the player's current track and state over to a newly loaded list. When the player's
	 * list is a different object and not the same list, nothing is changed. Otherwise the player's
	 * current index is kept if it still points at the playing item, else the item is looked up in
	 * the new list, by item first and then by URI. Example: index 3 no longer holds the playing
	 * item, which sits at 5 in the new list, so 5 becomes current. The new list then replaces the
	 * player's list.
	 */
	private void syncPlaylistWithService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newList)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The player's state is copied into the list so onCreateItemContextMenu can read
				// it from playlist.state.
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}
	/**
	 * Applies the mode to the player and this list, stores its name under REPEAT_MODE for
	 * getSavedRepeatMode, and shows a non-empty message in the shared toast. commit writes the
	 * preference before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// getSavedRepeatMode reads the same preference file and key; the two names must match.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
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
	 * The mode setRepeatMode saved under REPEAT_MODE; OFF when none is saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// valueOf throws if the stored name is not a RepeatMode constant.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}
	/**
	 * True only when the player is bound and holds a list this one counts as the same.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (playingThisList) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}
	/**
	 * Expands the refresh item's action view when the menu already exists. Otherwise it leaves
	 * refreshInProgress set so onCreateOptionsMenu starts the spinner once the item is found;
	 * called from onCreate before the menu is inflated, it only sets the flag.
	 */
	private void showRefreshAction() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}
	/**
	 * Creates the adapter on the first call, with this activity as its listeners; later calls swap
	 * in the new list and cache. It then restores the saved scroll position and, with a bound
	 * player, uses up a pending auto-play under the same rule as the service connection.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast13693));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			}
			else if (refreshPending) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	/**
	 * Supplies the layout for the base activity; audio_main must contain R.id.recycler, which
	 * onCreate uses without a null check.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Marks the row current, hands the list to the player and sends PLAY with the index. When the
	 * cache has saved progress for the track, it also sends that progress as SEEK_TO so playback
	 * resumes where it stopped. It needs the adapter, a non-null item from it and a bound player;
	 * otherwise only the current index changes.
	 */
	private void playTrack(int trackIndex) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				String uri = item.uri;
				int position = audioCacheService.getProgress(uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// The title view is looked up again on the next status update.
			trackTitleView = null;
			// When the player is not yet bound, the same PLAY intent is used to bind so later
			// controls reach the service.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * Scrolls to the row saved by saveListPosition, or 0 when none is saved; getPreferences gives
	 * a file private to this activity.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0. With a
	 * playlist it also saves the playback state name and the current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.state;
						editor.putString("playerState", state.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}
}
