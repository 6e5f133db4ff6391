/*
 * Shows a podcast playlist in a RecyclerView and connects it to a bound AudioService for playback
 * and a bound AudioCacheService for downloads. onCreate either builds the playlist straight from
 * resource arrays or asks Podcast18266_PlaylistManager to load it; the manager's replies arrive as
 * local broadcasts. onStart binds both services and registers four receivers, and onStop undoes
 * all of this in reverse. When each service connects, the activity hands over or adopts the
 * playlist and starts a CacheSyncTask that brings cache entries in line with the files on disk.
 * Context-menu items carry the track index as item id and the action as group id. The permission
 * flows keep the pending sound choice and track in fields between dialogs and results.
 */
package com.mivorio.dev430593.app473830;

import android.Manifest.permission;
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

public class Podcast18266 extends MivorioActivity
		implements View.OnClickListener,
		ItemListeners.ItemClickListener,
		ItemListeners.ContextMenuListener,
		PlaylistAdapter.AdapterListener,
		PlaylistAdapter.AdapterCacheListener {

	/**
	 * Gates the download and download-and-play entries of the item context menu; while false,
	 * onCreateItemContextMenu adds neither group 11 nor group 12.
	 */
	private static boolean downloadEnabled;

	// Shared parent checker
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView = null;
	/**
	 * refreshing means a refresh progress should be shown as soon as the refresh menu item exists;
	 * refreshAvailable decides whether that item stays in the menu. Both survive recreation
	 * through the saved-state bundle.
	 */
	private boolean refreshing, refreshAvailable;
	/**
	 * Set in onCreateOptionsMenu, and null while the menu is not built or the refresh item was
	 * removed; showRefreshAction and hideRefreshAction check it before touching the action view.
	 */
	private MenuItem refreshItem = null;
	/**
	 * From Playlist.isExpandable. When true, the playlist goes through the manager's load, expand
	 * and save requests; when false, onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist on screen. onServiceConnected may replace it with the service's own instance,
	 * and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the manager's
	 * current playlist.
	 */
	private Playlist playlist = null;
	private CacheSnapshot cacheData = null;
	private int toolbarColor;
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView titleView = null;
	/**
	 * Read and flipped by each blinker run, so successive runs alternate hiding and showing the
	 * current-time view.
	 */
	private boolean blinkVisible = false;
	private String statusText;
	/**
	 * Read from preferences in onStart; the intents and service fields set by this class use
	 * player type 2 directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. onStart checks both so it does not bind twice, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * cacheBound and cacheStarted pair up the same way for the cache service: cacheStarted is set
	 * when onStart starts and binds it, cacheBound once the connection arrives.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * The running CacheSyncTask. startCacheSync and the LOADED cache broadcast cancel it before
	 * starting a new one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Each flag gates the matching menu action. onContextItemSelected runs share, ringtone,
	 * notification and alarm requests only when their flag is true, and shareVisible decides
	 * whether the options menu keeps its share item.
	 */
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * True while the track-info dialog (id 2) is up. Its OK button and cancel clear it, and it is
	 * saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private View infoView;
	/**
	 * Scroll offset of the description in dialog 2; onSaveInstanceState records it and
	 * onPrepareDialog posts a scroll back to it.
	 */
	int infoScrollY;
	/**
	 * The info fields hold the texts for dialog 2. They are filled before showDialog(2) and read
	 * in onPrepareDialog, and they are saved in the bundle so a restored dialog can refill itself.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The running metadata task for the progress dialog (id 3). Cancelling that dialog or
	 * destroying the activity cancels it.
	 */
	MetadataTask infoTask;
	/**
	 * The item whose info is being fetched. onSaveInstanceState stores it as a parcelable; when
	 * onCreate finds it restored, it loads the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Uri of the last stream whose info fetch failed with code -3 or -1. isNewBadHtml compares
	 * against it so that the same stream is not fetched again. It is written in the stream-info
	 * listener's onError and read in onPrepareDialog.
	 */
	volatile String lastBadHtml;
	private Toast toast = null;
	/**
	 * autoPlayTrack comes from the intent's AutoPlayTrack extra on a fresh creation only, with -1
	 * meaning none. Whichever of refreshAdapter and onServiceConnected runs first with both a
	 * playlist and a service consumes it, so the track starts at most once.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	/**
	 * Resolved once in onCreate; the share actions use it to name this activity when no track text
	 * is available.
	 */
	int activityId = -1;
	private int itemColor = -536870913;
	private int itemTextColor = -536870913;

	// required permission codes
	private int pendingPermissionGroup = -1;
	/**
	 * A value of -1 in both fields means no request is waiting. onActivityResult retries only when
	 * both are set, and every result or refusal path resets them to -1.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Local broadcasts only, taken in onCreate. onStart registers the four receivers on it and
	 * onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A Handler created with no looper argument binds to the thread that builds the activity, the
	 * main thread. The task callbacks post dialog changes through it so they run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configRetained;
	/**
	 * The display rotation recorded in onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Gets the service from the binder and reconciles playlists. If the service holds a
		// non-empty playlist that isSamePlaylist matches, the activity adopts the service's
		// instance, so both share one current index and state. If the service holds nothing or an
		// empty list, it receives this activity's playlist. A different non-empty playlist is left
		// in place. Afterwards a cache sync starts and any pending auto-play is consumed.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference can yield null; the check below then skips all playlist work and only
			// refreshes the menu.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Runs after the service is known, so CacheSyncTask can mark the current track as
				// PLAYING, STREAMING or PAUSED.
				startCacheSync();
				// autoPlayTrack takes precedence over pendingAutoPlay, and both are consumed so
				// the track starts at most once per launch. As in refreshAdapter, it plays only
				// when the service is stopped, or paused on another playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					pendingAutoPlay = false;
				}
			}
			// The goto_current_track item depends on the service's playlist, so the menu is
			// rebuilt now that the service is present.
			supportInvalidateOptionsMenu();
		}

		// Clears only the flag. The audioService reference stays until onDestroy, and onStop still
		// unbinds because serviceBound or bindRequested may be set.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the shared cache file and then preloads this activity's own cache file. onStart
		// repeats the same pair when the service is already bound. The adapter then gets the
		// service as its cache, and a sync starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast18266_cache.dat");
			// Reactivates the audio service only when it plays this same playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// recyclerView is set in onCreate, before onStart binds, so it is not null here.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * On each run the visibility is set from blinkVisible and the flag is then flipped. Starting
	 * from false, the runs go hide, show, hide and so on.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text. It reposts itself every 1000 ms
	 * only while isPlaying is true, so one pause or stop ends the polling. A position of -1 shows
	 * the text "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast18266.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntent equality
	 * ignores extras, so two plays with the same request code and action would share one intent
	 * with the first track index. The download-and-play caller therefore passes a fresh code from
	 * RequestCodes.next().
	 */
	static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {

		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * The PLAY intent for AudioService carries the track index and player type 2. It adds the
	 * playlist id when there is a playlist, the manager's intent prefix, the title when it is
	 * non-empty, and a nested PendingIntent for the manager's load of the saved playlist file,
	 * which gets its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {

		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast18266_PlaylistManager.getIntentPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		}

		Intent loadIntent = Podcast18266_PlaylistManager.createLoadIntent(context, "Podcast18266_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds the "listening to" text: the title, then artist, album and formatted year in
	 * parentheses when present, then the uri. For title "Intro" and album "Live" with no artist or
	 * year, the argument is "Intro (Live) " followed by the uri. With no title, only the uri is
	 * used, if there is one; with neither, the result is empty.
	 */
	private String describeTrack(AudioItem item) {

		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date d = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0) {
					text = title + " ";
				}

				text += item.uri;

			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the choice and track first, because the permission dialog and system request return
	 * through separate callbacks that read them back. The storage permission request uses the
	 * sound choice (1 to 3) as its request code, which onRequestPermissionsResult switches on.
	 * With permission already granted, choice 3 maps to sound type 4, since soundTypeName accepts
	 * only 1, 2 and 4.
	 */
	private void requestFileAndSetSound(int soundChoice, int trackIndex) {

		pendingPermissionGroup = soundChoice;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission.WRITE_EXTERNAL_STORAGE)) {

				// The rationale dialog's OK button requests with pendingPermissionGroup as the
				// code. Cancel, any other button or backing out clears both pending fields.
				showDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast18266.this,
												new String[]{permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionGroup);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionGroup = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionTrack = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{permission.WRITE_EXTERNAL_STORAGE},
						soundChoice);
			}
			// Leaves the pending fields set until the permission result or dialog answer arrives.
			return;
		}

		switch (soundChoice) {
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;

			case 2:
				setTrackAsSound(trackIndex, 2);
				break;

			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
		}

		// Cleared only after a direct attempt; the permission-request paths above return before
		// this.
		pendingPermissionGroup = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Sends the manager a LOAD request for the saved playlist file with the given age limit.
	 * onCreate passes 0 when track info was pending or shown, and 24·60·60·1000 = 86,400,000 ms
	 * otherwise. PlaylistManagerReceiver handles the reply: LOADED shows the playlist, NOT_LOADED
	 * falls back to reloadPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {

		String filename = "Podcast18266_playlist.json";

		Intent i = new Intent("com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.action.LOAD", null, this,
				Podcast18266_PlaylistManager.class);

		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(i);
	}

	/**
	 * Clears the task and pending item at once, then on the handler's thread closes the progress
	 * dialog and fills the fields for dialog 2. For info whose song title is "Song", the title
	 * becomes the item title, two line separators, then "Song". Artist, album and year are always
	 * empty on this path, so onPrepareDialog hides their rows.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {

		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String title = null;
					String artist = null;
					String album = null;
					String year = null;
					String shoutcast = null;
					String description = null;

					// Compared by reference with ShoutcastInfo.empty(), the value the error paths
					// pass in. That value gives the plain item title and an empty shoutcast block.
					if (info != null && info != ShoutcastInfo.empty()) {
						String cr = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + cr + cr + info.getSongTitle();
						} else {
							title = item.title;
						}
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline) + cr
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + cr
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ cr
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + cr
								+ getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						title = item.title;
						shoutcast = "";
					}

					artist = "";
					album = "";
					year = "";
					description = item.description;

					infoTitle = title;
					infoAlbum = album;
					infoArtist = artist;
					infoYear = year;
					infoShoutcast = shoutcast;
					infoDescription = description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers dismissal without a button.
	 */
	private void showDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only while the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean isCachedFile(String fileName) {
		return cacheService != null
				&& fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri gives false, so a live stream without a uri goes straight to the empty-info
	 * dialog instead of a fetch.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Keeps the text for onSaveInstanceState. The view is looked up again when the cached
	 * reference is null, because onStop and playTrackAt clear titleView.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks the view up only when the reference is null and tolerates a layout that has no such
	 * view.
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
	 * Used when writing system settings is not yet allowed. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult rechecks the grant there
	 * and continues with requestFileAndSetSound for the stored choice and track.
	 */
	private void requestWriteSettingsAndSetSound(int soundChoice, int trackIndex) {

		pendingPermissionGroup = soundChoice;
		pendingPermissionTrack = trackIndex;

		showDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.mivorio.dev430593.app473830"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * When the service holds no playlist, the loaded one is handed over unchanged. Otherwise its
	 * playback state is copied onto the loaded one. If the service's playlist does not equal the
	 * activity's playlist, the current index is remapped, but only when isSamePlaylist matches the
	 * loaded one; a different playlist returns early and keeps the service's own. Example: service
	 * index 3 no longer matches the playing item, which now sits at 5 in the loaded list, so
	 * indexOf gives 5. A uri search follows if that fails, and an invalid index is not applied.
	 */
	private void setCurrentPlaylistFromLoad(Playlist loaded) {

		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.isLoggingEnabled();
				if (!current.equals(playlist)) {
					if (!current.isSamePlaylist(loaded)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The state is copied even when the index search was skipped, so the new list
				// shows the same play, pause or stop status.
				loaded.state = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE.
	 * PlaylistManagerReceiver reads that key back with valueOf when a playlist arrives. A single
	 * Toast is kept and its text replaced, so quick taps update one toast and do not queue
	 * several.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		Playlist pl = this.playlist;
		if (pl != null) {
			pl.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev430593.app473830.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread before returning.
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
	 * Below API 23 (M) there is no runtime grant for system settings, so the answer is true. From
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only and absent storage both give false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, its action view expands now and the pending flag is cleared.
	 * Otherwise refreshing is set, and onCreateOptionsMenu calls back here once the item is found.
	 */
	private void showRefreshAction() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * Also clears the pending flag, so a menu built later does not start the progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	/**
	 * The playlist is not put in the intent. It is handed over through the static
	 * setCurrentPlaylist before the SAVE request for the playlist file is sent.
	 */
	private void savePlaylistState() {

		String filename = "Podcast18266_playlist.json";

		Intent intent = new Intent(
				"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.action.SAVE",
				null, this, Podcast18266_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", filename);
		Podcast18266_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each call starts a new task and cancels the one kept in cacheTask before.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			// cancel(true) lets doInBackground stop at its next isCancelled check and makes
			// onPostExecute skip the redraw.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Sets the playlist's current index and takes the row's item from the adapter. Nothing happens
	 * when there is no item or no service. Otherwise the service gets this playlist, a play intent
	 * starts it, and a bind is requested if none is live.
	 */
	private void playTrackAt(int trackIndex) {

		Playlist pl = this.playlist;
		if (pl != null) {
			pl.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Podcast18266.this, audioService.getClass());

				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

				if (cacheService != null) {
					// A progress of 0 or more is a saved resume point passed as SEEK_TO. A
					// negative value means no saved point, so no seek is sent.
					int progress = cacheService.getProgress(item.uri);
					if (progress >= 0) {
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
					}
				}

				startService(intent);
				// Dropped so setStatusText looks the view up again.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid index with an item, not a
	 * live stream, and for ringtones (type 1) a phone radio present. Each failure shows its own
	 * long toast. On success SetRingtoneService receives the item, playlist folder and type, and
	 * reports back through broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {

		if (isStorageMounted()) {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem item = pl.isValidIndex(trackIndex)
						? pl.getItem(trackIndex) : null;

				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Only ringtones need telephony; notification and alarm sounds are still set
					// on devices without a phone radio.
					if (!isPhoneAvailable() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes the sound type (1, 2 or 4), not the menu choice (1 to 3); any other value throws
	 * IllegalArgumentException. That is why choice 3 is translated to 4 before setTrackAsSound.
	 */
	private String soundTypeName(int soundType) {
		int resourceId;
		switch (soundType) {
			case 1:
				resourceId = R.string.ringtone;
				break;

			case 2:
				resourceId = R.string.notification_sound;
				break;

			case 4:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	/**
	 * Lower-cases the fixed word and appends the suffix, giving "podcast_event".
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty expander playlist (manual source, current shuffle, repeat off, the
	 * Episode detail class) through the static setter. It then sends EXPAND with the resource ids
	 * of the files, titles, descriptions and types arrays, the playlist file name and
	 * SAVE_AFTER_EXPANDING. The refresh progress shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void reloadPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Podcast18266_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast18266/podcast_playlist_10";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18266_Episode";
		Podcast18266_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast18266_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast18266_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast18266_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast18266_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18266_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as context and listeners; later calls
	 * only swap in the playlist and, when bound, the cache. After restoring the scroll position it
	 * consumes any auto-play, but only with both a playlist and a service. Without them the
	 * request stays for onServiceConnected. The early return leaves pendingAutoPlay untouched when
	 * nothing is pending.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					cacheService, R.layout.podcast_list_row_podcast18266));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist;
				// a track playing or paused here is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (pendingAutoPlay) {

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Takes the playlist's shuffle mode first, then the service's, and SEQUENTIAL when neither
	 * exists. A null mode stored on the playlist is returned as is.
	 */
	private Playlist.ShuffleMode currentPlayOrder() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Reads listIndex (default 0) from this activity's own preferences file, the one
	 * saveListPosition writes.
	 */
	private void restoreListPosition() {

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1 (no row fully visible) becomes 0. For example, if row
	 * 2 is half scrolled off and row 3 is the first whole one, 3 is saved. With a playlist, its
	 * state name and current index are stored too.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayerOnPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneAvailable() {

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Empty, without a call to super, so the superclass's handling of this hint does not run for
	 * this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18266_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the list first, so the refreshAdapter call below has a RecyclerView. Saved state
	 * then restores the dialog, status and refresh fields. Unless the manager is already loading
	 * or expanding, an expandable playlist is requested from the manager, and a plain one is built
	 * at once. While the manager is busy, its broadcast delivers the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast18266_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}

		boolean needInfoLoad = false;
		// A restored pendingItem means a track-info fetch was underway, which later forces a max
		// age of 0 for the playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needInfoLoad = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh creation, so a rotation does not start the same track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// A load or expansion already running will deliver the playlist by broadcast, so none is
		// started here.
		if (!Podcast18266_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast18266_track_types,
					R.array.Podcast18266_track_files);

			if (playlistExpandable) {
				refreshAvailable = true;

				// 24·60·60·1000 = 86,400,000 ms, one day. It drops to 0 when track info was being
				// fetched or shown.
				long maxAge = needInfoLoad || showingTrackInfo ? 0L : 24L * 60L * 60L * 1000L;
				startPlaylistLoad(maxAge);

			} else {
				// Not expandable: the playlist is built from the four resource arrays and shown at
				// once, with no manager round trip.
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.name = "Podcast18266/podcast_playlist_10";
				Playlist.PlaylistExpander withTracks = b.addTracks(this,
						R.array.Podcast18266_track_files,
						R.array.Podcast18266_track_titles,
						R.array.Podcast18266_track_descriptions,
						R.array.Podcast18266_track_types);
				withTracks.source = Playlist.PlaylistSource.MANUAL;
				withTracks.shuffleMode = currentPlayOrder();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18266_Episode";
				playlist = withTracks.build();
				refreshAdapter();
			}

		} else {
			// On recreation the restored flags are kept; on a fresh start they are computed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast18266_track_types,
						R.array.Podcast18266_track_files);
				refreshAvailable = playlistExpandable;
			}

			if (Podcast18266_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: onCreateDialog runs the first time an id is shown, and onPrepareDialog runs
	 * on every show until removeDialog drops the instance. Id 2 is the track-info dialog and id 3
	 * the indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dlg = null;
		switch (id) {

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
				// subviews.
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(infoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared so a later save does not mark the dialog as open.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dlg = builder.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dlg = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Acts only when a task is running: cancels it, drops the item and removes the
				// dialog, so the next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	/**
	 * For id 2, each section (artist, album, year, shoutcast, description) shows its heading,
	 * divider line and text when the text is non-empty and hides all three with GONE otherwise. An
	 * empty title falls back to track_has_no_title. For id 3, showing the progress dialog is what
	 * starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {

		super.onPrepareDialog(id, dlg);
		switch (id) {

			case 2:
				if (showingTrackInfo && infoView != null) {
					TextView textView = (TextView) infoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
								: getString(R.string.track_has_no_title));
					}
					View innerView = infoView.findViewById(R.id.artist_heading);
					View v = infoView.findViewById(R.id.artist_line);
					textView = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (innerView != null) innerView.setVisibility(View.VISIBLE);
						if (v != null) v.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (innerView != null) innerView.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					innerView = infoView.findViewById(R.id.album_heading);
					v = infoView.findViewById(R.id.album_line);
					textView = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (innerView != null) innerView.setVisibility(View.VISIBLE);
						if (v != null) v.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (innerView != null) innerView.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					innerView = infoView.findViewById(R.id.year_heading);
					v = infoView.findViewById(R.id.year_line);
					textView = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (innerView != null) innerView.setVisibility(View.VISIBLE);
						if (v != null) v.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (innerView != null) innerView.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					innerView = infoView.findViewById(R.id.shoutcast_heading);
					v = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (innerView != null) innerView.setVisibility(View.VISIBLE);
						if (v != null) v.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (innerView != null) innerView.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					innerView = infoView.findViewById(R.id.description_heading);
					v = infoView.findViewById(R.id.description_line);
					textView = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (innerView != null) {
							innerView.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) infoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new description text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}

					} else {
						if (innerView != null) innerView.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Live streams use StreamInfoTask unless the uri last failed, in which case the
				// empty info shows at once. Other items use AssetInfoTask for bundled assets and
				// RemoteInfoTask otherwise. Every result is posted through the handler to close
				// dialog 3.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
								@Override
								public void onTrackInfo(ShoutcastInfo info) {
									showTrackInfoDialog(item, info);
								}

								@Override
								public void onError(String uri, int code) {
									// Codes -3 and -1 record the uri as bad; other errors leave it
									// eligible for a later fetch.
									if (code == -3 || code == -1) {
										lastBadHtml = item.uri;
									}
									showTrackInfoDialog(item, ShoutcastInfo.empty());
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								// Null info: the metadata could not be read.
								if (info == null) {
									onError(false);
								} else {
									onLoaded(info.getSongTitle(), info.artist, info.album, info.year);
								}
							}

							public void onLoaded(final String title, final String artist,
												 final String album, final String year) {
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											infoTitle = title != null && title.length() > 0 ? title : item.title;
											infoArtist = artist;
											infoAlbum = album;
											infoYear = year;
											infoShoutcast = "";
											infoDescription = item.description;
											infoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

							public void onError(boolean badHtml) {
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "audio" and uri "ep1.mp3" the asset path is
								// "audio/ep1.mp3"; a null or empty folder uses the uri alone.
								String path = folder != null && !"".equals(folder)
										? folder + "/" + filename : filename;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException io) {
								io.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// Without an item there is nothing to fetch; removal is posted so it runs
					// after this prepare call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * 50 is the request code of the write-settings screen. The result code is not consulted; the
	 * grant is rechecked with canWriteSettings. The retry goes through requestFileAndSetSound,
	 * which may then ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingPermissionGroup != -1
						&& pendingPermissionTrack != -1) {
					// try again
					requestFileAndSetSound(pendingPermissionGroup,
							pendingPermissionTrack);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound choices from requestFileAndSetSound, with choice 3 mapped
	 * to alarm type 4. A denial or empty result does nothing, and the pending fields are cleared
	 * on every path, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * goto_current_track is visible only when the service plays this same playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			AudioService audioService = this.audioService;
			Playlist pl = playlist;

			if (pl != null && audioService != null) {
				if (pl.isSamePlaylist(audioService.getPlaylist()) && pl.getCurrentIndex() != -1) {
					visible = true;
				}
			}
			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is shown as an action when room allows, or removed. The refresh item is kept
	 * and remembered only when refreshAvailable, and a pending refresh expands its action view now
	 * that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {

			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshAction();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * The context menu keeps its request in the menu item. The item id is the track index and the
	 * group id is the action, as onCreateItemContextMenu adds them. Groups 1 to 3 set a ringtone,
	 * notification or alarm sound, 4 shares, 6 shows track info, 11 downloads and plays, 12
	 * downloads, 13 cancels a download, 14 streams, 15 plays, 16 pauses, 17 stops, 18 rewinds and
	 * 19 deletes the cached file. An item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		boolean handled = true;
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			AudioService audioService = this.audioService;
			Playlist pl = playlist;

			switch (menuItem.getGroupId()) {
				case 1:
					// Writing system settings is checked first. Without it, the settings screen is
					// opened, and the storage step follows in onActivityResult.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestFileAndSetSound(1, trackIndex);
						} else {
							requestWriteSettingsAndSetSound(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestFileAndSetSound(2, trackIndex);
						} else {
							requestWriteSettingsAndSetSound(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestFileAndSetSound(3, trackIndex);
						} else {
							requestWriteSettingsAndSetSound(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareAllowed) {

						Intent intent = null;
						if (pl != null) {
							AudioItem item = pl.getItem(trackIndex);
							if (item != null) {
								// An empty description falls back to listening_to with the
								// activity's name.
								String subject = describeTrack(item);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);

							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 11:
					if (pl != null) {
						AudioItem item = pl.getItem(trackIndex);
						// Only remote, non-live items can be downloaded. The PendingIntent lets
						// playback start when the download ends: passed straight to the bound
						// service, or as AUTOPLAY extras on a DOWNLOAD intent that starts the
						// service.
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {

							int code = RequestCodes.next();
							PendingIntent intent = pendingPlayIntent(this, pl, trackIndex, item.title,
									code);
							if (intent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(item.uri, false, true, intent);

								} else {
									Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", intent);
									startService(serviceIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
								FirebaseTracker.logEvent("Podcast", "Play", "Podcast18266");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (pl != null) {
						AudioItem item = pl.getItem(trackIndex);
						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								// Plain download without auto-play; the unbound path sends
								// AUTOPLAY false.
								cacheService.download(item.uri, false);

							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound service; there is no intent fallback for it.
					if (pl != null && cacheService != null) {
						AudioItem item = pl.getItem(trackIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 14:
				// Stream and play both go through playTrackAt in the same way, then log a Play
				// event.
				case 15:
					playTrackAt(trackIndex);
					eventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast18266");
					break;

				case 16:
					if (audioService != null && pl != null) {
						// Pause, and stop below, act only when the service plays this playlist and
						// this row is its current track.
						boolean samePlaylist = pl.isSamePlaylist(audioService.getPlaylist())
								&& pl.isCurrent(trackIndex);

						if (samePlaylist) {

							audioService.playerType = 2;
							audioService.setActive(true);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && pl != null) {
						boolean samePlaylist = pl.isSamePlaylist(audioService.getPlaylist())
								&& pl.isCurrent(trackIndex);

						if (samePlaylist) {

							audioService.playerType = 2;
							audioService.setActive(true);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					if (audioService != null && pl != null) {

						boolean samePlaylist = pl.isSamePlaylist(audioService.getPlaylist())
								&& pl.isCurrent(trackIndex);

						// For the current track the service seeks to 0 and the saved progress
						// resets. For any other track only the saved progress resets, which needs
						// the cache service. The list is redrawn only if one of these happened.
						boolean refresh = false;
						if (samePlaylist) {

							audioService.playerType = 2;
							audioService.setActive(true);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(pl.getUri(trackIndex), 0);
							}
							refresh = true;

						} else if (cacheService != null) {
							cacheService.setProgress(pl.getUri(trackIndex), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Deletes through the bound service, or through a DELETE intent when unbound;
					// the DELETED broadcast then shows a toast.
					if (pl != null) {
						AudioItem item = pl.getItem(trackIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
								startService(serviceIntent);
							}
						}
					}
					break;

				case 6:
					if (pl != null) {
						AudioItem item = pl.getItem(trackIndex);
						if (item != null) {
							// Stored before showDialog(3), because onPrepareDialog for that dialog
							// reads pendingItem to start the fetch.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled = true;
		Intent intent = null;
		AudioService audioService = this.audioService;
		Playlist pl = playlist;
		switch (menuItem.getItemId()) {

			// With a current track, the text is listening_to with the service's now-playing text,
			// unless that equals no_track, followed by a space and the item uri. Example: "Ep 1"
			// and uri u give listening_to("Ep 1") + " u". Otherwise describeTrack of the
			// playlist's current item is used, and an empty result falls back to the activity's
			// name.
			case R.id.share: {
				String subject = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {

						subject = getString(R.string.listening_to, track);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += item.uri;
					}

				} else if (pl != null && pl.getCurrentIndex() != -1) {
					AudioItem item = pl.getCurrentItem();
					subject = describeTrack(item);
				}

				if (subject.length() == 0) {
					subject = getString(R.string.listening_to,
							ActivityIdResolver.getName(this, activityId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// handled stays false for both shuffle items, so super.onOptionsItemSelected receives
			// them.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			// A null message means the repeat items change the mode without a toast; with no
			// playlist the item is passed to super.
			case R.id.repeat_mode_all:
				if (pl != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (pl != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (pl != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			// The Episode screen opens with CLEAR_TOP and the current index, and the playlist goes
			// over through the static setter. Otherwise a toast reports that there is no current
			// track.
			case R.id.goto_current_track: {
				boolean opened = false;
				if (pl != null && audioService != null) {
					boolean samePlaylist = pl.isSamePlaylist(audioService.getPlaylist());
					int index = pl.getCurrentIndex();
					if (samePlaylist && index != -1) {
						intent = new Intent(this, Podcast18266_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast18266_PlaylistManager.setCurrentPlaylist(pl);
						startActivity(intent);
						opened = true;
					}
				}
				if (!opened) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.refresh:
				// The position is saved first, so the restore in refreshAdapter after the
				// expansion returns to the same row.
				saveListPosition();
				reloadPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast18266");
				break;

			default:
				handled = false;
				break;
		}
		// The superclass is consulted only for items not handled here.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {

		// The list position is saved on every pause, since onCreate's restore reads it back later.
		super.onPause();
		saveListPosition();
		configRetained = false;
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
	 * Only for expandable playlists: an EXPANDED status is expanded again, a SAVED status is
	 * loaded with a one-day age, and any other status leads to no request.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast18266_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the getString and getBoolean keys in onCreate. The description scroll is
	 * read from the live view only while dialog 2 is showing; otherwise no offset is stored and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is only bound, with BIND_AUTO_CREATE. The cache service is started and
	 * then bound with BIND_IMPORTANT, so it keeps running as a started service after unbinding.
	 * When the cache is already bound, the two cache files are selected again. Each receiver is
	 * registered only while its field is null, and onStop nulls them, so every start registers
	 * each one once.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {

			bindRequested = true;

			Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {

			cacheStarted = true;

			Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);

			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(cacheIntent, cacheConnection, flags);

		} else {
			if (cacheBound && cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.preload("Podcast18266_cache.dat");
			}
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

			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction(
					"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Tears down in order: save an expandable playlist unless the manager is already saving or
	 * expanding, cancel the sync task, unbind audio, detach the cache from the adapter, request a
	 * cache save, unbind the cache and unregister the receivers.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Podcast18266_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			// Also runs when the bind was requested but not yet connected, since bindService
			// already registered the connection.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
		}
		// Called before cacheService is cleared below.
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
		// Dropped so the next lookups find the views again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a running info fetch so its callbacks do not post dialogs for a finished activity.
	 */
	@Override
	public void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * A newColor of -1 is ignored and the previous color kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int oldColor) {

		if (newColor != -1) {
			toolbarColor = newColor;
		}
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go to the service when it plays this playlist; otherwise only
	 * the local playlist's index moves and the list redraws. The shuffle and repeat indicators
	 * cycle modes.
	 */
	@Override
	public void onClick(View button) {

		if (button != null) {
			Intent intent;
			int id = button.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(audioService.getPlayAction(), null,
							Podcast18266.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast18266");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {

					intent = new Intent(audioService.getPauseAction(),
							null, Podcast18266.this, audioService.getClass());
					startService(intent);

				}
			} else if (id == R.id.stop) {
				if (audioService != null) {

					intent = new Intent(audioService.getStopAction(),
							null, Podcast18266.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				if (isPlayerOnPlaylist()) {

					intent = new Intent(audioService.getPreviousAction(),
							null, Podcast18266.this, audioService.getClass());
					startService(intent);

				} else {
					Playlist pl = playlist;
					if (pl != null) {
						pl.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {

				if (isPlayerOnPlaylist()) {

					intent = new Intent(audioService.getNextAction(),
							null, Podcast18266.this, audioService.getClass());
					startService(intent);

				} else {
					Playlist pl = playlist;
					if (pl != null) {
						pl.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {

				Playlist.ShuffleMode mode = currentPlayOrder();
				String message;

				// Only SEQUENTIAL turns into SHUFFLE; any other value becomes SEQUENTIAL. The new
				// mode is set on the playlist only, not on the service.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);

				} else {

					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

			} else if (id == R.id.indicator_repeat) {
				// A null playlist or mode counts as OFF, and the cycle runs OFF to ONE_TRACK to
				// ALL_TRACKS to OFF. From OFF, for example, the next tap sets ONE_TRACK and shows
				// repeating_current_song.
				String message = "";
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(mode, message);
						break;

					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, message);
						break;

					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(mode, message);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored. The Episode screen opens through AdLoader with the playlist
	 * handed over by the static setter.
	 */
	@Override
	public void onItemClick(int position) {

		if (position < 0) {
			return;
		}
		Intent intent = new Intent(Podcast18266.this, Podcast18266_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast18266_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, intent));
	}

	/**
	 * Each entry uses the action as group id and the track index as item id, matching
	 * onContextItemSelected. Track info is added whenever the item exists. The playback and cache
	 * entries need a bound cache. Remote, uncached items get download, cancel and stream entries
	 * by cache state; other items get play, delete and state-based entries. Share comes last.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {

		AudioService audioService = this.audioService;
		Playlist pl = playlist;
		AudioCacheService cache = cacheService;

		if (pl != null && pl.isValidIndex(trackIndex)) {

			boolean onPlaylist = false;
			AudioItem item = pl.getItem(trackIndex);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cache != null) {

				if (item != null && item.isRemote() && !item.isLocalFile() && !cache.isCached(item.uri)) {

					if (downloadEnabled) {
						String uri = item.uri;
						CacheItem.CacheState state = cache != null ? cache.getState(uri) : null;
						// Downloading is offered except while the item is queued, downloading,
						// downloaded or playing; download-and-play is also left out while
						// streaming.
						boolean isDownloadable = cache != null
								&& state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;

						if (isDownloadable) {

							if (cache.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(11, trackIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}

							contextMenu.add(12, trackIndex, 0,
									R.string.audio_context_menu_download);
						}
					}

					{
						String uri = item.uri;
						boolean isCancellable = cache != null
								&& cache.getState(uri) == CacheItem.CacheState.DOWNLOADING;

						if (isCancellable) {
							contextMenu.add(13, trackIndex, 0,
									R.string.audio_context_menu_cancel_download);
						}
					}

					{
						String uri = item.uri;
						CacheItem.CacheState state = cache != null ? cache.getState(uri) : null;
						// Streaming is offered except while the item is streaming, downloading,
						// downloaded or playing.
						boolean isStreamable = cache != null
								&& state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;

						if (isStreamable) {
							contextMenu.add(14, trackIndex, 0,
									R.string.audio_context_menu_stream);
						}
					}

					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (pl.isCurrent(trackIndex)) {
							onPlaylist = true;
						}
					}

					// onPlaylist is true only with a non-null service, so the service calls
					// guarded by it cannot see null.
					if (onPlaylist && audioService.isPlaying()) {
						contextMenu.add(16, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}

					if (onPlaylist
							&& (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, trackIndex, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}

					} else if (cache.getProgress(item.uri) > 0) {
						contextMenu.add(18, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}

				} else {
					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (pl.isCurrent(trackIndex)) {
							onPlaylist = true;
						}
					}

					// Uses the state recorded on the playlist rather than asking the service. Play
					// is offered unless this row is current and Playing; pause when Playing or
					// Preparing; stop unless Stopped.
					AudioService.PlaybackState state = pl.state;

					if (!onPlaylist || state != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, trackIndex, 0,
								R.string.audio_context_menu_play);
					}

					if (onPlaylist) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {

							contextMenu.add(16, trackIndex, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {

							contextMenu.add(17, trackIndex, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {

							contextMenu.add(18, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}

					} else if (cache.getProgress(item.uri) > 0) {

						contextMenu.add(18, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}

					boolean hasFile = item != null
							&& cache.isCached(item.uri);

					if (hasFile) {

						contextMenu.add(19, trackIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareAllowed) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
	 * Brings the cache service's entries in line with the files on disk and with what the audio
	 * service is playing. doInBackground returns whether any entry changed, and onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Captured when the task is constructed on the UI thread, so the task keeps its service
		 * even after onStop clears the activity's field. onStop cancels the task in the same step.
		 */
		private final AudioCacheService cacheService = Podcast18266.this.cacheService;

		public CacheSyncTask() {
		}

		/**
		 * Like the activity's isCachedFile, but it uses the service captured by this task.
		 */
		private boolean isCachedFile(String fileName) {
			return cacheService != null
					&& fileName != null && fileName.length() > 0
					&& new File(cacheService.getFilePath(fileName)).exists();
		}

		/**
		 * For each item with a cache entry: an available entry whose file is gone, or whose
		 * storage is unavailable, becomes unavailable. A DOWNLOADED but unavailable entry becomes
		 * available if its file exists, and NONE if not. A QUEUED remote, non-live item starts
		 * downloading when downloads are allowed, and a PLAYING or STREAMING entry that is not the
		 * current track becomes STOPPED. Without a service, only the file checks run.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			boolean cacheRefreshed = false;

			// Read once, so a newly loaded playlist or onDestroy nulling the audio service does
			// not change them under the loop.
			Playlist playlist = Podcast18266.this.playlist;
			AudioService audioService = Podcast18266.this.audioService;

			if (playlist != null && cacheService != null) {

				boolean externalAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAvailable = StorageUtils.isDownloadAllowed();
				String uri;

				if (audioService != null) {

					boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used as current;
					// currentTrack then matters only together with onPlaylist.
					AudioItem currentItem = onPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = playlist.size(), max = count; i < max; i++) {

						// Checked before each item, so a cancel stops the scan between items.
						if (!isCancelled()) {

							AudioItem item = playlist.getItem(i);
							if (item != null) {

								uri = item.uri;
								boolean currentTrack = item.isSameAs(currentItem);

								if (cacheService.hasEntry(uri)) {

									CacheItem cacheItem = cacheService.getCacheItem(uri);

									if (cacheItem.available) {
										// check file exists
										boolean currentFileValid = externalAvailable &&
												isCachedFile(cacheItem.fileName);

										if (!currentFileValid) {
											cacheService.setAvailable(uri, false);
											cacheRefreshed = true;
										}

									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check file exists
										boolean currentFileValid = externalAvailable &&
												isCachedFile(cacheItem.fileName);

										if (currentFileValid) {
											cacheService.setAvailable(uri, true);

										} else {
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										cacheRefreshed = true;
									}

									CacheItem.CacheState state = cacheItem.state;

									if (downloadAvailable && state == CacheItem.CacheState.QUEUED) {
										if (item.isRemote() && !item.type.isLiveStream()) {
											cacheService.download(item.uri, false);
										}

									} else {
										if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
											if (!onPlaylist || !currentTrack) {
												cacheService.setState(uri, CacheItem.CacheState.STOPPED);
												cacheRefreshed = true;
											}
										}
									}
								}

								// Runs whether or not the item had a cache entry, so the current
								// track's state follows the service: STREAMING or PLAYING while
								// playing, PAUSED while paused.
								if (onPlaylist && currentTrack) {

									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setState(uri, CacheItem.CacheState.STREAMING);
											cacheRefreshed = true;

										} else {
											cacheService.setState(uri, CacheItem.CacheState.PLAYING);
											cacheRefreshed = true;
										}

									} else if (audioService.isPaused()) {
										cacheService.setState(uri, CacheItem.CacheState.PAUSED);
										cacheRefreshed = true;
									}
								}
							}
						} else {
							break;
						}
					}

				} else {

					for (int i = 0, count = playlist.size(), max = count; i < max; i++) {

						if (!isCancelled()) {

							AudioItem item = playlist.getItem(i);
							if (item != null) {
								uri = item.uri;
								if (cacheService.hasEntry(uri)) {

									CacheItem cacheItem = cacheService.getCacheItem(uri);

									if (cacheItem.available) {

										boolean currentFileValid = externalAvailable &&
												isCachedFile(cacheItem.fileName);

										if (!currentFileValid) {
											cacheService.setAvailable(uri, false);
											cacheRefreshed = true;
										}

									} else {
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											boolean currentFileValid = externalAvailable &&
													isCachedFile(cacheItem.fileName);

											if (currentFileValid) {
												cacheService.setAvailable(uri, true);

											} else {
												cacheService.setState(uri, CacheItem.CacheState.NONE);
											}
											cacheRefreshed = true;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				}

			} else if (Podcast18266.this.playlist != null) {
				AudioCacheService cache = Podcast18266.this.cacheService;
			}

			// Boxed as a Boolean here and unboxed in onPostExecute.
			return cacheRefreshed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws only when the scan changed something and the task was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {

			boolean cacheRefreshed = (Boolean) result;

			if (!isCancelled() && cacheRefreshed
					&& recyclerView != null) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
	 * with the stored repeat mode and the current shuffle mode, merge the service's state into it,
	 * redraw and rebuild the menu. LOADED also saves the result, while EXPANDED hides the refresh
	 * progress. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the same one as the old list, and in that case the new list is
				// handed over below.
				boolean currentTrackIdle = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// An absent key reads as "OFF"; valueOf throws IllegalArgumentException for a
				// stored name that matches no mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
				// Read before the field is replaced, so the shuffle mode carries over from the old
				// playlist.
				Playlist.ShuffleMode shuffle = currentPlayOrder();

				Playlist pl = Podcast18266_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {

					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					setCurrentPlaylistFromLoad(playlist);

					refreshAdapter();
					// The EXPAND request already asked for a save, so only the load path saves
					// here.
					savePlaylistState();

					if (currentTrackIdle) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				reloadPlaylist();

			} else if ("com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean currentTrackIdle = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffle = currentPlayOrder();

				Playlist pl = Podcast18266_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {

					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					setCurrentPlaylistFromLoad(playlist);

					refreshAdapter();

					if (currentTrackIdle) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();

			} else if ("com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.Podcast18266.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
					// effect: it ends the refresh progress started by reloadPlaylist.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {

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
	 * STATUS_CHANGE always redraws the list. DOWNLOADED and ALREADY_IN_CACHE redraw, and DELETED
	 * shows a toast, only when the uri belongs to this playlist. LOADED for either cache file
	 * restarts the sync and redraws. ERROR shows its non-empty message.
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

				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					Playlist pl = playlist;
					if (pl != null) {
						int trackIndex = pl.indexOfUri(uri);
						if (trackIndex != -1) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					Playlist pl = playlist;
					if (pl != null) {
						int trackIndex = pl.indexOfUri(uri);

						if (trackIndex != -1) {

							String message = getString(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast18266.this, message,
									Toast.LENGTH_LONG).show();
						}
					}
				}

			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {

				String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (cacheFilename != null
						&& (cacheFilename.equals("audio_cache.dat")
						|| cacheFilename.equals("Podcast18266_cache.dat"))) {
					// Same cancel-and-restart sequence as startCacheSync.
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {

					Toast.makeText(Podcast18266.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this same playlist. STATE_CHANGED
	 * redraws the list, POSITION_CHANGED moves the seek bar and time text when the seek bar
	 * exists, and ERROR shows its message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayerOnPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int reportedPlayerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					// Missing extras give position 0, which formatTime turns into the start time.
					int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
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
}
