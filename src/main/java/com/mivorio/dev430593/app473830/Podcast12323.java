/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, download caching, sharing,
 * ringtone setting and a per-track info dialog around it. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop unbinds both and
 * unregisters the receivers, so the service and cache fields are only usable between those two
 * calls. The playlist is either built directly from resource arrays or obtained from
 * Podcast12323_PlaylistManager, which loads, expands and saves it through started-service intents
 * and answers with broadcasts that PlaylistManagerReceiver handles. The audio service takes the
 * activity's playlist when its own is empty or is the same playlist, and CacheSyncTask runs in the
 * background to reconcile each item's cache state with the files on storage and with what is
 * playing.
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

public class Podcast12323 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener
{

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until audioConnection connects, and null again after onDestroy; onServiceDisconnected
	 * clears only audioBound.
	 */
	private AudioService audioService;
	/**
	 * The list the adapter shows. It is swapped for the service's copy when both are the same
	 * playlist, and for the manager's loaded playlist on the PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * broadcasts.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources can be expanded by the playlist manager; it then decides
	 * whether onStop saves the playlist file and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh item stays in the options menu; saved across recreation as
	 * "NeedRefreshAction".
	 */
	private boolean refreshAvailable;
	/**
	 * True when a refresh started before the refresh menu item existed, so onCreateOptionsMenu
	 * starts the progress view once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Null whenever refresh is not offered; updateRefreshAction and hideRefreshAction expand or
	 * collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Carries a ringtone request across a permission dialog or the write-settings screen: 1
	 * ringtone, 2 notification, 3 alarm, and -1 when nothing is pending. The value doubles as the
	 * permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track in the pending ringtone request, -1 when none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track to start once both the playlist and the audio service are ready; read from the launch
	 * intent only on a fresh start and reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is started once the playlist and the service are both available; each
	 * consumer clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Display rotation captured in onCreate, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Feature switches that gate context menu groups 1 to 4 and the toolbar share item; all start
	 * false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * audioBound and audioBindPending together stop a second bindService call; onStop unbinds when
	 * either is set and then clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Created on the main thread, so Runnables posted from task callbacks run there and can touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible; blinkVisible holds the
	 * visibility applied on the next run.
	 */
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * The bound cache service, set in cacheConnection and nulled in onStop after its state is
	 * saved.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;
	/**
	 * cacheServiceBound and cacheServiceBinding play the same role for the cache connection as the
	 * audio pair does for audioConnection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Most recent cache sync task; startCacheSync and onStop cancel it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Static, so its value is shared by every instance; it gates the download entries in the item
	 * context menu.
	 */
	private static boolean cacheMenuEnabled;

	/**
	 * Last toolbar colour reported by onToolbarSwatchReady; -1 reports are ignored.
	 */
	private int toolbarColor;

	int fallbackSourceId = -1; // Id of this audio source for generating share text when no playlist item is available.
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode so a quick series of repeat changes replaces the text of one toast
	 * rather than stacking new ones.
	 */
	private Toast toast = null;

	private int flagsA = -536870913;
	private int flagsB = -536870913;

