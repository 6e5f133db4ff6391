/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, pause, stop, rewind,
 * download, delete, share or inspect tracks through buttons, an options menu and per-row context
 * menus. onStart binds AudioService for playback and AudioCacheService for downloads and registers
 * four local broadcast receivers, and onStop undoes all of it, so service references and receivers
 * exist only between those two callbacks. The playlist is either built straight from resource
 * arrays or, when expandable, loaded from or expanded into a JSON file by
 * Podcast27501_PlaylistManager, whose answer comes back as a broadcast that replaces the playlist
 * field. A background CacheSyncTask reconciles cache entries with files on disk and with the
 * service's playback state, then redraws the list if anything changed. Auto play, the track info
 * dialogs and the ringtone permission flow keep their pending state in fields so they survive
 * asynchronous callbacks and, for track info, a recreation of the activity.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast27501 
extends MivorioActivity
implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * Gates the Download and Download-and-play entries that onCreateItemContextMenu offers for
	 * remote, uncached tracks.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Replaced in each onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track whose info the progress dialog is fetching; onPrepareDialog reads it, and
	 * onSaveInstanceState stores it under "GettingTrackInfo" so a recreated activity reopens the
	 * fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The metadata task currently running, so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * URI of the last live stream whose lookup returned no metadata; hasDifferentText compares
	 * against it so the same stream is not queried again, and it is saved under the "LastBad7Html"
	 * key.
	 */
	volatile String lastMetadataText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheTask;

	private MenuItem refreshItem;
	private TextView trackTitleView; 
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Together with audioServiceBindRequested this stops a second bindService call while a bind is
	 * still pending; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceBindRequested = false;
	private AudioService audioService;

	/**
	 * cacheBound is set when the cache connection arrives, cacheStarted as soon as the bind is
	 * requested; onStop unbinds if either is set and then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Passed to ActivityIdResolver.getName to build a share text when no track description can be
	 * made.
	 */
	int fallbackId = -1;
	private AudioCacheService cacheService;
	/**
	 * One Toast reused by setRepeatMode, so quick repeat-mode changes replace the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	private int colorPrimary = -536870913;
	private int colorSecondary = -536870913;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Auto-play requests: autoPlayTrack is a track index, or -1 for none, read from the
	 * "AutoPlayTrack" extra only on a fresh launch; whichever of setupAdapter or the service
	 * connection first sees both a playlist and a service consumes it.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private String statusText;

	/**
	 * True when the resource arrays describe a playlist that must be expanded; it then drives
	 * loading, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Records that the refresh animation was requested while no refresh menu item existed yet, so
	 * onCreateOptionsMenu can start it later; it is also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
	 */
	private boolean needRefreshAction;

	private boolean showShareAction = false;

	/**
	 * Scroll offset of the track info dialog, read from its ScrollView on save and re-applied when
	 * the description is shown again.
	 */
	int trackInfoScrollY;
	/**
	 * Track info values are kept in fields and in the saved state so the info dialog can be filled
	 * again after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;

	/**
	 * These codes serve both as the runtime permission request code and as pendingRequestCode,
	 * which later selects ringtone, notification or alarm.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

	/**
	 * Both hold -1 when no ringtone action is waiting for a permission answer.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These four switches gate the set-as and share context actions; share also decides whether
	 * the Share entry is added to the context menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int initialRotation = -1;

	/**
	 * Each tick flips the current-time label between visible and invisible, giving a blinking time
	 * display; it does nothing until that view has been looked up.
	 */
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second; it re-posts itself only while the service is
	 * playing, so the loop ends when playback pauses or stops. A position of -1 shows "0:00" and
	 * sets the bar's progress to -1.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast27501.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Takes the shuffle mode from the local playlist first, then from the service, and falls back
	 * to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** The repeat mode saved by setRepeatMode, or OFF when none is saved */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Reads the same preferences file and "REPEAT_MODE" key that setRepeatMode writes;
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
		String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and to the local playlist when they exist, persists it for
	 * getSavedRepeatMode, and shows the toast only for a non-empty message; the menu items pass
	 * null and change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a playlist loaded right after this call already
				// gets the new mode from getSavedRepeatMode.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// The toast is created once with empty text and only has its text swapped
				// afterwards.
				if (toast == null) {
					toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Builds the share text as "title (artist, album, date) uri", leaving out empty parts. For
	 * example, with only a year: "Ep 1 (<date>) uri". With no title, only the uri is used. The
	 * result is wrapped in the listening_to string; with neither it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists; with artist "A" and
				// nothing else, "Ep 1" becomes "Ep 1 (A)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							// The year string is parsed into a Date and printed as an abbreviated
							// locale date, not as a bare year.
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(
									this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						// Without an artist the album leads; with no album either, only the
						// formatted date goes inside the parentheses.
						if (hasAlbum) {
							details += album;
							if (hasYear) {
								Date date = DateParser.parse(year);
								details += ", " + DateUtils.formatDateTime(
										this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								Date date = DateParser.parse(year);
								details += DateUtils.formatDateTime(
										this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title = details + ")";
				}
				// Here the title is known to be non-empty, so a space always separates it from the
				// URI, as in "Ep 1 (A) uri".
				description = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		// Formats the text into the listening_to string resource; an empty description returns an
		// empty string so callers can substitute their own fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE";

	/**
	 * Callers pass a fresh request code from RequestCodes.next(); with flags 0,
	 * PendingIntent.getService returns an existing matching PendingIntent, and extras do not count
	 * when matching, so equal codes would reuse the first track's intent.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the intent that tells AudioService to play one track: track index, player type 2, the
	 * playlist id when a playlist exists, the manager's action prefix and an optional title.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast27501_PlaylistManager.getActionPrefix());
		if (title != null && ! title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		}
		// Also embeds a PendingIntent that sends a load request for the saved JSON playlist to the
		// playlist manager, so the service holds a way to reload the list itself.
		Intent loadIntent = Podcast27501_PlaylistManager.createLoadIntent(context, "Podcast27501_playlist.json");
		PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
		return intent;
	}

	/**
	 * Marks the track current, then asks the service to play it through startService so playback
	 * can outlive this screen. It does nothing until the service is bound, and it fetches the item
	 * through the adapter.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter, so no track plays before setupAdapter has installed
		// one.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int cachePosition = cacheService.getProgress(item.uri);
				// A non-negative saved cache position is passed as SEEK_TO so playback resumes
				// where it stopped; for example a saved 90000 starts there, while a negative value
				// starts from the beginning.
				if (cachePosition >= 0) {
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", cachePosition);
				}
			}
			startService(intent);
			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;
			// The service was started above, but the bind is repeated here if it has not
			// connected, so the connection callback can still deliver the service.
			if (! audioServiceConnected) {
				audioServiceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * for TYPE_RINGTONE a phone radio. Each failure shows its own toast; success hands the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String liveMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, liveMessage, Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone radio.
					if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String noExternal = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, noExternal, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type, so callers must pass one of the three constants.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Stores the request first so the permission callbacks can finish the job. Without storage
	 * permission it either shows the rationale dialog or asks directly; with it, the action runs
	 * at once and the pending values are cleared.
	 */
	private void requestRingtoneAction(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode equals requestCode at this point; passing the
							// field lets onRequestPermissionsResult map the answer back to the
							// ringtone type.
							ActivityCompat.requestPermissions(Podcast27501.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Both Cancel and any other button drop the pending action.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The initial value is always overwritten by the matching case; an unknown request
			// code sets nothing but still clears the pending state below.
			int type = RingtoneManager.TYPE_RINGTONE;
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				type = RingtoneManager.TYPE_RINGTONE;
				setAsRingtone(trackIndex, type);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsRingtone(trackIndex, type);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				type = RingtoneManager.TYPE_ALARM;
				setAsRingtone(trackIndex, type);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		int type = RingtoneManager.TYPE_RINGTONE;
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = RingtoneManager.TYPE_RINGTONE;
				setAsRingtone(pendingTrackIndex, type);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsRingtone(pendingTrackIndex, type);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				type = RingtoneManager.TYPE_ALARM;
				setAsRingtone(pendingTrackIndex, type);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;                  
		} 
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtoneAction(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Stores the action, then explains the need; OK opens the system write-settings page for this
	 * package and its result arrives in onActivityResult as REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; dismissing with
	 * back goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Builds an empty playlist with this podcast's name, shuffle mode and detail screen, places it
	 * in the manager's current-playlist slot, then sends EXPAND with the ids of the four resource
	 * arrays. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and
	 * SAVE_AFTER_EXPANDING asks the manager to write the JSON file too.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27501_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast27501/podcast_playlist_21";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		// OFF is provisional; the receiver replaces it with the saved repeat mode once the
		// expanded playlist arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast27501_Episode";
		Podcast27501_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27501_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27501_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27501_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27501_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27501_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the animation through the menu item's action view when it exists; otherwise it sets
	 * refreshAnimating so onCreateOptionsMenu starts it once the menu is built.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Clearing the flag here also stops a deferred start from happening later in
	 * onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Clears the pending fetch at once, then switches to the main thread to close the progress
	 * dialog, fill the info fields and open the info dialog at the top of its scroll range.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that returned no metadata is remembered, so the next info
					// request for it skips the lookup and shows the dialog immediately.
					if (hasDifferentText(item.uri) && item.type.isLiveStream()
							&& (info == null || info == ShoutcastInfo.empty())) {
						lastMetadataText = item.uri;
					}
				}
			});
		}
	}

	/**
	 * With metadata, the song title goes below the track title after a blank line and a five-line
	 * status block is built: status, current and unique listeners, peak, maximum and bitrate.
	 * Artist, album and year are cleared, so their sections are hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast = "";
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With title "Radio" and song "News", the title becomes "Radio", an empty line, then
			// "News"; an empty song title keeps just "Radio".
			trackTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcast += getString(info.status != 0
					? R.string.metadata_status_online
							: R.string.metadata_status_offline
					) + lineSeparator;
			shoutcast += getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners)) + lineSeparator;
			shoutcast += getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate));
		} else {
			trackTitle = item.title;
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Stores the text so onSaveInstanceState can restore it, and looks up the title view lazily
	 * because onStop and playTrack clear the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * False for null and for the URI already stored in lastMetadataText.
	 */
	private boolean hasDifferentText(String text) {
		return text != null && ! text.equals(lastMetadataText);
	}

	/**
	 * Resolves a cache file name to a path through the service and checks that the file exists; a
	 * null service or an empty name returns false without touching the disk.
	 */
	private boolean isFileAvailable(AudioCacheService service, String path) {
		return service != null && path != null && path.length() > 0
				&& new File(service.getFilePath(path)).exists();
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 WRITE_SETTINGS is granted at install time, so only newer versions need
	 * the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true when no TelephonyManager is available; only a device that reports
	 * PHONE_TYPE_NONE is treated as having no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Each section, made of a heading, a divider line and a text view, is shown only when its
	 * value is non-empty and hidden with GONE otherwise; a missing title shows the
	 * track_has_no_title string.
	 */
	private void populateTrackInfoFields(View view) {
		if (view == null) {
			return;
		}
		TextView tv = (TextView) view.findViewById(R.id.title_text);
		if (tv != null) {
			String titleText = trackTitle;
			if (titleText == null || titleText.length() == 0) {
				titleText = getString(R.string.track_has_no_title);
			}
			tv.setText(titleText);
		}

		//populate artist information
		View heading = view.findViewById(R.id.artist_heading);
		View line = view.findViewById(R.id.artist_line);
		TextView text = (TextView) view.findViewById(R.id.artist_text);
		if (trackArtist != null && trackArtist.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(trackArtist);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		//populate album information
		heading = view.findViewById(R.id.album_heading);
		line = view.findViewById(R.id.album_line);
		text = (TextView) view.findViewById(R.id.album_text);
		if (trackAlbum != null && trackAlbum.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(trackAlbum);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		//populate year information
		heading = view.findViewById(R.id.year_heading);
		line = view.findViewById(R.id.year_line);
		text = (TextView) view.findViewById(R.id.year_text);
		if (trackYear != null && trackYear.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(trackYear);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = view.findViewById(R.id.shoutcast_heading);
		line = view.findViewById(R.id.shoutcast_line);
		text = (TextView) view.findViewById(R.id.shoutcast_text);
		if (trackShoutcast != null && trackShoutcast.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(trackShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		//populate description information
		heading = view.findViewById(R.id.description_heading);
		line = view.findViewById(R.id.description_line);
		text = (TextView) view.findViewById(R.id.description_text);
		if (trackDescription != null && trackDescription.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(trackDescription);
				text.setVisibility(View.VISIBLE);
				final ScrollView scroll = (ScrollView)view.findViewById(R.id.scrollview);
				if (scroll != null) {
					// Posted so the scroll runs after the new text has been laid out; it is
					// scheduled only when a description is shown.
					scroll.post(new Runnable() {
						@Override
						public void run() {
							scroll.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Puts the current playlist in the manager's shared slot before sending SAVE for the JSON
	 * file; the PLAYLIST_SAVED answer needs no handling here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.action.SAVE", null, this, Podcast27501_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27501_playlist.json");
		Podcast27501_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
	 * second into an expansion from the resource arrays.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.action.LOAD", null, this, Podcast27501_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27501_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist and
	 * cache. It then restores the list position and serves a pending auto-play request once a
	 * playlist and a bound service both exist.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast27501));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play never interrupts something already playing: it starts only when the
				// service is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && ! isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is used up even when the condition above stopped it from playing.
				autoPlayTrack = -1;
			} else {
				if (! autoPlayFirst) {
					// Returning here keeps autoPlayFirst unchanged so a later call can still act
					// on it.
					return;
				}
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	// Brings a freshly loaded playlist in line with the one the audio service is playing.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service holds a different playlist object, the new list is handed over only if
		// it is the same playlist; otherwise this returns without touching the service. A stale
		// current index is recovered by finding the service's current item in the new list, first
		// by item equality and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist liveList = audioService.getPlaylist();
			if (liveList != null) {
				Playlist.isLoggingEnabled();
				if (! liveList.equals(playlist)) {
					if (! liveList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int liveIndex = liveList.getCurrentIndex();
					// If the service's index no longer points at its current item, for example a
					// track at index 3 that moved to index 5 after a reload, indexOf finds 5 and
					// the new list is set to it.
					if (liveIndex == -1 || ! AudioItem.areSame(liveList.getItem(liveIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							liveIndex = newPlaylist.indexOf(currentItem);
							if (liveIndex == -1) {
								liveIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							liveIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(liveIndex)) {
						newPlaylist.setCurrentIndex(liveIndex);
					}
				}
				// The playback state is copied even when the service already holds the local
				// playlist, so the new object shows the same state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * cancel(true) stops any previous run, whose loop checks isCancelled, so only the newest task
	 * finishes and redraws the list.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loaded and expanded lists replace the local one, get the saved repeat mode and the current
	 * shuffle mode, and are offered to the service. A failed load triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares against the old playlist;
				// a service with no playlist counts as a match.
				boolean isThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast27501_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging with the service comes before building the adapter, so the list
					// shows the service's current track, and the JSON is then written with the
					// merged list.
					syncPlaylistWithService(playlist);
					setupAdapter();
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so goto_current_track is shown or hidden for the
					// new list.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast27501_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupAdapter();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws if the status name matches no constant; only
					// ERROR_EXPANDING needs a reaction, stopping the refresh animation.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the first visible row stored by saveScrollPosition from this activity's own
	 * preferences, with 0, the top, as the default.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, for example with an
	 * empty list or a row taller than the screen; the playlist state and current track are stored
	 * next to it.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored. The playlist is placed in
	 * the manager's slot before the episode screen is launched, and the launch goes through
	 * AdLoader.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast27501_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast27501_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuGroupIds.INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean fileIsPlaying;
				if (item != null && item.isRemote() && ! item.isLocalFile() && ! cacheService.isCached(item.uri)) {
					if (downloadsEnabled) {
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheState state = cacheService.getState(item.uri);
							// A fresh download is allowed unless the item is queued, downloading,
							// downloaded or playing; a streaming item may still be downloaded, but
							// Download-and-play is left out for it.
							canDownload = state != CacheItem.CacheState.QUEUED
									&& state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED
									&& state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(ContextMenuGroupIds.DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ContextMenuGroupIds.DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(ContextMenuGroupIds.CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheState state = cacheService.getState(item.uri);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded or playing.
						canStream = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(ContextMenuGroupIds.STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// True only when the service holds this playlist and this row is its current
					// track.
					fileIsPlaying = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index));
					if (fileIsPlaying && audioService.isPlaying()) {
						menu.add(ContextMenuGroupIds.PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					// Rewind needs a non-zero live position for the current track, or else saved
					// cache progress for any other track.
					if (fileIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(ContextMenuGroupIds.STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(ContextMenuGroupIds.REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(ContextMenuGroupIds.REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					fileIsPlaying = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index));
					// In this branch the Play, Pause and Stop choices come from the local
					// playlist's state rather than from the service.
					AudioService.PlaybackState s = playlist.state;
					if (!fileIsPlaying || s != AudioService.PlaybackState.Playing) {
						menu.add(ContextMenuGroupIds.PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (fileIsPlaying) {
						if (s == AudioService.PlaybackState.Playing || s == AudioService.PlaybackState.Preparing) {
							menu.add(ContextMenuGroupIds.PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (s != AudioService.PlaybackState.Stopped) {
							menu.add(ContextMenuGroupIds.STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(ContextMenuGroupIds.REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(ContextMenuGroupIds.REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for a track whose file is in the cache.
					if (item != null && cacheService.isCached(item.uri)) {
						menu.add(ContextMenuGroupIds.DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(ContextMenuGroupIds.SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId == ContextMenuGroupIds.INFO) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			switch (groupId) {
			case ContextMenuGroupIds.SET_AS_RINGTONE:
				if (ringtoneEnabled) {
					// Without write-settings access the system screen comes first, and
					// onActivityResult then continues to the storage permission step.
					if (canWriteSettings()) {
						requestRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
					}
				}
				break;
			case ContextMenuGroupIds.SET_AS_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
					}
				}
				break;
			case ContextMenuGroupIds.SET_AS_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
					}
				}
				break;
			case ContextMenuGroupIds.SHARE:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							if (description.length() == 0) {
								// describeTrack returns an empty string when the item has neither
								// title nor URI; a generic listening_to text is used instead.
								description = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			case ContextMenuGroupIds.DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
						// A new request code per download keeps this track's play PendingIntent
						// apart from earlier ones.
						int requestCode = RequestCodes.next();
						PendingIntent play = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (play != null) {
							if (cacheService != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts the service with the same URI, auto-play flag and
								// play PendingIntent.
								cacheService.downloadFile(audioItem.uri, false, true, play);
							} else {
								Intent download = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", play);
								startService(download);
							}
							buildEventName();
							getActivityTitleForAnalytics();
							// Logs a Podcast/Play analytics event.
							FirebaseTracker.logEvent("Podcast", "Play", "Podcast27501");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ContextMenuGroupIds.DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false);
						} else {
							Intent download = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
			case ContextMenuGroupIds.CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case ContextMenuGroupIds.STREAM:
			case ContextMenuGroupIds.PLAY:
				// Stream and Play share playTrack, which passes any saved cache position so
				// playback resumes where it left off.
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Play", "Podcast27501");
				break;
			case ContextMenuGroupIds.PAUSE:
				// Pause and Stop act only when the row is the service's current track on this
				// playlist; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case ContextMenuGroupIds.STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the service's current track the player seeks to 0 and the stored progress is
			// reset; for any other track only the stored progress is reset. The list is redrawn
			// when either happened.
			case ContextMenuGroupIds.REWIND:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean fileIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
					if (fileIsPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case ContextMenuGroupIds.DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Without a bound cache service a DELETE intent starts the service
							// with the URI instead.
							Intent delete = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Lower-cases the base name and appends "_event": "Podcast" becomes "podcast_event".
	 */
	private static String buildEventName() {
		String baseName = "Podcast";
		return baseName.toLowerCase() + "_event";
	}

	/**
	 * STATUS_CHANGE redraws the list every time; DOWNLOADED and ALREADY_IN_CACHE redraw only when
	 * the URI belongs to this playlist; DELETED shows a toast for this playlist's tracks; LOADED
	 * of either cache file triggers a new sync; ERROR shows its message.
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
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = playlist != null ? playlist.indexOfUri(fromUri) : -1;
					if (index != -1) {
						Toast.makeText(Podcast27501.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (loadedFile != null) {
					if (loadedFile.equals("audio_cache.dat") || loadedFile.equals("Podcast27501_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast27501.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast, errors included, is ignored unless the service is playing this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0 and resets the bar and label to the
					// start.
					int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * On connect, a service with no playlist or an empty one is given the local list; a service
	 * already on the same playlist has its instance adopted, so list and service share one object;
	 * a service on another playlist keeps it. The cache sync and pending auto play follow.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceConnected = true;
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}
				// Auto play starts the track, as in setupAdapter, only when the service is stopped,
				// or paused on another playlist. Whichever runs first with both playlist and service
				// present consumes the request.
				startCacheSync();
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Runs even without a playlist so goto_current_track reflects the new connection.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceConnected = false;
		}
	};

	/**
	 * Selects the shared cache file, preloads this podcast's cache file, gives the adapter the
	 * cache and starts a sync; on disconnect the snapshot and the adapter's cache are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast27501_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			// Read once, so onStop nulling the cache service, onDestroy nulling the audio service
			// or a newly loaded playlist does not change them under the loop.
			final Playlist playlist = Podcast27501.this.playlist;
			final AudioCacheService cacheService = Podcast27501.this.cacheService;
			final AudioService audioService = Podcast27501.this.audioService;
			boolean cacheUpdated = false;
			if (playlist != null && cacheService != null) {
				// When external storage is unavailable no file counts as present, so available
				// entries are marked unavailable and downloaded entries fall back to NONE.
				boolean reviewCache = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				boolean isThisPlaylist = false;
				// An empty item stands for "no current track", so isSameAs finds no match when the
				// service is on another playlist.
				AudioItem currentItem = AudioItem.empty();
				if  (audioService != null) {
					isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isThisPlaylist) {
						currentItem = audioService.getCurrentItem();
					}
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// An entry marked available whose file is gone becomes
								// unavailable; a downloaded but unavailable entry whose file
								// exists again becomes available, and otherwise its state is reset
								// to NONE.
								if (cacheItem.available) {
									boolean available = reviewCache && isFileAvailable(cacheService, cacheItem.fileName);
									if (! available) {
										cacheService.setAvailable(uri, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = reviewCache && isFileAvailable(cacheService, cacheItem.fileName);
									if (available) {
										cacheService.setAvailable(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With downloads allowed, queued entries start downloading here,
								// but only for remote items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && ! item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one is stale and becomes STOPPED.
									if (! isThisPlaylist || ! isCurrent) {
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}
							// The service's current track takes its cache state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isThisPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									cacheUpdated = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback states are set and
					// no queued downloads start.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.available) {
									boolean available = reviewCache && isFileAvailable(cacheService, cacheItem.fileName);
									if (! available) {
										cacheService.setAvailable(uri, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = reviewCache && isFileAvailable(cacheService, cacheItem.fileName);
									if (available) {
										cacheService.setAvailable(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
							}

						}
					}
				}
			}
			return cacheUpdated;
		}

		@Override
		protected void onPostExecute(Boolean cacheUpdated) {
			// A cancelled run or one that changed nothing leaves the list as it is.
			if (! isCancelled() && cacheUpdated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27501_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screen class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the status bar colour is stored, in toolbarColor, and -1 leaves the field unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// After the base class runs, the banner is loaded into the contentAdLayout container.
		super.onDelayedAdLoad();
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerLayout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast27501_activity_title);

		// Get list view and associate it with adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean wasShowingTrackInfo;

		// Restores track info, status text and refresh flags from the keys written in
		// onSaveInstanceState; an unfinished info fetch counts as a showing dialog.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastMetadataText = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
		} else {
			wasShowingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack; a recreated activity uses -1 so rotation
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the manager is idle, an expandable playlist is loaded from its JSON file and
		// otherwise built at once from the resource arrays. If the manager is already busy, its
		// result broadcast will deliver the playlist, so only the refresh flags and animation are
		// restored.
		if (! Podcast27501_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast27501_track_types,
					R.array.Podcast27501_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the
				// track info dialog was showing before recreation.
				loadPlaylist(! showingTrackInfo && ! wasShowingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast27501/podcast_playlist_21";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Podcast27501_track_files,
						R.array.Podcast27501_track_titles,
						R.array.Podcast27501_track_descriptions,
						R.array.Podcast27501_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast27501_Episode";
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast27501_track_types,
						R.array.Podcast27501_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast27501_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag, so a recreated activity does not reopen
					// the dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next request
					// creates a fresh one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				populateTrackInfoFields(trackInfoView);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream already known to give no metadata skips the network and shows
					// the dialog with empty info.
					if (hasDifferentText(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(ShoutcastInfo metadata) {
								showTrackInfo(trackItem, metadata);
							}
						});
						pendingTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
					break;
				}
				pendingTrackItem = trackItem;
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(ShoutcastInfo metadata) {
						showTrackInfo(trackItem, metadata);
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;
					try {
						String assetName = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path gets the playlist folder in front when one is set: folder
						// "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
						String path = folder != null && ! "".equals(folder)
								? folder + "/" + assetName
										: assetName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(trackItem, ShoutcastInfo.empty());
								}
							});
						}
					}
					break;
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{trackItem.uri});
			} else {
				// With nothing to fetch the progress dialog is removed, posted so it runs after
				// the current show has finished.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (! audioServiceConnected && ! audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent start = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
					this, AudioService.class);
			start.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound && ! cacheStarted) {
			cacheStarted = true;
			Intent start = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(start);
			bindService(start, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast27501_cache.dat");
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast27501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && ! Podcast27501_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceConnected || audioServiceBindRequested) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached view references are dropped; setStatusText and setCurrentTime look them up again
		// on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			boolean enabled = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
			gotoCurrentTrack.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * Group ids name the action of a context menu entry, while its item id is the track index;
	 * each value must be unique because onContextItemSelected dispatches on the group alone.
	 */
	protected static class ContextMenuGroupIds {
		final static public int SET_AS_RINGTONE = 1;
		final static public int SET_AS_NOTIFICATION = 2;
		final static public int SET_AS_ALARM = 3;
		final static public int SHARE = 4;
		final static public int INFO = 6;

		final static public int DOWNLOAD_AND_PLAY = 11;
		final static public int DOWNLOAD = 12;
		final static public int CANCEL_DOWNLOAD = 13;
		final static public int STREAM = 14;
		final static public int PLAY = 15;
		final static public int PAUSE = 16;
		final static public int STOP = 17;
		final static public int REWIND = 18;
		final static public int DELETE = 19;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast27501");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prev);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(next);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode current = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE on the local playlist only, and
				// the toast names the new mode, worked out from the old one.
				Playlist.ShuffleMode next = current == Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE
								: Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = next;
				}
				Toast.makeText(this, current == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				switch (current) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		}
		break;
		case R.id.share:
			handled = true;
			String description = "";
			// Share prefers the service's now-playing text, skipping the no_track placeholder,
			// followed by the current item's URI; otherwise it describes the playlist's current
			// track, and with neither it uses the generic text.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && ! audioTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, audioTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(share);
			break;
		case R.id.refresh:
			handled = true;
			// The list position is stored before the expansion replaces the playlist, so
			// setupAdapter can restore it.
			saveScrollPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast27501");
			break;
		case R.id.goto_current_track:
			handled = true;
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int listIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && listIndex != -1) {
					Intent intent = new Intent(this, Podcast27501_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", listIndex);
					Podcast27501_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					// Leaving the switch here skips the no_current_track toast below.
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		}
		break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set true while a configuration change retains state; onPause sets it back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause, so returning to the screen restores it.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled and references are dropped before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning to the screen, an expandable playlist is refreshed according to the
		// manager's saved status: EXPANDED expands again, SAVED loads with a one-day maximum age,
		// and other statuses change nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast27501_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastMetadataText);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

}
