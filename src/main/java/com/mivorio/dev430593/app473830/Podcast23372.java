/*
 * Shows one podcast's episodes in a RecyclerView and drives their playback, downloads, ringtone
 * setting, sharing and track info. The playlist is either built in-process from resource arrays or
 * loaded, expanded and saved by Podcast23372_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers four local receivers, and onStop saves the playlist when needed, unbinds both services
 * and unregisters the receivers. Once connected, the two ServiceConnections hand the playlist to
 * the audio service and the cache to the adapter. Each row's context menu puts the action in the
 * group id and the track index in the item id, and CacheSyncTask brings each item's cache state in
 * line with the files on disk and the playing track.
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

public class Podcast23372 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {

	/**
	 * One checker is shared by every instance of this activity; isParentReachable is the only
	 * place here that asks it anything.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private static boolean downloadEnabled;

	/**
	 * Last status or error text shown in the track title view; it is written to the saved state
	 * and shown again by onCreate after recreation.
	 */
	private String statusText;
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist can be expanded
	 * and is carried through the saved state, so the refresh item survives rotation even while the
	 * manager is still loading.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When set, track 0 is played as soon as both the service and a playlist are present.
	 * updateRecyclerView and onServiceConnected clear it once acted on.
	 */
	private boolean startPlaybackPending;

	private int toolbarSwatch;

	/**
	 * Decides which path onCreate takes to get a playlist (manager load or in-process build) and
	 * whether onRestart reloads and onStop saves through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list. It is replaced by each loaded or expanded playlist, and by
	 * the service's own instance when that one holds the same tracks.
	 */
	private Playlist playlist;

	/**
	 * Display rotation captured in onCreate; -1 until a display has been read.
	 */
	private int lastRotation = -1;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in the next
	 * onPause.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Ringtone request parked while the permission dialogs or the system settings screen are
	 * shown. -1 means nothing is pending, and every decline, cancel or result path resets both
	 * fields.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Resolved once per instance in onCreate; its name is used as the fallback text when sharing
	 * finds no track text.
	 */
	int activityId = -1;
	/**
	 * These three flags gate context menu groups 1, 2 and 3; while a flag is false, selecting that
	 * group does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * audioServiceBound is set only in onServiceConnected, and audioBindRequested covers a
	 * bindService call that has not connected yet. onStop unbinds when either is set, so a bind
	 * that is still pending is released as well.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;

	/**
	 * Same pairing for the cache service: cacheBinding marks a requested bind and cacheBound a
	 * connected one, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * shareEnabled adds Share to each row's context menu; shareVisible keeps the share item in the
	 * toolbar menu.
	 */
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	private CacheSnapshot cacheData;

	private int titleColor = -536870913;
	private int subtitleColor = -536870913;

	/** The seek bar for the currently playing track */
	private SeekBar seekBar;

	/** The view for displaying the track's current position */
	private TextView currentTimeView;

	/** The view for the track title */
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; the track info callbacks use it to post
	 * dialog work back to that thread.
	 */
	private final Handler handler = new Handler();

	/** The view shown in the track info dialog */
	private View trackInfoView;
	/**
	 * The track info fields below fill dialog 2. They are written to the saved state and read back
	 * in onCreate, so the dialog can be rebuilt with the same text after recreation.
	 */
	int trackScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is showing; it is cleared when the
	 * fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask currentTask;
	/**
	 * A uri compared by differsFromLastBad: when a live stream's uri equals it, no stream fetch is
	 * started and empty stream info is shown instead. It is volatile, so a write on one thread is
	 * seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible; both of its dismiss paths clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Polls the service position into the seek bar and time view once a second. It posts itself
	 * again only while the service is playing, so a pause or stop ends the loop. Without a seek
	 * bar it updates nothing.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the text then reads 0:00, while the
                    // seek bar still receives the raw -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        updateCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        updateCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
	 * whose request code and intent match is returned as it is, with its old extras, so callers
	 * pass a fresh code from RequestCodes.next().
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String recordTitle, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, recordTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY intent aimed at AudioService carrying the track index, player type, playlist
	 * id when known, the manager prefix and an optional title, plus a nested PendingIntent that
	 * starts the manager loading the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String recordTitle) {
		Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the same value this activity writes to audioService.playerType
		// everywhere else.
		playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast23372_PlaylistManager.getPrefix());
		// A null or empty title adds no TITLE extra at all rather than an empty one.
		if (recordTitle != null && !recordTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", recordTitle);
		}
		// The nested load intent names the same JSON file that loadPlaylist and savePlaylist use.
		Intent loadIntent = Podcast23372_PlaylistManager.createLoadIntent(context, "Podcast23372_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return playIntent;
	}

	/**
	 * Returns listening_to filled with the item's text, or an empty string when there is nothing
	 * to show. For title "Ep 1", artist "A" and album "B" with no date, the text is "Ep 1 (A, B) "
	 * followed by the uri.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String title = "";
		if (currentItem != null) {
			String trackTitle = currentItem.title;
			// Without a title only the uri is shown; with neither the result is an empty string.
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String date = currentItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parentheses are added only when at least one of artist, album or date is
				// present, and hold them in that order, comma-separated. A title with none of the
				// three stays bare: "Ep 1 " plus the uri.
				if (hasArtist || hasAlbum || hasDate) {
					StringBuilder builder = new StringBuilder();
					builder.append(trackTitle).append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}
						if (hasDate) {
							// Each date is parsed and then formatted as an abbreviated date for
							// the device's locale, so the shared text follows the user's settings.
							Date parsedDate = DateParser.parse(date);
							String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							builder.append(", ").append(formattedDate);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							builder.append(", ").append(formattedDate);
						}
					} else if (hasDate) {
						Date parsedDate = DateParser.parse(date);
						String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						builder.append(formattedDate);
					}
					builder.append(")");
					trackTitle = builder.toString();
				}
				if (trackTitle.length() > 0) {
					title += (trackTitle + " ");
				}
				title += String.valueOf(currentItem.uri);
			} else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					title = currentItem.uri;
				}
			}
		}
		// An empty title yields an empty string, which callers replace with a fallback built from
		// the activity name.
		String text = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return text;
	}

	/**
	 * Parks the request, then either asks for storage write permission (with an explanation dialog
	 * first when Android says one should be shown) or, if permission is already held, sets the
	 * ringtone at once and clears the parked request. ringtoneType here is the menu code 1, 2 or
	 * 3, not a RingtoneManager constant.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again
				// once the user accepts it.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The menu code doubles as the permission request code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(Podcast23372.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any other button, drops the parked request so a
								// later settings result cannot act on it.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, onClick, onCancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				// Menu codes map to RingtoneManager types: 1 to ringtone, 2 to notification and 3
				// to alarm. Any other code sets nothing, but the parked request is still cleared.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the largest age it may
	 * have. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long updateIntervalMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.action.LOAD", null, this, Podcast23372_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast23372_playlist.json");
		loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", updateIntervalMillis);
		startService(loadIntent);
	}

	/**
	 * On connect, adopts the service's playlist when it holds the same non-empty playlist, so the
	 * list and the service share one instance and its current index. When the service holds no
	 * playlist or an empty one, ours is handed to it; a different non-empty playlist is left in
	 * place.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Should always be a ServiceBinder for a local service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Set before any playlist work, so the code that follows and the menu refresh see the
			// service as bound.
			audioServiceBound = true;
			hasPlayerControls();

			// If the service returned a playlist, compare it and sync up
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Both the adapter and this activity switch to the service's instance, which
					// keeps the highlighted row in step with what is playing.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}
				isCacheEnabled();
				startCacheSync();
				// A track requested by the launch intent plays only when the service is stopped,
				// or is paused on another playlist; the request is consumed either way so it
				// cannot fire twice.
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||: the test reads isStopped() || (isPaused() && this
					// playlist is not the one paused).
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Unexpected disconnect
			audioServiceBound = false;
		}
	};

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
	 * where getRepeatModeDefault reads it back each time a playlist loads. commit writes
	 * synchronously. A non-empty toastText is shown through one reused Toast, so quick taps
	 * replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/** Hands the playlist to the audio service, keeping the current track of the service's playlist */
	private void setCurrentPlaylistFor(Playlist playlist) {
		// With no bound service or no playlist nothing happens. With a service that has no
		// playlist, the new one is handed over directly.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// Index carrying runs only when the service holds an instance other than
				// this.playlist; with the same instance the index is already shared.
				if (!servicePlaylist.equals(this.playlist)) {
					// The service is playing some other playlist, so it keeps that one and the new
					// playlist is not handed to it.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's own index is trusted only when the item at that index is the
					// service's current item. Otherwise the current item is searched for in the
					// new playlist, first as an item, then by uri.
					int tempIndex = servicePlaylist.getCurrentIndex();
					if (tempIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(tempIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service's index is -1 but it is playing item X, which
							// sits at position 4 of the newly loaded list; indexOf returns 4 and
							// the new playlist's current index becomes 4.
							tempIndex = playlist.indexOf(currentItem);
							if (tempIndex == -1) {
								tempIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							tempIndex = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new playlist's current index
					// untouched.
					if (playlist.isValidIndex(tempIndex)) {
						playlist.setCurrentIndex(tempIndex);
					}
				}
				// The playback state is copied so the context menu, which reads playlist.state,
				// matches the service.
				playlist.state = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Worked out before the playlist field is replaced, so it compares the service's
			// playlist with the one being replaced.
			boolean setAudioService;
			if ("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				setAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				// getShuffleMode reads the current playlist, so reading it before the swap carries
				// the old shuffle mode over; the repeat mode comes from the stored preference
				// instead.
				Playlist.ShuffleMode orderMode = getShuffleMode();
				// The manager passes the loaded playlist through a static field rather than in the
				// broadcast; a null there leaves the screen unchanged.
				Playlist loadedPlaylist = Podcast23372_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;
					setCurrentPlaylistFor(playlist);
					updateRecyclerView();
					// A freshly loaded playlist is written back at once through the manager.
					savePlaylist();
					if (setAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					autoPlayOnLoad();
					hasPlayerControls();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through the manager's expand action.
				refreshPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expanded case mirrors the loaded case but skips savePlaylist, since the
				// expand request already asked the manager to save afterwards, and it ends the
				// refresh animation.
				setAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode orderMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast23372_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;
					setCurrentPlaylistFor(playlist);
					updateRecyclerView();
					if (setAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				// Runs even when no playlist came back, so the spinner never stays on after an
				// expand broadcast.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no reaction; only ERROR is examined, and only
				// ERROR_EXPANDING stops the animation.
				String statusText = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException when the status text is not one of
					// the PlaylistStatus names.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							// Nothing to do if we can't expand
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Receive updates from the audio cache service on cache status */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			// A general status change redraws every row, while DOWNLOADED and ALREADY_IN_CACHE
			// redraw only when the uri belongs to this playlist.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				// A deleted file is reported to the user only when it belongs to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int playlistIndex = playlist.indexOfUri(uri);
						if (playlistIndex != -1) {
							Toast.makeText(Podcast23372.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null) {
					// Either of the two cache files this screen selects and preloads can finish
					// loading; both restart the sync, since new cache entries can change every
					// row's state.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast23372_cache.dat")) {
						// startCacheSync cancels any sync still running before starting a new one,
						// so only the newest pass updates the list.
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast23372.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * On connect, points the cache at its files, marks the audio service active when it plays this
	 * playlist, gives the cache to the adapter and starts a sync. On an unexpected disconnect, the
	 * snapshot and the adapter's cache are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Should always be a ServiceBinder for a local service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// audio_cache.dat is selected as the working file and this podcast's own cache file is
			// preloaded; onStart repeats both calls when the service is already bound.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast23372_cache.dat");
			isCacheEnabled();

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Unexpected disconnect
			cacheBound = false;
			cacheData = null;
			isCacheEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/** Toggles the visibility of the current time view */
	private BlinkTimer blinkerHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
    		// Each tick flips visibility: blinkVisible starts false, so the first tick hides the
    		// time, the next shows it, and so on.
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
	 * Moves the playlist to the index, then, if the adapter yields an item and the service is
	 * bound, hands the playlist over and starts a play intent. With no adapter, no item or no
	 * service, only the current index moves.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			String playAction = audioService.getPlayAction();
			Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A stored resume position of 0 or more is sent as SEEK_TO; a negative value
				// starts playback from the service's default.
				int savedPosition = audioCacheService.getProgress(item.uri);
				if (savedPosition >= 0) {
					playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", savedPosition);
				}
			}
			// The service is started before binding, so it keeps running after onStop unbinds.
			startService(playIntent);
			// Dropping the cached view makes the next showStatusText look it up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Track number from the launch extra AutoPlayTrack, read only on a fresh create so a rotation
	 * does not replay it. -1 means none; updateRecyclerView or onServiceConnected consumes it,
	 * whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/** Opens the episode screen for the selected track */
	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indices, such as a row without a position, are ignored.
		if (trackIndex < 0) {
			return;
		}
		Intent requestIntent = new Intent(this, Podcast23372_Episode.class);
		requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		requestIntent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen is given only a track index, so the playlist is published as the
		// manager's current playlist just before the launch.
		Podcast23372_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new LaunchRequest(this, requestIntent));
	}

	/**
	 * Checks, in order: storage mounted, playlist present, valid item, not a live stream, and
	 * telephony, which is needed for the ringtone type only. It then hands item, folder and type
	 * to SetRingtoneService. ringtoneType is a RingtoneManager constant, and each failure ends in
	 * a long toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean externalMounted = isExternalStorageMounted();
		if (externalMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// A device without telephony can't set a ringtone
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneString = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneString);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager's ringtone, notification and alarm types to display names; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Publishes an empty playlist with the name, source, modes and detail screen set, then asks
	 * the manager to fill it from the four resource arrays and save the result. The answer returns
	 * as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, both of which stop the animation
	 * started here.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23372_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same name is given in onCreate's in-process build.
		expander.name = "Podcast23372/podcast_playlist_15";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		// Repeat starts OFF here; PlaylistManagerReceiver applies the stored repeat mode when the
		// expanded playlist arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast23372_Episode";
		Podcast23372_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23372_track_files);
		expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23372_track_titles);
		expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23372_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23372_track_types);
		expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast23372_playlist.json");
		// With this flag the manager saves after expanding, so the receiver's expanded branch does
		// not save again.
		expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the playlist and cache, then
	 * restores the saved scroll row and honours a pending auto play. Without a RecyclerView it
	 * does nothing.
	 */
	private void updateRecyclerView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23372));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		// Scrolls to the row stored by saveListState, so a reload or rotation keeps the user's
		// place.
		restoreScrollPosition();
		// Auto play needs both a playlist and the service; without the service the request stays
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !playingThisPlaylist): auto play never
				// interrupts this playlist while it is paused.
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// The auto play request is consumed even when the service was busy, so it never
				// fires later.
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				// Pending playback of track 0 follows the same busy test as auto play.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			startPlaybackPending = false;
		}
	}

	/** Get the shuffle mode from the default, playlist or service */
	private Playlist.ShuffleMode getShuffleMode() {
		// Precedence: the playlist's mode, then the service's, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/** Get the repeat mode saved by setRepeatMode, or the default OFF */
	private Playlist.RepeatMode getRepeatModeDefault() {
		String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
		// The name was stored with name() by setRepeatMode; valueOf throws
		// IllegalArgumentException if the stored text is not a RepeatMode name.
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The group id selects the action and the item id carries the track index, as added in
	 * onCreateItemContextMenu; item id -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int recordId = item.getItemId();
		// Items whose id is -1 do not belong to a track and go straight to super.
		if (recordId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			// Groups 1 to 3 set ringtone, notification and alarm sounds. When the app may not
			// change system settings, the user is first sent to the system screen, and
			// onActivityResult resumes the request.
			case 1: {
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, recordId);
					} else {
						requestWriteSettings(1, recordId);
					}
				}
				break;
			}
			case 2: {
				if (canSetNotification) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, recordId);
					} else {
						requestWriteSettings(2, recordId);
					}
				}
				break;
			}
			case 3: {
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, recordId);
					} else {
						requestWriteSettings(3, recordId);
					}
				}
				break;
			}
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(recordId);
					if (trackItem != null) {
						// Remembering the item and showing progress dialog 3 is all that is done
						// here; onPrepareDialog starts the actual fetch.
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					String nowPlaying = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(recordId);
						if (currentItem != null) {
							nowPlaying = buildNowPlayingText(currentItem);
							// An empty text means the item has neither title nor uri, so the
							// activity's name is shared instead.
							if (nowPlaying.length() == 0) {
								String musicTitle = ActivityIdResolver.getName(this, activityId);
								nowPlaying = getString(R.string.listening_to, musicTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Stream and Play both start the track through playTrackAt; any saved cache position
			// makes it resume.
			case 14:
			case 15: {
				playTrackAt(recordId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Play", "Podcast23372");
				break;
			}
			// Pause and stop are sent only when this row is the current track of the playlist the
			// service is playing; otherwise no intent is built.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrent(recordId);
					if (playingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						String pauseAction = audioService.getPauseAction();
						intent = new Intent(pauseAction, null, this, audioService.getClass());
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrent(recordId);
					if (playingThisTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						String stopAction = audioService.getStopAction();
						intent = new Intent(stopAction, null, this, audioService.getClass());
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			}
			case 18: {
				// Rewind
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(recordId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						// The current track is rewound live and its saved position reset. Any
						// other track only has its saved position set to 0, so the next
						// playTrackAt sends SEEK_TO 0 and starts from the beginning.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(recordId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(recordId), 0);
						rewound = true;
					}
					// Rows are redrawn only when something was rewound, which clears the progress
					// they show.
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Download and play: only for remote items that are not live streams. The
			// PendingIntent replays this track after the download. When the cache service is not
			// bound, the request goes to it through a DOWNLOAD intent instead.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(recordId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from matching, and so
						// reusing, an earlier one with other extras.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, recordId, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							FirebaseTracker.logEvent("Podcast", "Play", "Podcast23372");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download takes the same route as download and play, but without the autoplay
			// intent.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(recordId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(recordId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Delete works bound or unbound, falling back to a DELETE intent to the cache service.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(recordId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups go to super; every group above returns true even when it did nothing.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the row menu with the action as group id and the track index as item id, matching
	 * onContextItemSelected. Remote, uncached items get download, stream and transport items gated
	 * by cache state; other items get play, pause and stop gated by playlist.state. Without a
	 * cache service only track info and share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Rows outside the playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			boolean playingThisPlaylist = false;
			boolean playingThisTrack = false;

			// This branch is for remote items that are neither local files nor already cached;
			// everything else falls to the branch below.
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
				if (downloadEnabled) {
					CacheItem.CacheState state = audioCacheService.getState(item.uri);
					// Download entries are offered only when the item is not queued, downloading,
					// downloaded or playing. Example: a QUEUED item gets neither Download entry
					// but can still get Stream.
					boolean canQueue = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					if (canQueue) {
						// Download and play is also withheld while the item is streaming; plain
						// Download is not.
						if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				// Only allow streaming when the item isn't already streaming, downloading or playing
				CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
				boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				// With no audio service, playingThisTrack stays false, so the audioService calls
				// below are never reached on null.
				if (audioService != null) {
					playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					playingThisTrack = playingThisPlaylist && playlist.isCurrent(trackIndex);
				}
				if (playingThisTrack && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				// Rewind needs a live position above 0 for the current track; for other tracks it
				// depends on a saved cache position above 0.
				if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null) {
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				if (audioService != null) {
					playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					playingThisTrack = playingThisPlaylist && playlist.isCurrent(trackIndex);
				}
				// Local or cached items use the playlist's copied state, which
				// setCurrentPlaylistFor keeps in step with the service.
				AudioService.PlaybackState currentState = playlist.state;
				// Play is shown unless this exact track is already playing, so a paused current
				// track offers both Play and Stop.
				if (!playingThisTrack || currentState != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (playingThisTrack) {
					if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (currentState != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null) {
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for items whose file is in the cache.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True only when the service is bound and its playlist matches this one; prev, next and the
	 * audio receiver all depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no permission is needed to change system settings, so the answer there is
	 * always true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id; leaving the dialog
	 * with back or an outside tap goes to onCancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission's request. An empty grantResults means the
	 * request was cancelled, so nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The parked request is cleared after every result, including codes handled by super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Parks the request and explains why the app needs to change system settings. OK opens the
	 * system screen for this package with request code 50, and onActivityResult checks the
	 * permission again on return.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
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
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onClick, onCancel);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 50, the settings screen, is handled here; when permission is now granted, the
		// parked request resumes through setRingtoneWithPermission, which may still ask for
		// storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers all four receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast23372_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the track info dialog, status text and menu flags from the saved state so a
		// rotation keeps them.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// Only a fresh launch reads AutoPlayTrack; after recreation it stays -1 so the track
			// does not start again.
			autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// Is the playlist initializing?
		if (!Podcast23372_PlaylistManager.isLoading(this)) {
			// When the manager is idle, an expandable playlist is loaded from its saved file;
			// otherwise the playlist is built right here from the four resource arrays and shown
			// at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23372_track_types, R.array.Podcast23372_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours, the oldest saved playlist the manager is asked to
				// accept.
				long updateIntervalMillis = 86400000;
				// While track info is being shown or restored, 0 is passed instead.
				if (showingTrackInfo || restoringTrackInfo) {
					updateIntervalMillis = 0;
				}
				loadPlaylist(updateIntervalMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast23372/podcast_playlist_15";
				expander = expander.addTracks(this, R.array.Podcast23372_track_files, R.array.Podcast23372_track_titles, R.array.Podcast23372_track_descriptions, R.array.Podcast23372_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast23372_Episode";
				playlist = expander.build();
				updateRecyclerView();
			}
		} else {
			// The manager is already busy: on a fresh start the flags are worked out again,
			// otherwise they come from the saved state. The result arrives at the receiver
			// registered in onStart.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23372_track_types, R.array.Podcast23372_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh animation, which is deferred until the
			// menu item exists.
			if (Podcast23372_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys on this screen adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ad Banner
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerLayout);
		// Orientation management
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// key is left out and onCreate falls back to 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The save intent carries only the file name; the playlist itself goes through the manager's
	 * setCurrentPlaylist, set just before the service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.action.SAVE", null, this, Podcast23372_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast23372_playlist.json");
		Podcast23372_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView so onPrepareDialog can fill it;
	 * dialog 3 is the indeterminate progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		DialogInterface.OnCancelListener onCancelListener;
		DialogInterface.OnClickListener onClickListener;
		switch (id) {
		case 2:
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Both ways of closing dialog 2 clear the flag, so the dialog is not restored
					// after rotation once dismissed.
					showingTrackInfo = false;
				}
			};
			onCancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			};
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
			break;
		case 3: {
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// creates it again and onPrepareDialog starts a fresh fetch.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			};
			progressDialog.setOnCancelListener(onCancelListener);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, fills each section and hides the heading, divider and text of every empty
	 * field. For dialog 3, starts the info fetch for pendingItem with a task that fits its kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled when the dialog is not meant to be visible or its view was
				// never inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored after layout by posting to the view; scrolling
						// earlier would use a view that has not been measured yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if (pendingItem != null) {
					AudioItem audioItem = pendingItem;
					// Live streams are queried with StreamInfoTask. A uri that equals lastBadHtml
					// gets empty stream info straight away.
					if (audioItem.type.isLiveStream()) {
						if (differsFromLastBad(audioItem.uri)) {
							pendingItem = audioItem;
							Podcast23372$15 listener = new Podcast23372$15(this, audioItem);
							StreamInfoTask downloader = new StreamInfoTask(listener);
							currentTask = downloader;
							downloader.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = audioItem;
						Podcast23372$16 listener = new Podcast23372$16(this, audioItem);
						boolean isAsset = audioItem.isAsset();
						if (!isAsset) {
							// Remote files are read by uri; assets are opened as a file descriptor
							// from the APK's assets.
							RemoteInfoTask loader = new RemoteInfoTask(listener);
							currentTask = loader;
							loader.execute(new String[]{audioItem.uri});
						} else {
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;
							try {
								String fileName = audioItem.uri;
								// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
								// a null or empty folder uses the uri as it stands.
								String audioFolder = playlist != null ? playlist.folder : null;
								String fullPath = fileName;
								if (audioFolder != null && !"".equals(audioFolder)) {
									fullPath = audioFolder + "/" + fileName;
								}
								// openFd throws IOException when the asset cannot be opened; the
								// catch drops the task state and posts Podcast23372$17 to the
								// handler.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Podcast23372$17(this, audioItem));
								}
							}
						}
					}
				} else {
					if (handler != null) {
						// With no pending item, as after a cancel, Podcast23372$18 is posted to
						// the handler.
						handler.post(new Podcast23372$18(this));
					}
				}
			break;
		}
	}

	/**
	 * Keeps the text for the saved state and finds the title view lazily, since onStop and
	 * playTrackAt drop it.
	 */
	private void showStatusText(final String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * The time view is looked up once and then kept.
	 */
	private void updateCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Positions are passed to TimeFormatter unchanged.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/** Fills the track info fields from the item and the stream metadata */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
		String newline;
		// Compared by identity with the shared empty instance; empty or null info produces only
		// the item's title and no stream block.
		if (result != null && result != ShoutcastInfo.empty()) {
			newline = System.getProperty("line.separator");
			// Example: item "Station" with song "Song A" gives "Station", a blank line, then "Song
			// A"; an empty song title leaves only "Station".
			trackTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
			// Status reads online for any non-zero status, followed by listener counts, peak, max
			// and bitrate, each on its own line.
			trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ newline + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ newline + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides their sections; the
		// description comes from the item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Can be called from any thread. Task state is cleared at once, while the dialog work is
	 * posted to the handler: the progress dialog is removed, the fields filled, the scroll reset
	 * and dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, result);
					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	private boolean differsFromLastBad(String uri) {
		// A null uri counts as not different, so it never starts a stream fetch.
		boolean result = uri != null && !uri.equals(lastBadHtml);
		return result;
	}

	/** Forgets the finished fetch (used by the track info listeners Podcast23372$16 and $17). */
	void resetTrackInfoState() {
		currentTask = null;
		pendingItem = null;
	}

	/** A new track's info is shown from its top. */
	void prepareTrackInfoView() {
		trackScrollY = 0;
	}

	/** Drops the old info dialog so the next showDialog(2) builds it again with the new fields. */
	void refreshTrackInfoView() {
		removeDialog(2);
	}

	/**
	 * Requires a non-empty file name, then checks for the file at the path the cache service gives
	 * for it.
	 */
	private boolean fileExistsInCache(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The previous sync is cancelled with interruption before a new one starts, and onPostExecute
	 * skips cancelled runs, so only the newest pass updates the list.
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

	// Fixed configuration switches
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	private static boolean autoPlayOnLoad() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem item = null;
		// The share item is pinned to the toolbar when visible and removed otherwise.
		if (shareVisible) {
			item = menu.findItem(R.id.share);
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
		// A refresh animation requested before this menu existed starts here, now that refreshItem
		// is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without the refresh action, refreshItem is nulled so later start requests are only
			// remembered as a flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				// Opens the episode screen for the service's current track, publishing the
				// playlist through the manager; the toast appears only when there is no such
				// track.
				if (playlist != null && audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playingThisPlaylist && currentIndex != -1) {
						intent = new Intent(this, Podcast23372_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast23372_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				handled = true;
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; they store the mode
				// without a toast.
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.refresh:
				handled = true;
				// Need to persist the info
				saveListState();
				// saveListState runs first so the row stored in preferences is the one
				// restoreScrollPosition returns to after expanding.
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast23372");
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					String stopAction = audioService.getStopAction();
					intent = new Intent(stopAction, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				handled = true;
				String title = "";
				// Prefers the service's now-playing text, unless it is the no_track placeholder,
				// followed by the current uri; without a service track it builds the text from the
				// playlist's current item.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				// With nothing found, the activity's name fills the listening_to text.
				if (title.length() == 0) {
					String musicTitle = ActivityIdResolver.getName(this, activityId);
					title = getString(R.string.listening_to, musicTitle);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			default:
				break;
		}
		// Unhandled ids, and the shuffle items, which set no state, go on to super.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Same test as goto_current_track's handler, so the item is hidden exactly when
				// choosing it would only show the toast.
				if (playingThisPlaylist && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int buttonSwatch) {
		// -1 means no colour was found, and the last swatch is kept.
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerContainer);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops any info fetch so it does not complete into a destroyed activity; the service
		// reference is dropped too.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index when a playlist exists, in this activity's preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, as with a very tall row or an empty list, -1 becomes
			// the top row.
			if (index == -1) {
				// Nothing is completely visible, so show from top
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						AudioService.PlaybackState playbackState = playlist.state;
						editor.putString("playerState", playbackState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With the menu item known the animation starts at once; otherwise the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// need to load the action item
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared so a menu created later does not restart a finished animation.
		startProgressWhenReady = false;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play resumes at the playlist's current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				String playAction = audioService.getPlayAction();
				Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
				int currentIndex = 0;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast", "Play", "Podcast23372");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String pauseAction = audioService.getPauseAction();
				Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String stopAction = audioService.getStopAction();
				Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				String previousAction = audioService.getPreviousAction();
				Intent prevIntent = new Intent(previousAction, null, this, audioService.getClass());
				startService(prevIntent);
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
				String nextAction = audioService.getNextAction();
				Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
				startService(nextIntent);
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
			Playlist.ShuffleMode shuffleMode;
			String message;
			// Toggles between sequential and shuffle; the new mode is stored on the playlist only,
			// which later loads carry over through getShuffleMode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or mode counts as OFF. Each tap cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode) {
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

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an expanded status triggers a new
		// expansion and a saved status a load with the 24 hour age limit; any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast23372_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long updateIntervalMillis = 86400000;
				loadPlaylist(updateIntervalMillis);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// A save is skipped while the manager is still saving.
		if (playlistExpandable && !Podcast23372_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancelling the sync here keeps it from running against services that are about to be
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release the audio services
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		// The adapter drops its cache reference before the cache service is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// The cache is asked to save before unbinding.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		// Each receiver is unregistered and nulled, so onStart's null checks register a fresh one
		// next time.
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and found again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/** Receive updates from the audio service on playback position, state and track change */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}
			// A state change redraws every row so playing and paused markers follow the service.
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions update the seek bar and time text only when a seek bar exists.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					updateCurrentTime(formatTime(currentPosition));
				} else {
					hasPlayerControls();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
			} else if (!"com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// Only ERROR shows its message, placing it in the track title view; TRACK_CHANGED
				// needs no handling here.
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers. Each step is guarded so repeated starts do not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding is requested only when neither connected nor already requested; onStop clears
		// both flags.
		if (!audioServiceBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				Intent bindIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheBinding) {
				cacheBinding = true;
				Intent bindIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// Starting the cache service before binding keeps it running after onStop unbinds,
				// so downloads can continue.
				startService(bindIntent);
				bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else {
			// Already bound: the cache files are selected and preloaded again, as
			// onServiceConnected does on first connect.
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast23372_cache.dat");
			}
		}
		// Every receiver listens only through LocalBroadcastManager, so it hears broadcasts from
		// inside this app alone.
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
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast23372.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23372_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	private static String getAnalyticsEvent() {
		// Returns "podcast_event".
		String event = "Podcast".toLowerCase() + "_event";
		return event;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so rotation and returning both restore it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker for the "material"
		// setting.
		boolean reachable = navigationHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		String[] names = getResources().getStringArray(R.array.activity_000_classes);
		return names;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Brings the cache states of the playlist's items in line with the cached files and the playing track */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Read once, so onStop nulling the cache service, onDestroy nulling the audio service
			// or a newly loaded playlist does not change them under the loop.
			final Playlist playlist = Podcast23372.this.playlist;
			final AudioCacheService audioCacheService = Podcast23372.this.audioCacheService;
			final AudioService audioService = Podcast23372.this.audioService;
			boolean changed = false;
			// Nothing is reconciled without both a playlist and a bound cache; changed then stays
			// false and no redraw follows.
			if (playlist != null && audioCacheService != null) {
				// Storage and download permission are read once per pass, not per item.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, items are compared with the empty
					// item, and the current-track block below stays off.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// Each item is checked between cancellation checks, so a cancelled pass stops
					// at the next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// An entry marked available whose file is missing, or whose
								// storage is gone, is marked unavailable.
								if (cacheItem.available) {
									if (!(storageAvailable && fileExistsInCache(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry not yet marked available becomes
									// available when its file exists, and is reset to NONE when it
									// does not.
									if (storageAvailable && fileExistsInCache(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote items that are not live streams resume downloading
								// when downloads are allowed; this does not mark the pass as
								// changed.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark left on a track the service is
									// not playing becomes STOPPED.
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left alone when the service
							// is neither.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState playingState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setState(uri, playingState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only file availability is reconciled; no playing
					// states are touched.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (storageAvailable && fileExistsInCache(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setAvailable(uri, false);
								} else {
									// Unavailable entries that are not DOWNLOADED need no change
									// and are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && fileExistsInCache(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// The Boolean returned here is the result that onPostExecute reads.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread; a cancelled or unchanged pass leaves the list alone.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