	/**
	 * Uri of the last live stream that returned no stream info. isNewHtml compares against it, so
	 * asking for that stream's info again skips the network fetch and shows the dialog at once.
	 * Written from a task callback thread, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * The six trackInfo strings feed dialog 2 in onPrepareDialog and are saved in
	 * onSaveInstanceState, so an open info dialog survives recreation with its text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for progress dialog 3; saved as "GettingTrackInfo" so the
	 * fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task; cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	MetadataTask pendingTask;
	/**
	 * True while dialog 2 is open; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * text and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, restored by a posted scrollTo after the
	 * dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0 an existing PendingIntent for
	 * an equal intent and the same request code would be returned with its old extras, so callers
	 * pass a fresh code from RequestCodes.next() for each track.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String newTitle, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, newTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager prefix and a non-empty title. It also embeds a
	 * PendingIntent that asks the playlist manager to load the saved JSON file, so the service can
	 * bring the playlist back on its own.
	 */
	private static Intent buildPlayIntent(Context c, Playlist playlist, int trackIndex, String newTitle) {
		Intent i = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, c, AudioService.class);
		i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast12323_PlaylistManager.getPrefix());
		// A null or empty title leaves the TITLE extra out entirely.
		if (newTitle != null && ! newTitle.isEmpty()) {
			i.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", newTitle);
		}
		Intent playlistLoadIntent = Podcast12323_PlaylistManager.buildLoadIntent(c, "Podcast12323_playlist.json");
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(c, RequestCodes.next(), playlistLoadIntent, 0);
		i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
		return i;
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder exposes the service through serviceReference, and get() may return null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			hasPlayerControls();

			// The null check also covers the case where serviceReference yields no service.
			if (playlist != null && audioService != null) {
				// A service with no playlist, or an empty one, takes over the activity's list;
				// setActive receives useCache(), which is always true here.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(useCache());
				} else {
					// A different, non-empty playlist in the service is left untouched; the
					// activity keeps its own list until the user plays one of its tracks.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: keep the service's copy, which already holds position and playback state
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(useCache());
						useCache();
						// The adapter must switch to the adopted copy too, or it would keep
						// drawing the list that was just replaced.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The sync task reads audioService, so it is restarted now that the service is
				// known.
				useCache();
				startCacheSync();

				// A pending autoplay waits for this callback because playTrack needs a bound
				// service; each request is consumed once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now that a
			// service exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; onStop still unbinds when audioBindPending remains set.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheServiceBound = true;
	        
	        // Selects the shared cache file and preloads this podcast's file; a LOADED broadcast
	        // for either name later triggers a resync.
	        audioCacheService.selectFile("audio_cache.dat");
	        audioCacheService.preload("Podcast12323_cache.dat");
	        useCache();
	        
	        // Reactivates the service only when it already holds this activity's playlist.
	        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
	        	audioService.setActive(true);
	        }
	        
			// The adapter receives the live cache service so rows can show download state.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
	        // Runs a sync now that the cache service is available to check against.
	        startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
	        cacheServiceBound = false;
			// Drops the snapshot and detaches the adapter from the cache, so rows stop reading
			// cache state.
			cacheSnapshot = null;
			useCache();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};
	
	/**
	 * Builds the share text for one track. Example: title "Intro", artist "Ann", no album, a year
	 * → "Intro (Ann, <formatted date>) <path>". With no title, only the path is used. A null item
	 * gives an empty name. A non-empty name goes through R.string.listening_to; an empty one is
	 * returned as it is.
	 */
	private String describeTrack(AudioItem i) {
		
		// Example with only a year: title "Intro" and a year give "Intro (<date>) <uri>" with no
		// leading comma.
		String name = "";
		if (i != null) {
			if (i.title != null && i.title.length() > 0) {
				name = i.title;
				String artist = i.artist;
				String album = i.album;
				String year = i.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					name += " (";
					if (showArtist) {
						name += artist;
						if (showAlbum) {
							name += ", " + album;
						}
						if (showYear) {
							// DateParser turns the year text into a Date, which DateUtils formats
							// as an abbreviated date in the device locale.
							Date yearDate = DateParser.parse(year);
							name += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (showAlbum) {
						name += album;
						if (showYear) {
							Date yearDate = DateParser.parse(year);
							name += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (showYear) {
						Date yearDate = DateParser.parse(year);
						name += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}
				if (name.length() > 0) {
					name += " ";
				}
				// The uri is always appended after the title part, separated by one space.
				name += i.uri;
			} else {
				// Without a title the uri stands alone; with neither, name stays empty and the
				// method returns "".
				String filename = i.uri;
				if (filename != null && filename.length() > 0) {
					name = i.uri;
				}
			}
		}
		
		return name.length() > 0 ? getString(R.string.listening_to, name) : "";
	}

	private Runnable progressUpdater = new Runnable() {

		// Redraws the seek bar and elapsed time from the service, and re-posts itself every 1000
		// ms only while playing, so the loop stops after a pause or stop. A position of -1 shows
		// "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};
	
	/**
	 * Runs a ringtone request once storage permission is held. The pending fields are set first
	 * because the request code passed to requestPermissions is the type, and
	 * onRequestPermissionsResult uses pendingTrackIndex to finish the job. Any answer other than
	 * the positive button, and a cancelled dialog, clear the pending state.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(rationale,
					new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
			        		switch (which){
				        		case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast12323.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
				        			break;
				        		default:
				        			pendingRequestCode = -1;
				        			pendingTrackIndex = -1;
				        			break;
			        		}
			        	}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Podcast12323.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the request type to RingtoneManager's type: 1 ringtone, 2 notification, 3
			// alarm; other values do nothing.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Cleared after the direct call, so a later permission callback finds nothing pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is the oldest file, in
	 * milliseconds, the load may accept. onCreate passes 86400000 (24 hours) normally and 0 while
	 * the info dialog is shown or being restored.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast12323_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12323_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * May be called from a task callback, so the pending state is cleared at once and all dialog
	 * work is posted to the main thread: close progress dialog 3, fill the fields, reset the
	 * scroll, open dialog 2.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {

		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no info is remembered in lastBadHtml, so the
					// next request for it shows the dialog without fetching.
					if (track.type.isLiveStream() && isNewHtml(track.uri)
							&& (info == null || info == ShoutcastInfo.empty())) {
						lastBadHtml = track.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE,
	 * which getDefaultRepeatMode reads when a playlist is loaded. commit writes synchronously. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs;
		if ((prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if ((editor = prefs.edit()) != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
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

	/**
	 * With real stream info, the song title goes under the item title after a blank line, and the
	 * stream section lists status, listeners, peak, maximum and bitrate on separate lines.
	 * Example: title "Live", song "Tune" gives "Live", an empty line, then "Tune". Artist, album
	 * and year are blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {

		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Order of sources: the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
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
	
	/**
	 * Scrolls to the index saved under "listIndex", or to the top when none is stored.
	 */
	private void restoreListPosition() {
		
		SharedPreferences prefs;
		if ((prefs = getPreferences(MODE_PRIVATE)) != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			} 
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), along
	 * with the playlist's state and current index.
	 */
	private void saveListPosition() {
		
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs;
			if ((prefs = getPreferences(MODE_PRIVATE)) != null) {
				SharedPreferences.Editor editor;
				if ((editor = prefs.edit()) != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when the service holds this same playlist; prev/next routing and
	 * AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The view is looked up lazily and cached; nothing is set if the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so it is saved and shown again after
	 * recreation.
	 */
	private void showStatusText(String status) {
		
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	/**
	 * Hands the manager an empty playlist shell with this screen's settings through the static
	 * setLoadedPlaylist, then sends EXPAND with the track resource arrays and asks for a save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED, whose handler applies the stored repeat
	 * mode over the OFF set here.
	 */
	private void refreshPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast12323_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Podcast12323/podcast_playlist_24";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12323_Episode";
		Podcast12323_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12323_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12323_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12323_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12323_track_types);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12323_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		// Starts the refresh progress, or records it for onCreateOptionsMenu when the menu item
		// does not exist yet.
		updateRefreshAction();
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself goes through the manager's
	 * static holder, so it must be set before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast12323_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12323_playlist.json");
		Podcast12323_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist and cache, then
	 * restores the scroll position. A pending autoplay starts only when the service is stopped, or
	 * paused on another playlist, so playback already running is not interrupted; autoPlayTrack is
	 * cleared either way.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12323));
			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		
		restoreListPosition();
		
		if (playlist == null || audioService == null) {
			return;
		}
		
		if (autoPlayTrack >= 0) {
			boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! newSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! newSamePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		
		autoPlayPending = false;
	}
	
	/**
	 * Makes index current, fetches the item through the adapter, and hands the whole playlist to
	 * the service before starting it. Nothing starts without an adapter item or a service.
	 */
	private void playTrack(int index) {
	
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A saved cache position resumes the track: progress 95000 becomes SEEK_TO 95000;
				// a negative value means no saved position and the extra is left out.
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// Forces showStatusText to look the title view up again.
			trackTitleView = null;
			
			// If the service is not bound yet, the same intent binds it so the activity hears its
			// broadcasts and state.
			if (! audioBound) {
				audioBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * An AsyncTask instance can only be executed once, so every sync needs a new task. The field
	 * holds the most recent one, which onStop cancels; the previous one is cancelled here.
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
	 * True only when there is a service, a non-empty path, and the local file that the service
	 * maps the path to exists.
	 */
	private boolean isCachedFile(AudioCacheService service, String remotePath) {
		
		return service != null && remotePath != null && remotePath.length() > 0 && (new File(service.getFilePath(remotePath))).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	/**
	 * Returns true unconditionally, so every setActive(useCache()) call activates the service.
	 */
	private static boolean useCache() {
		return true;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	/**
	 * Reads the value setRepeatMode stored; with none stored the mode is OFF. An unknown stored
	 * name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode() {
		String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index and a track, not a live
	 * stream, and a phone radio when setting a ringtone. Each failure shows a toast and stops. On
	 * success SetRingtoneService does the work, and its results arrive as broadcasts.
	 */
	private void setRingtone(int index, int type) {
		
		if (! isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(index)) {
				track = playlist.getItem(index);
			}
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}
	
	/**
	 * With no TelephonyManager the device is assumed to have phone service; PHONE_TYPE_NONE, such
	 * as a tablet without a radio, returns false.
	 */
	private boolean hasPhoneService() {
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this): true;
	}

	/**
	 * Shows a rationale; the positive button opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes the ringtone request when the
	 * grant was given.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale,
			new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		switch (which){
		        		case DialogInterface.BUTTON_POSITIVE:
				            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				            intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
				            startActivityForResult(intent, 50);
		        			break;
		        		default:
		        			pendingRequestCode = -1;
		        			pendingTrackIndex = -1;
		        			break;
	        		}
	        	}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1; 
				}
			});
	}
	
	/**
	 * Makes syncTo the service's playlist while keeping playback in place. If the service holds
	 * another playlist, it returns without touching the service. Otherwise the current index is
	 * carried over: the service's own index when its item still matches the playing item, else the
	 * item's position in syncTo, found by item, then by uri. Example: service index -1 but playing
	 * X, which sits at position 5 in syncTo, gives index 5.
	 */
	private void syncPlaylist(Playlist syncTo) {
		
		if (audioService == null || syncTo == null) {
			return;
		}
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isLoggingEnabled();
			// When the service already holds this very playlist, no index search is needed, only
			// the state copy.
			if (! servicePlaylist.equals(playlist)) {
				if (! servicePlaylist.isSamePlaylist(syncTo)) {
					return;
				}
				
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						trackIndex = syncTo.indexOf(item);
						if (trackIndex == -1) {
							trackIndex = syncTo.indexOfUri(item.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				
				// An index that was not found (-1) leaves syncTo's current index unchanged.
				if (syncTo.isValidIndex(trackIndex)) {
					syncTo.setCurrentIndex(trackIndex);
				}
			}
			syncTo.state = audioService.getState();
		}
		
		// Reached also when the service had no playlist at all; it then simply takes syncTo.
		audioService.setPlaylist(syncTo);
		audioService.playerType = 2;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to cancelListener.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener altClickListener, DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, altClickListener)
			.setNegativeButton(android.R.string.cancel, altClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * With the menu item present, expands its action view and leaves refreshInProgress false;
	 * without it, sets the flag so onCreateOptionsMenu starts the progress later.
	 */
	private void updateRefreshAction() {
		
		boolean forceUpdate = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			forceUpdate = true;
		}
		refreshInProgress = forceUpdate;
	}
	
	/**
	 * Always clears the flag, even when no menu item exists.
	 */
	private void hideRefreshAction() {
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Always yields "podcast_event".
	 */
	private static String getEventCategory() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * False for a null uri and for the stream last recorded as returning no info.
	 */
	private boolean isNewHtml(String uri) {
		
		return uri != null && ! uri.equals(lastBadHtml);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from resources; the base activity uses them for parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts at its current
     * index, or 0 with no playlist. Prev and next go to the service when it is playing this
     * playlist; otherwise only the local cursor moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                        startService(i);
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast", "Play", "Podcast12323");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE on the activity's playlist only; unlike
                // repeat mode, nothing is written to preferences.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String msg;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist, or no
                    // mode set, counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {

                        // Change to repeat one song
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        // Change to repeat all songs
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        // Turn repeat off
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
    
    /**
     * Opens the episode screen for the row. The intent carries only the index, so the playlist
     * goes through the manager's static holder; CLEAR_TOP reuses an existing episode screen in the
     * task.
     */
    @Override
    public void onItemClick(int index) {
        // A negative index opens nothing.
        if (index < 0)
            return;
        Intent detailIntent = new Intent(this, Podcast12323_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", index);
        Podcast12323_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, detailIntent));
    }
    
    /**
     * Group id encodes the action and item id the playlist index; onContextItemSelected reads both
     * back. Except for track info and share, entries are added only while the cache service is
     * bound. Remote items not yet cached get download, cancel and stream entries; local or cached
     * items get play, pause, stop, rewind and delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        
        AudioItem item = playlist.getItem(index);
        
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean currentTrack;		
        if (audioCacheService != null) {
            // This branch covers remote, non-local items whose file is not cached yet.
            if (item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isCached(item.uri)) {
                if (cacheMenuEnabled) {
                    if (audioCacheService != null) {
                        String uri = item.uri;
                        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
                        // Download is offered only when no download is queued, running, finished
                        // or playing; "download and play" is further hidden while the item
                        // streams.
                        boolean canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                // Download file and play
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Download file
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                }
                boolean canCancelDownload;
                String uri = item.uri;
                if (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING) {
                    canCancelDownload = true;
                } else {
                    canCancelDownload = false;
                }
                if (canCancelDownload) {
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream;
                String itemUri = item.uri;
                CacheItem.CacheState cacheState = null;
                if (audioCacheService != null) {
                    cacheState = audioCacheService.getState(itemUri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream =  cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                } else {
                    canStream = false;
                }
                if (canStream) {
                    contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // A track counts as current only when the service holds this same playlist.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    currentTrack = playlist.isCurrent(index);
                } else {
                    currentTrack = false;
                }
                if (currentTrack && audioService.isPlaying()) {
                    contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop and rewind need the current track to be playing or paused; rewind also
                // needs a position past 0. Any other track can be rewound when it has saved
                // progress above 0.
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    currentTrack = playlist.isCurrent(index);
                } else {
                    currentTrack = false;
                }
                // This branch reads the playlist's own state, not the service's, to choose among
                // play, pause and stop.
                AudioService.PlaybackState currentState = playlist.state;
                if (! currentTrack || currentState != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (currentTrack) {
                    if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for files already in the cache.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added regardless of cache state.
        if (shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // 50 is the code requestWriteSettingsPermission uses. A grant resumes the stored ringtone
        // request through the storage check; a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }  
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the playlist index and the group id is the action, as set in
     * onCreateItemContextMenu. An id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean success = true;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            
            switch(groupId) {
            case 1: // ringtone
            	if (! ringtoneEnabled) {
            		break;
            	}
            	// Ringtone actions need the write-settings grant first, then storage permission in
            	// setRingtoneWithPermission.
            	if (canWriteSettings()) {
	            	setRingtoneWithPermission(1, index);
	            } else {
	            	requestWriteSettingsPermission(1, index);
	            }
            	break;
            case 2: // notification sound
            	if (! notificationSoundEnabled) {
            		break;
            	}
            	if (canWriteSettings()) {
            		setRingtoneWithPermission(2, index);
	            } else {
	            	requestWriteSettingsPermission(2, index);
	            }
            	break;
            case 3: // alarm sound
            	if (! alarmSoundEnabled) {
            		break;
            	}
            	if (canWriteSettings()) {
            		setRingtoneWithPermission(3, index);
	            } else {
	            	requestWriteSettingsPermission(3, index);
	            }
            	break;
            case 4: // share
            	if (! shareEnabled) {
            		break;
            	}

            	Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						String name = describeTrack(track);
						// A track without title or uri falls back to the name resolved for
						// fallbackSourceId.
						if (name.length() == 0) {
							name = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackSourceId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, name);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
            	break;
            case 11: // download and play
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
		            	if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
		            		
			        		// A fresh request code keeps this track's play PendingIntent apart
			        		// from those of earlier downloads.
			        		int notificationId = RequestCodes.next();
			        		PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, notificationId);
			        		if (playPendingIntent != null) {
			            		// With a bound cache service the download is requested directly;
			            		// otherwise a DOWNLOAD intent carries the same uri, autoplay flag
			            		// and play PendingIntent to a newly started service.
			            		if (audioCacheService != null) {
			            			audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
			            		} else {
									Intent dlIntent = new Intent(
											"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), 
											AudioCacheService.class);
									dlIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
									dlIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(dlIntent);
			            		}

			            		getEventCategory();
			            		getActivityTitleForAnalytics();
			            		FirebaseTracker.logEvent("Podcast", "Play", "Podcast12323");
			            		// The break skips the error toast, which is only reached when no
			            		// PendingIntent was produced.
			            		break;
			        		}
			        		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		            	}
	            	}
            	}
            	break;
            case 12: // download
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		if (audioItem != null && audioItem.isRemote()) {
            			if (! audioItem.type.isLiveStream()) {
							// Same split as download-and-play, but without autoplay; live streams
							// are never downloaded.
							if (audioCacheService == null) {
			            		Intent downloadIntent = new Intent(
			            				"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
			            				null,
			            				getApplicationContext(),
			            				AudioCacheService.class);
			            		downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
			            		downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
		            			startService(downloadIntent);
							} else {
								audioCacheService.download(audioItem.uri, false);
							}
	            		}
            		}
            	}
            	break;
            case 13: // cancel download
            	if (playlist != null && audioCacheService != null) {
            		AudioItem audioItem = playlist.getItem(index);
            		if (audioItem != null) {
	            		audioCacheService.cancelDownload(audioItem.uri);
	            	}
            	}
            	break;
            case 14: // stream
	        // Stream and play share playTrack; whether the file is streamed or read from cache is
	        // left to the services.
	        case 15: // play
	        	playTrack(index);
	        	
	        	getEventCategory();
	        	getActivityTitleForAnalytics();
	        	FirebaseTracker.logEvent("Podcast", "Play", "Podcast12323");

	        	break;
        	case 16: // pause
        		// Pause and stop act only when the row is the current track of the service's
        		// playlist; otherwise the selection does nothing.
        		boolean pause = false;
        		if (audioService != null && playlist != null) {
					boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (newSamePlaylist && playlist.isCurrent(index)) {
						pause = true;
        			}
        		}
        		if (pause) {
        			audioService.playerType = 2;
        			audioService.setActive(true);
	        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
        		}
        		break;
            case 17: // stop
        		boolean stop = false;
        		if (audioService != null && playlist != null) {
					boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (newSamePlaylist && playlist.isCurrent(index)) {
						stop = true;
        			}
        		}
        		if (stop) {
        			audioService.playerType = 2;
        			audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
        		}
        		break;
        	// For the current track the service seeks to 0 and the cached progress is zeroed; for
        	// any other track only the stored progress is reset, so its next play starts from the
        	// beginning. The list is redrawn when anything changed.
        	case 18: // rewind
        		if (audioService != null && playlist != null) {
        			boolean changed = false;
        			boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        			if (newSamePlaylist && playlist.isCurrent(index)) {
        				audioService.playerType = 2;
        				audioService.setActive(true);
        				audioService.seekTo(0);
        				if (audioCacheService != null) {
        					audioCacheService.setProgress(playlist.getUri(index), 0);
        				}
        				changed = true;
        			} else if (audioCacheService != null) {
        				audioCacheService.setProgress(playlist.getUri(index), 0);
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
            case 19: // delete
            	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(index);
	        		if (audioItem != null) {
			    		// Without a bound cache service a DELETE intent starts it; the DELETED
			    		// broadcast then shows a toast.
			    		if (audioCacheService == null) {
			    			Intent deleteIntent = new Intent(
									"com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
			    					null,
			    					getApplicationContext(),
			    					AudioCacheService.class);
			    			deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
			    			startService(deleteIntent);
			    		} else {
		            		audioCacheService.deleteCachedFile(audioItem.uri);
			    		}
	        		}
            	}
            	break;
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch.
            case 6: // track info
            	
            	if (playlist != null) {
            		
            		AudioItem track = playlist.getItem(index);
            		if (track != null) {
            			pendingTrackItem = track;
            			showDialog(3);
            		}
            	}
            	break;
            // Unknown groups, and item id -1, go to the superclass.
            default:
                success = super.onContextItemSelected(item);
                break;
            }

        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast12323_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
        	
        	// Info is being restored when the dialog was open or a fetch was in progress; either
        	// case later lowers the playlist load's maximum age to 0.
        	restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoringTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackItem != null) {
        		restoringTrackInfo = true;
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
        		showStatusText(statusText);
        	}

        	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is honoured only on a fresh start, so recreating the activity, for example
			// on rotation, does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, an expandable list is loaded from the saved
		// file, and a fixed list is built right away from the resource arrays. When a load is
		// already running, the activity waits for its broadcast and, on a fresh start, only
		// computes the refresh flags.
		if (! Podcast12323_PlaylistManager.isLoading(this)) {
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12323_track_types, R.array.Podcast12323_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				requestPlaylistLoad(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Podcast12323/podcast_playlist_24";
				playlistExpander = playlistExpander.addTracks(this, R.array.Podcast12323_track_files, R.array.Podcast12323_track_titles, R.array.Podcast12323_track_descriptions, R.array.Podcast12323_track_types);
				playlistExpander.source = Playlist.PlaylistSource.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12323_Episode"; 
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12323_track_types, R.array.Podcast12323_track_files);
				refreshAvailable = playlistExpandable;
			}
			// Restores the refresh progress for an expansion still running.
			if (Podcast12323_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

    /**
     * Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is an indeterminate
     * progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog;
    	
        switch (id) {
        
        case 2: // track info

            LayoutInflater factory = LayoutInflater.from(this);
            View view = factory.inflate(R.layout.audio_track_info, null);
            // Kept because onPrepareDialog and onSaveInstanceState read views inside the dialog.
            trackInfoView = view;
	        dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        	.setCancelable(true)
	            .setView(view)
	            .setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	showingTrackInfo = false;
	                    }
	            	}
	        	)
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
	            })
	            .create();
	        break;
	        
        case 3: // getting track info
        	
        	ProgressDialog progressDialog;
        	dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					// Cancelling stops the running fetch and clears pendingTrackItem, so the
					// dialog is not restored after recreation. Dialog 3 is removed only when a
					// task was running.
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is forced onto the toolbar with its icon when shareMenuVisible is set,
		// and removed otherwise.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
			        if (shareItem != null) {
			            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			            shareItem.setIcon(R.drawable.ic_share_black_24dp);
			        }

			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when refreshAvailable is set; a refresh requested earlier
		// starts its progress now that the item is there.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }
    
    @Override
	public void onDestroy() {
	  
        // Stops any running fetch and drops its item before the activity goes away.
        if (pendingTask != null) {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;

        switch (item.getItemId()) {
            
        // Opens the episode screen for the service's current track only when the service plays
        // this same playlist and a track is current; otherwise a toast says there is none.
        case R.id.goto_current_track:
    		boolean startCurrent = false;
    		int index = -1;
    		if (playlist != null && audioService != null) {
    			boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			index = playlist.getCurrentIndex();
				if (newSamePlaylist && index != -1) {
					startCurrent = true;
    			}
    		}
    		if (startCurrent) {
                Intent detailIntent = new Intent(this, Podcast12323_Episode.class);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                detailIntent.putExtra("TRACK_INDEX", index);
                Podcast12323_PlaylistManager.setLoadedPlaylist(playlist);
                startActivity(detailIntent);
    		} else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		}
    		break;
        case R.id.refresh:
        	
        	// The position is saved first so refreshPlaylistView, after the expansion, scrolls
        	// back to it.
        	saveListPosition();
        	refreshPlaylist();

        	getEventCategory();
        	getActivityTitleForAnalytics();
        	FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast12323");
        	break;
        // The shuffle items leave success false, so the superclass handles them.
        case R.id.shuffle_mode_off:
        	Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
        	success = false;
        	break;
        case R.id.shuffle_mode_on:
        	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        	success = false;
        	break;
        case R.id.repeat_mode_off:
			// The repeat items need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				success = false;
			}
        	break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				success = false;
			}
        	break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				success = false;
			}
        	break;
        case R.id.share:
	    	String shareString = "";
	    	// Prefers the service's now-playing text, ignoring the "no track" placeholder,
	    	// followed by the current uri. Example: text "Ep 3" and uri u give listening_to("Ep
	    	// 3") plus " " plus u. Without a playing track the playlist's current item is
	    	// described, and an empty result falls back to fallbackSourceId's name.
	    	if (audioService != null && audioService.hasCurrentTrack()) {
				String audioSpecifier = audioService.getNowPlayingText();
				
				if (audioSpecifier != null && audioSpecifier.length() > 0 && ! audioSpecifier.equals(getString(R.string.no_track))) {
					shareString = getString(R.string.listening_to, audioSpecifier);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (shareString.length() > 0) {
						shareString += " ";
					}
					shareString += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareString = describeTrack(playlist.getCurrentItem());
	        }
	    	if (shareString.length() == 0) {
	    		shareString = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackSourceId));
	    	}
	    	Intent i = new Intent(Intent.ACTION_SEND);
	    	i.setType("text/plain");
    		i.putExtra(Intent.EXTRA_TEXT, shareString);
        	startActivity(i);
        	break;
        case R.id.stop:
    		if (audioService != null) {
	    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(intent);
    		}
            break;
        case R.id.preferences:
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            break;
        default:
            success = false;
            break;
        }

        // Unhandled items still reach the superclass.
        return success || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {

        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveListPosition();
		retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		// Each section of dialog 2 is shown only when its text is non-empty; its heading, divider
		// and text are hidden otherwise.
		if (id == 2) {
			
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView text;
				
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title shows the "no title" string instead.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
		        View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
		            if (line != null) {
		            	line.setVisibility(View.VISIBLE);
		            }
	        		if (text != null) {
	        			text.setText(trackInfoArtist);
	        			text.setVisibility(View.VISIBLE);
	        		}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
		            if (line != null) {
		            	line.setVisibility(View.GONE);
		            }
		            if (text != null) {
		            	text.setVisibility(View.GONE);
		            }
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
		        line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
		            if (line != null) {
		            	line.setVisibility(View.VISIBLE);
		            }
	        		if (text != null) {
	        			text.setText(trackInfoAlbum);
	        			text.setVisibility(View.VISIBLE);
	        		}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
		            if (line != null) {
		            	line.setVisibility(View.GONE);
		            }
		            if (text != null) {
		            	text.setVisibility(View.GONE);
		            }
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
		        line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
		            if (line != null) {
		            	line.setVisibility(View.VISIBLE);
		            }
	        		if (text != null) {
	        			text.setText(trackInfoYear);
	        			text.setVisibility(View.VISIBLE);
	        		}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
		            if (line != null) {
		            	line.setVisibility(View.GONE);
		            }
		            if (text != null) {
		            	text.setVisibility(View.GONE);
		            }
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
		            if (line != null) {
		            	line.setVisibility(View.VISIBLE);
		            }
	        		if (text != null) {
	        			text.setText(trackInfoShoutcast);
	        			text.setVisibility(View.VISIBLE);
	        		}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
		            if (line != null) {
		            	line.setVisibility(View.GONE);
		            }
		            if (text != null) {
		            	text.setVisibility(View.GONE);
		            }
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
		        line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
		            if (line != null) {
		            	line.setVisibility(View.VISIBLE);
		            }
	        		if (text != null) {
	        			text.setText(trackInfoDescription);
	        			text.setVisibility(View.VISIBLE);
	        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null) {
							// The scroll is posted because the text has not been laid out yet, and
							// scrolling right away would be clamped to 0.
							scrollView.post(new Runnable() { 
    							public void run() { 
        							scrollView.scrollTo(0, trackInfoScrollY); 
    							} 
							});
	        			}
	        		}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
		            if (line != null) {
		            	line.setVisibility(View.GONE);
		            }
		            if (text != null) {
		            	text.setVisibility(View.GONE);
		            }
				}
			}
			
		} else if (id == 3) {
	        
			// Starts the fetch for dialog 3. Live streams use StreamInfoTask unless the stream was
			// recorded as returning no info; assets use AssetInfoTask on a file descriptor; other
			// items use RemoteInfoTask. Callbacks can arrive off the main thread, so UI work is
			// posted to the handler.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						final AudioItem track = item;
						TrackInfoListener listener = new TrackInfoListener() {
				        	public void onTrackInfo(ShoutcastInfo info) {
				        		// An empty result for a stream closes the progress and shows an
				        		// error. Any other result, null included, goes to showTrackInfo,
				        		// which records a stream without info in lastBadHtml.
				        		if (info == ShoutcastInfo.empty()) {
				        			if (handler != null) {
				        				handler.post(new Runnable() {
				        					@Override
				        					public void run() {
				        						removeDialog(3);
					        	                Toast.makeText(Podcast12323.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
				        					}
				        				});
				        			}
				        		} else {
				        			showTrackInfo(track, info);
				        		}
				        	}
				        };
	
						// Create and start the task
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					final AudioItem track = item;
	        		TrackInfoListener listener = new TrackInfoListener() {
			        	public void onTrackInfo(ShoutcastInfo info) {
			        		// null means the read failed. The state is cleared before the error toast, so the
			        		// dialog is not restored later.
			        		if (info == null) {
			        			showingTrackInfo = false;
			        			pendingTask = null;
			        			pendingTrackItem = null;
			        			if (handler != null) {
			        				handler.post(new Runnable() {
			        					@Override
			        					public void run() {
			        						removeDialog(3);
				        	                Toast.makeText(Podcast12323.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
			        					}
			        				});
			        			}
			        		} else {
			        			// For a non-stream item only the title and the song title, placed
			        			// in the description section, are shown; the other sections are
			        			// nulled and so hidden.
			        			trackInfoTitle = track.title;
			        			trackInfoArtist = null;
			        			trackInfoAlbum = null;
			        			trackInfoYear = null;
			        			trackInfoShoutcast = null;
			        			trackInfoDescription = info.getSongTitle();
			        			pendingTask = null;
			    				pendingTrackItem = null;
			    				if (handler != null) {
			    					handler.post(new Runnable() {
			    						@Override
			    						public void run() {
			    							removeDialog(3);
			    							showingTrackInfo = true;
			    							showDialog(2);
			    						}
			    					});
			    				}
			        		}
			        	}
			        };
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
					    try {
					    	String filename = item.uri;
							// Asset names are resolved inside the playlist folder when one is set:
							// folder "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3".
							String path = playlist != null ? playlist.folder : null;
					    	if (path != null && ! "".equals(path)) {
					    		filename = path + "/" + filename;
					    	}
					        AssetFileDescriptor afd = getAssets().openFd(filename);
					        task.execute(afd);
					    } catch (IOException e) {
					        e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
                            if (handler != null) {
				        		handler.post(new Runnable() {
				        			@Override
				        			public void run() {
				        				removeDialog(3);
					                    Toast.makeText(Podcast12323.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
				        			}
				        		});
                            }
					    }
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no item to fetch, for example after a restore without one, the progress
				// closes with an error toast.
				if (handler != null) {
	        		handler.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				removeDialog(3);
		                    Toast.makeText(Podcast12323.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	        			}
	        		});
				}
			}
			
		}	
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        MenuItem menuItem;
        
        // "Go to current track" is visible under the same condition that onOptionsItemSelected
        // checks before acting.
        menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
        	boolean currentTrack = false;
    		if (playlist != null && audioService != null) {
    			boolean newSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int index = playlist.getCurrentIndex();
				if (newSamePlaylist && index != -1) {
					currentTrack = true;
    			}
    		}
        	menuItem.setVisible(currentTrack);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		
	    // The request code is the ringtone type from setRingtoneWithPermission. A denial only
	    // clears the pending state, which is always reset afterwards.
	    switch (requestCode) {
	   		case 1:
	   			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	   				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	   			}
	   			break;
	   		case 2:
	   			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	   				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	   			}
	   			break;
	   		case 3:
	   			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	   				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists react: after an expansion the list is expanded again, and
        // after a save it is reloaded with a 24-hour maximum age.
        if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast12323_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	refreshPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	requestPlaylistLoad(86400000L);
	        }
        }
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match those onCreate reads; the scroll offset is stored only while dialog 2 is
        // open.
        if (pendingTrackItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

		// The preferred play mode is reread on each start so a change in preferences takes effect.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
    	
		// Binds with a START action and player type 2; the pending flag stops a second bind before
		// the connection arrives.
		if (! audioBound && ! audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, with BIND_IMPORTANT. When it is already
		// bound, the cache files are selected again instead.
		if (! cacheServiceBound && ! cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast12323_cache.dat");
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start registers each receiver once.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
    }

    @Override
    public void onStop() {

        // Teardown mirrors onStart. An expandable playlist is saved unless a save is already
        // running.
        super.onStop();
        
        if (playlistExpandable) {
        	if (! Podcast12323_PlaylistManager.isSaving(this)) {
        		savePlaylistFile();
        	}
        }

        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        if (audioBound || audioBindPending) {
        	unbindService(audioConnection);
        	audioBound = false;
        	audioBindPending = false;
        }

        // The adapter stops reading the cache before the cache service goes away.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheSnapshot)null);
        }
        
        // Saving is requested while audioCacheService is still set; it is nulled just below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        	cacheServiceBinding = false;
        	audioCacheService = null;
        }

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
        
        // Cached views are dropped and the refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
	
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {

		// -1 reports are ignored, so the previous colour stays.
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
		// Inflates the audio_main layout that onCreate's findViewById calls expect.
		setContentView(R.layout.audio_main);
	}
	
//---------------  Inner classes ------------------ 
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service is playing this playlist. A state change
		 * redraws the list, a position change moves the seek bar and time text, and an error
		 * message is shown as status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (! isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				
				int playerTypeValue = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					int elapsedPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					seekBar.setProgress(elapsedPosition);
					setCurrentTimeText(formatTime(elapsedPosition));
				} else {
					hasPlayerControls();
				}

			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				showsNowPlayingText();

			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			useCache();
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String itemUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (itemUri != null && itemUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(itemUri) != -1) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String itemUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (itemUri != null && itemUri.length() > 0) {
    				if (playlist != null && playlist.indexOfUri(itemUri) != -1) {
    					Toast.makeText(Podcast12323.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    				}
    			}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12323_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");				
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast12323.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
			
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
	@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Decided against the old playlist: the service adopts the new list only if it had
				// none or held the same playlist.
				boolean audioServicePlaylistLoaded = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						audioServicePlaylistLoaded = true;
					}
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast12323_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					if (audioServicePlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoad();
					hasPlayerControls();
					useCache();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean audioServicePlaylistLoaded = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						audioServicePlaylistLoaded = true;
					}
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast12323_PlaylistManager.getLoadedPlaylist();
				// No save here, since the EXPAND request already asked the manager to save after
				// expanding.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (audioServicePlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					useCache();
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev430593.app473830.Podcast12323.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING stops the refresh progress; valueOf throws for an
					// unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	                switch(status) {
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
	 * Brings each playlist item's cache entry in line with storage and playback, and reports
	 * whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			
			// The services are copied to locals once per run, while playlist is read from the
			// field.
			final AudioCacheService audioCacheService = Podcast12323.this.audioCacheService;
			final AudioService audioService = Podcast12323.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				
	        	boolean storageMounted = StorageUtils.isExternalStorageAvailable();
	        	boolean downloadEnabled = StorageUtils.isDownloadAllowed();
				
				if (audioService != null) {
					
					boolean audioServicePlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = audioServicePlaylistLoaded ? audioService.getCurrentItem() : AudioItem.empty();
	
					// Per item with a cache entry: marked available but the file or storage is
					// missing, it becomes unavailable; marked DOWNLOADED but not available, it
					// becomes available if the file exists, otherwise NONE. Cancellation is
					// checked before each item.
					for (int i = 0, count = playlist.size(); i < count; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						if (item != null) {
														
							String cacheKey = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (audioCacheService.hasEntry(cacheKey)) {
								
								CacheItem cachedItem = audioCacheService.getCacheItem(cacheKey);
								if (cachedItem.available) {
								
									boolean deleteFlag = true;
									if (storageMounted && isCachedFile(audioCacheService, cachedItem.fileName)) {
										deleteFlag = false;
									}
									if (deleteFlag) {
										audioCacheService.setAvailable(cacheKey, false);
										changed = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (storageMounted && isCachedFile(audioCacheService, cachedItem.fileName)) {
										audioCacheService.setAvailable(cacheKey, true);
									} else {
										audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = cachedItem.state;
								// Queued downloads start when downloads are allowed and the item
								// is a remote non-stream.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && ! item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (! audioServicePlaylistLoaded || ! isCurrentTrack)) {
									audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							if (! audioServicePlaylistLoaded || ! isCurrentTrack) {
								continue;
							}
							
							// Only the service's current track gets STREAMING, PLAYING or PAUSED
							// to match the player.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				
				} else {
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					for (int i = 0, count = playlist.size(); i < count; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							
							String cacheKey = item.uri;
							if (audioCacheService.hasEntry(cacheKey)) {
								
								CacheItem cachedItem = audioCacheService.getCacheItem(cacheKey);
								if (cachedItem.available) {
								
									boolean deleteFlag = true;
									if (storageMounted && isCachedFile(audioCacheService, cachedItem.fileName)) {
										deleteFlag = false;
									}
									if (deleteFlag) {
										audioCacheService.setAvailable(cacheKey, false);
										changed = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (storageMounted && isCachedFile(audioCacheService, cachedItem.fileName)) {
										audioCacheService.setAvailable(cacheKey, true);
									} else {
										audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				
				AudioCacheService service = audioCacheService;
			}
			
	        return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			
			// A cancelled task, or one with no changes, leaves the list as it is.
			boolean changed = ((Boolean) result).booleanValue();
			if (! isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}    
}
