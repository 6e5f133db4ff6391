/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate either builds the playlist directly from
 * resource arrays or asks the Podcast27500_PlaylistManager service to load or expand it. Those
 * results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist, reconciles it with the service and redraws. onStart binds both services and registers
 * four receivers, and onStop undoes each of those steps, so the two must stay balanced. Once a
 * service connects, CacheSyncTask checks cache entries against files on disk and the live playback
 * state, while menu actions become intents sent to the services.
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
 * The adapter calls back into this activity through the implemented listener interfaces for row
 * clicks, row context menus and cache updates, so the activity owns every action taken on a row.
 */
public class Podcast27500 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
	/**
	 * Passed to ActivityIdResolver.getName to build the fallback "listening to" share text when a
	 * track yields no description.
	 */
	int defaultStationId = -1;
	/**
	 * Static, so it is shared by every instance of this screen; it gates the download entries that
	 * onCreateItemContextMenu adds for remote, uncached tracks.
	 */
	private static boolean downloadEnabled;

	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private AudioCacheService audioCache;

	/**
	 * audioBound turns true only inside onServiceConnected, while audioStartRequested marks a bind
	 * that is still in flight; onStart checks both so it never binds twice, and onStop unbinds
	 * when either is set, so a pending bind is released too.
	 */
	private boolean audioBound;
	private boolean audioStartRequested;

	/**
	 * Same bound and requested pair as for the audio service, applied to the cache service
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;

	private static ParentChecker parentChecker = new ParentChecker();

	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	private boolean pendingAutoPlay;
	private MenuItem refreshMenuItem;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again on every onPause.
	 */
	private boolean retainingInstance;

	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects, so nothing here keeps cache state after the
	 * connection is gone.
	 */
	private CacheSnapshot cacheData;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * At most one sync task is kept; every place that starts a new one cancels the previous one
	 * first, so two passes never update the cache at the same time.
	 */
	private CacheSyncTask cacheSyncTask;

	private String statusText;
	private int toolbarColor;

	/**
	 * A ringtone request waiting on a permission or settings result: pendingRequestType holds the
	 * context menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex holds the
	 * row; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The track whose metadata the progress dialog is fetching, together with the running fetch
	 * task; onSaveInstanceState stores the track under "GettingTrackInfo" so a recreated screen
	 * can resume the fetch.
	 */
	AudioItem pendingTrack;
	MetadataTask pendingMetadataTask;
	/**
	 * Uri of the live stream whose last status lookup returned no info; hasNewHtml compares
	 * against it so the same stream is not queried again. It is volatile so a read on any thread
	 * sees the latest write.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	/**
	 * State of the track info dialog (id 2): the visibility flag, the scroll offset and the field
	 * texts. All of it is saved in onSaveInstanceState and read back in onCreate so the dialog can
	 * be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * Row to start automatically, read from the launching intent only on first creation; -1 means
	 * none, and it is reset to -1 once it has been acted on.
	 */
	private int autoPlayTrack = -1;

	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;

	private boolean shareEnabled = false;
	private boolean shareVisible = false;

	/**
	 * Toggled by labelBlinker on each run so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates it, here the activity's
	 * main thread, so runnables posted from fetch callbacks touch dialogs and views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured once in onCreate.
	 */
	private int screenRotation = -1;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an equal intent under the
	 * same request code returns the existing PendingIntent with its old extras, so callers pass a
	 * fresh RequestCodes.next() value for each track.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, playlist id when there
	 * is a playlist, the playlist manager's action prefix and an optional title. It also nests a
	 * PendingIntent that asks the playlist manager to load the saved playlist JSON, so whoever
	 * receives the intent can trigger that load.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast27500_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
		}

		Intent loadIntent = Podcast27500_PlaylistManager.createLoadIntent(context, "Podcast27500_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is taken out of the binder's reference holder; the result is
			// checked for null below before any use.
			AudioService audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Podcast27500.this.audioService = audioService;
			audioBound = true;

			// When the service already holds a non-empty playlist that is the same as ours, its
			// instance is adopted so the current index and playback state match what is playing. A
			// different playlist is left untouched, and a service with no or an empty playlist is
			// given ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// The sync is restarted here because CacheSyncTask takes a different path once
				// audioService is known, mirroring the playing track's state into the cache.
				if (cacheSyncTask != null) cacheSyncTask.cancel(true);
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// Because && binds tighter than ||, the condition reads "stopped, or (paused and
				// on a different playlist)". For example, paused on this same playlist means no
				// autoplay. Both flags are cleared afterwards so autoplay fires at most once per
				// request; pendingAutoPlay alone always starts row 0.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
                    pendingAutoPlay = false;
				}
			}

			// Rebuilding the menu lets onPrepareOptionsMenu re-evaluate whether "go to current
			// track" can be shown now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * Connection to the cache service: on connect it selects and preloads the cache files, hands
	 * the cache to the adapter and restarts the sync; on disconnect it detaches the cache from the
	 * adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			AudioCacheService audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast27500.this.audioCache = audioCache;
			cacheBound = true;

			// The file is selected before it is preloaded; onStart repeats the same pair on an
			// already bound cache, and a LOADED broadcast for either name restarts the sync.
			audioCache.selectFile("audio_cache.dat");
			audioCache.preload("Podcast27500_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			// Giving the adapter the live cache lets rows show download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCache);
			}

			if (cacheSyncTask != null) cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheData = null;

			// The adapter is detached here so rows stop reading a cache that has gone away.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each run flips the current time label between visible and invisible, using blinkVisible as
	 * the next state.
	 */
	private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
        }
    });

	/**
	 * Copies the service position into the seek bar and time label. A position of -1 is passed
	 * straight to the bar and shows "0:00". The runnable reposts itself every 1000 ms only while
	 * the service reports playing, so polling stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			AudioService audioService = Podcast27500.this.audioService;
			if (audioService != null && progressBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					progressBar.setProgress(seekPos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPos));
					}
				} else {
					progressBar.setProgress(seekPos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

// Events

	@Override
	public final void onItemClick(int adapterPosition) {
		// Opens the episode screen for the tapped row. The playlist is handed over through the
		// manager's static current playlist rather than the intent, and FLAG_ACTIVITY_CLEAR_TOP
		// reuses an episode screen already on the stack.
		if (adapterPosition >= 0) {
			Intent intent = new Intent(this, Podcast27500_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adapterPosition);
			Podcast27500_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.launch(this, new LaunchRequest(this, intent));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		// Menu group ids match the cases in onContextItemSelected, and every item id is the
		// adapter position, which that method reads back as menuItemId. Entries are offered only
		// for a valid index, and the cache entries only while the cache service is bound.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem track = playlist.getItem(adapterPosition);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCache != null) {
				// The first branch handles remote tracks not yet in the cache, so it offers
				// download and stream actions. The else branch covers local, asset or already
				// cached tracks, which get play and delete actions instead.
				if (track != null && track.isRemote() && !track.isLocalFile() && !audioCache.isCached(track.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState downloadState = audioCache.getState(track.uri);
						// Downloading is offered only when the track is not already queued,
						// downloading, downloaded or playing; "download and play" is also withheld
						// while it is streaming.
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCache.getState(track.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, adapterPosition, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCache.getState(track.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState = audioCache.getState(track.uri);
					if (streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING) {
						menu.add(14, adapterPosition, 0, R.string.audio_context_menu_stream);
					}

					// A row counts as the current track only when the service holds this same
					// playlist and the playlist's current index is this row.
					boolean canPlayTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentTrack = canPlayTrack && playlist.isCurrent(adapterPosition);

					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
					}

					// Rewind appears for the playing or paused current track once the service
					// position is past 0; for any other row it appears when the cache keeps a
					// saved progress above 0 for the uri.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int seekPos = audioCache.getProgress(track.uri);
						if (seekPos > 0) {
							menu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// This branch reads the playback state from playlist.state instead of asking
					// the service. Play is offered unless the row is current and Playing, and
					// pause only while Playing or Preparing.
					boolean canPlayTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentTrack = canPlayTrack && playlist.isCurrent(adapterPosition);
					AudioService.PlaybackState playbackState = playlist.state;

					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, adapterPosition, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int seekPos = audioCache.getProgress(track.uri);
						if (seekPos > 0) {
							menu.add(18, adapterPosition, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (track != null && audioCache.isCached(track.uri)) {
						menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete);
					}
				}
			}

	        // Share is appended for any valid row, even when the cache service is not bound.
	        if (shareEnabled) {
	            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
	        }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27500_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar colour was extracted, so the previous colour is kept.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsForRingtone. The settings screen's
		// result code is not used; the permission is checked again instead. If it is granted, the
		// flow continues to the storage permission step, otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStorageForRingtone(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist.
			if (id == R.id.play) { // Play
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast27500");
				}
			} else if (id == R.id.pause) { // Pause
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) { // Stop
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) { // Prev
				// When the service holds this playlist, prev is sent to the service. Otherwise
				// only the local current index moves and the rows are redrawn, so nothing starts
				// playing.
				if (isPlaylistPlaying()) {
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
			} else if (id == R.id.next) { // Next
				if (isPlaylistPlaying()) {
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
			} else if (id == R.id.indicator_shuffle) {
				// Only SEQUENTIAL switches to SHUFFLE; any other mode becomes SEQUENTIAL. The mode
				// is stored on the playlist only, not on the service.
				Playlist.ShuffleMode mode = getShuffleMode();
				String message;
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
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or
				// mode treated as OFF; setRepeatMode also saves the mode and shows the toast.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				default:
					break;
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // menuItemId is the adapter position set in onCreateItemContextMenu. Every listed group
        // returns true even when its guard does nothing, while unknown groups and id -1 go to
        // super.
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
	        switch (item.getGroupId()) {
	            default: {
		            return super.onContextItemSelected(item);
	            }
	            // For ringtone, notification and alarm, the group number doubles as the permission
	            // request code. If system settings can already be written, the flow goes straight
	            // to the storage permission step; otherwise the user is first sent to grant
	            // write-settings access.
	            case 1: { // Set as ringtone
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestStorageForRingtone(1, menuItemId);
						} else {
							requestWriteSettingsForRingtone(1, menuItemId);
						}
					}
	                break;
	            }
	            case 2: { // Set as notification sound
		            if (allowNotification) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
							requestStorageForRingtone(2, menuItemId);
						} else {
							requestWriteSettingsForRingtone(2, menuItemId);
						}
					}
	                break;
	            }
	            case 3: { // Set as alarm sound
		            if (allowAlarm) {
						if (canWriteSettings()) {
							requestStorageForRingtone(3, menuItemId);
						} else {
							requestWriteSettingsForRingtone(3, menuItemId);
						}
		            }
		            break;
	            }
	            case 4: { // Share
					if (shareEnabled) {
						Intent intent = null;
						AudioItem track = null;
						if (playlist != null) {
							track = playlist.getItem(menuItemId);
							if (track != null) {
								// describeItem returns an empty string for an item with neither
								// title nor uri; in that case the text falls back to "listening
								// to" with the station name.
								String msg = describeItem(track);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, ActivityIdResolver.getName(this, defaultStationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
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
	            case 11: { // Download and play
		            if (playlist != null) {
			            AudioItem track = playlist.getItem(menuItemId);
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							// Each call gets a fresh request code so the autoplay PendingIntent is
							// not merged with one made for another track. When the cache is bound
							// it is called directly; otherwise the cache service is started with a
							// DOWNLOAD intent that carries the same PendingIntent.
							int pendingIntentId = RequestCodes.next();
							PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, menuItemId, track.title, pendingIntentId);
							if (pendingIntent != null) {
								if (audioCache != null) {
									audioCache.downloadFile(track.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								FirebaseTracker.logEvent("Podcast", "Play", "Podcast27500");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
		            }
		            break;
	            }
	            case 12: { // Download
		            if (playlist != null) {
			            AudioItem track = playlist.getItem(menuItemId);
						// Live streams and non-remote items are skipped; without a bound cache,
						// the download goes through a DOWNLOAD intent with AUTOPLAY false.
						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
			                if (audioCache != null) {
				                audioCache.download(track.uri, false);
			                } else {
				                Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
				                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				                startService(intent);
			                }
			            }
                    }
		            break;
	            }
	            case 13: { // Cancel download
		            if (playlist != null && audioCache != null) {
			            AudioItem track = playlist.getItem(menuItemId);
						if (track != null) {
							audioCache.cancelDownload(track.uri);
			            }
                    }
		            break;
	            }
	            // Stream and play share the same path, so streaming versus playing a cached copy
	            // is left to the service and cache.
	            case 14: // Stream
	            case 15: { // Play
		            playTrack(menuItemId);
					getEventName();
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast", "Play", "Podcast27500");
		            break;
	            }
	            case 16: { // Pause
		            if (audioService != null && playlist != null) {
			            // Pause and stop act only when the row is the current track of the
			            // playlist the service holds, so a stale menu on another row does nothing.
			            boolean canPauseTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId);
						if (canPauseTrack) {
			                audioService.playerType = 2;
			                audioService.setActive(true);
			                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			                startService(intent);
			            }
		            }
		            break;
	            }
	            case 17: { // Stop
		            if (audioService != null && playlist != null) {
			            boolean canStopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId);
						if (canStopTrack) {
			                audioService.playerType = 2;
			                audioService.setActive(true);
				            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				            startService(intent);
			            }
		            }
		            break;
	            }
	            // For the current track, the service seeks to 0 and the cache's saved progress is
	            // zeroed too. For any other row only the saved progress is zeroed, which needs the
	            // cache. Rows are redrawn only if one of the two happened.
	            case 18: { // Rewind
		            if (audioService != null && playlist != null) {
			            boolean canRewind = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemId)) {
			                canRewind = true;
							audioService.playerType = 2;
							audioService.setActive(true);
			                audioService.seekTo(0);
			                if (audioCache != null) {
				                audioCache.setProgress(playlist.getUri(menuItemId), 0);
			                }
			            } else if (audioCache != null) {
							canRewind = true;
			                audioCache.setProgress(playlist.getUri(menuItemId), 0);
			            }
						if (canRewind) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
			            }
		            }
		            break;
	            }
	            case 19: { // Delete
		            if (playlist != null) {
			            AudioItem track = playlist.getItem(menuItemId);
						if (track != null) {
							if (audioCache != null) {
				                audioCache.deleteCachedFile(track.uri);
			                } else {
				                Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
				                startService(intent);
				            }
		                }
		            }
		            break;
	            }
	            case 6: { // Item info
		            if (playlist != null) {
			            AudioItem track = playlist.getItem(menuItemId);
						if (track != null) {
							// The track is stored before dialog 3 is shown because onPrepareDialog
							// reads pendingTrack to start the metadata fetch.
							pendingTrack = track;
							showDialog(3);
						}
		            }
		            break;
	            }
	        }
	        return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27500_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restarting becomes true when the info dialog was showing or a fetch was pending.
		// loadPlaylist then gets an age limit of 0 instead of 86,400,000 ms (24 hours).
		boolean restarting = false;

	    if (savedInstanceState != null) {
		    // Chained assignment: both showingTrackInfo and restarting take the saved flag.
		    restarting = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingTrack != null) {
			    restarting = true;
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
			// The autoplay extra is honoured only on first creation, so recreating the screen
			// after rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
        pendingAutoPlay = false;

		// When the manager is not already loading, an expandable playlist is requested from the
		// service and the result arrives as a broadcast. A non-expandable one is built right here
		// from the resource arrays and shown immediately.
		if (!Podcast27500_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27500_track_types, R.array.Podcast27500_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restarting ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast27500/podcast_playlist_20";

				expander = expander.addTracks(this, R.array.Podcast27500_track_files, R.array.Podcast27500_track_titles, R.array.Podcast27500_track_descriptions, R.array.Podcast27500_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast27500_Episode";
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is still loading, the flags are recomputed only on first creation,
			// since a saved state already restored them; the refresh spinner is shown if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27500_track_types, R.array.Podcast27500_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast27500_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Dialog 2 shows track info. Both the OK button and cancelling clear
				// showingTrackInfo, so the dialog is not reopened after recreation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public final void onClick(DialogInterface dialog, int which) {
						        showingTrackInfo = false;
					        }
				        })
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
					        public final void onCancel(DialogInterface dialog) {
						        showingTrackInfo = false;
					        }
				        })
				        .create();
				break;
			}
			case 3: {
				// Dialog 3 is the fetch progress dialog. Cancelling stops a running fetch and
				// removes the dialog, so the next showDialog(3) creates it anew and
				// onPrepareDialog starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingMetadataTask != null) {
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share is forced onto the toolbar with its icon when shareVisible is set; otherwise it is
		// removed from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed (refreshInProgress) is applied now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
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
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled here so its listener does not post dialog work after the activity
		// is gone.
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Intent intent = null;
		String msg;
		switch (item.getItemId()) {
			default: {
				break;
			}
			// Opens the episode screen at the service's current row; it is only possible when the
			// service holds this playlist and there is a current index.
			case R.id.goto_current_track: {
				boolean isCurrentTrackInList = false;
				int pos = -1;
				if (playlist != null && audioService != null) {
					isCurrentTrackInList = playlist.isSamePlaylist(audioService.getPlaylist());
					pos = playlist.getCurrentIndex();
				}
				if (isCurrentTrackInList && pos != -1) {
					intent = new Intent(this, Podcast27500_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", pos);
					Podcast27500_PlaylistManager.setCurrentPlaylist(playlist);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position and playback state are saved before the playlist is rebuilt
				// from the resource arrays.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast27500");
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.share: {
				msg = "";
				// Prefers the service's now-playing text plus the current item's uri. For example,
				// text T and uri U give listening_to(T) + " " + U. Text equal to the no_track
				// string is ignored. Without a current track in the service, the local playlist's
				// current item goes through describeItem; an empty result falls back to the
				// station name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingUrl = audioService.getCurrentItem();
					if (nowPlayingUrl != null) {
						if (msg.length() > 0) {
							msg = msg + " ";
						}
						msg = msg + nowPlayingUrl.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem nowPlaying = playlist.getCurrentItem();
						msg = describeItem(nowPlaying);
					}
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ActivityIdResolver.getName(this, defaultStationId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				consumed = true;
				break;
			}
			// The repeat entries apply the mode without a toast and count as handled only when a
			// playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Any intent chosen above is started once here; unhandled items fall through to super.
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playback state are written on every pause, so they are stored
		// before the screen can be killed.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For each info field, its heading, divider line and text are shown together when the text
		// is non-empty and hidden together otherwise; a missing title shows the track_has_no_title
		// string instead.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text is laid out; scrolling
						// at once would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// With no pending track, such as after the fetch already finished, the progress dialog
			// is swapped for the info dialog built from the fields already held.
			if (id == 3) {
				final AudioItem track = pendingTrack;
				if (track != null) {
					// Live streams: query the Shoutcast status page
					if (track.type.isLiveStream()) {
						// hasNewHtml is false when this uri's last status lookup failed, so the
						// query is skipped and only the track's own title and description are
						// shown.
						if (hasNewHtml(track.uri)) {
							pendingTrack = track;

							TrackInfoListener listener = new TrackInfoListener() {
								@Override
								public final void onTrackInfo(ShoutcastInfo streamInfo) {
									// A null result records the uri as bad so the next request for
									// this stream skips the query.
									if (streamInfo != null) {
										showTrackInfo(track, streamInfo);
									} else {
										lastBadHtml = track.uri;
										showTrackInfo(track, ShoutcastInfo.empty());
									}
								}
							};

							StreamInfoTask infoTask = new StreamInfoTask(listener);
							pendingMetadataTask = infoTask;
							infoTask.execute(track.uri);
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						pendingTrack = track;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(final ShoutcastInfo info) {
								// The pending fields are cleared at once; dialog work is posted to
								// the main thread. Fetched tags fill title, album, artist and
								// year, the status text is left empty, and a null description
								// becomes "".
								pendingMetadataTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if (info != null) {
												trackInfoTitle = info.getSongTitle();

												trackInfoAlbum = info.album;
												trackInfoArtist = info.artist;
												trackInfoYear = info.year;
												trackInfoShoutcast = "";
												String description = track.description;
												if (description == null) {
													description = "";
												}
												trackInfoDescription = description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											} else {
												Toast.makeText(Podcast27500.this, R.string.unable_to_load_track_info, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};
						// Bundled asset: read tags from the asset file
						if (track.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(listener);
							pendingMetadataTask = infoTask;
							try {
								String trackUri = track.uri;
								// The asset path gets the playlist folder as a prefix when one is
								// set. For example, folder "pods" and uri "a.mp3" open
								// "pods/a.mp3".
								String needSubPath = playlist != null ? playlist.folder : null;
								if (needSubPath != null && !"".equals(needSubPath)) {
									trackUri = needSubPath + "/" + trackUri;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackUri);
								infoTask.execute(afd);
							} catch (IOException e) {
	        					e.printStackTrace();

								pendingMetadataTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Podcast27500.this, R.string.unable_to_load_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask infoTask = new RemoteInfoTask(listener);
							pendingMetadataTask = infoTask;
							infoTask.execute(track.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showDialog(2);
                                showingTrackInfo = true;
                            }
                        });
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible = false;
		// "Go to current track" is visible only when the service holds this playlist and it has a
		// current index, matching the check in onOptionsItemSelected.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist playlist = this.playlist;
			if (playlist != null && audioService != null) {
				boolean isCurrentTrackInList = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				visible = isCurrentTrackInList && pos != -1;
			}

			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the context menu groups passed through
		// requestStorageForRingtone and map to the ringtone, notification and alarm types. The
		// pending request is cleared in every case, including denial and unknown codes.
		switch (requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists, the manager's saved status picks the next step: EXPANDED
		// rebuilds from resources, SAVED reloads with a one-day age limit, and any other status
		// does nothing.
		if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast27500_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is absent and onCreate falls back to 0.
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
	public void onStart() {
		super.onStart();

		// The default play mode is re-read from preferences each time the screen starts.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding runs only when the service is neither bound nor already requested, so repeated
		// onStart calls do not stack bindings.
		if (!audioBound && !audioStartRequested) {
			audioStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			// The cache service is started before it is bound, so it keeps running as a started
			// service after onStop unbinds.
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, 0x41);
		} else if (cacheBound && audioCache != null) {
			audioCache.selectFile("audio_cache.dat");
			audioCache.preload("Podcast27500_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so each start and stop pair registers and unregisters exactly once.
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is busy loading, expanding or
		// saving it.
		if (playlistExpandable && !Podcast27500_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens even when the bind is still only requested, so a pending connection
		// does not leak past onStop.
		if (audioBound || audioStartRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// The cache save is requested while audioCache is still set, before the unbind below
		// clears it.
		AudioCacheService.requestSave(this, audioCache);
		if (cacheBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCache = null;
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

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

// Other Methods

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// cancelling goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, accepting it only within
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.action.LOAD", null, this, Podcast27500_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27500_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The request is stored first so later callbacks know what to apply. Without the storage
	 * permission, the user either sees a rationale dialog or gets the system request directly,
	 * with the group number as request code. When the permission is already held, the ringtone is
	 * set at once and the pending request is cleared.
	 */
	private void requestStorageForRingtone(int requestCode, int adapterPosition) {
		pendingRequestType = requestCode;
		pendingTrackIndex = adapterPosition;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							// Any button other than positive, including negative, drops the
							// pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast27500.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(adapterPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(adapterPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system page for granting write-settings access to this package, under request code
	 * 50; onActivityResult continues the flow when the user returns.
	 */
	private void requestWriteSettingsForRingtone(int requestCode, int adapterPosition) {
		pendingRequestType = requestCode;
		pendingTrackIndex = adapterPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
						startActivityForResult(intent, 50);
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets the manager's current playlist to one built with only the name, modes and detail class.
	 * The resource array ids and the file name travel in the intent, with SAVE_AFTER_EXPANDING
	 * set. The refresh spinner is shown until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27500_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast27500/podcast_playlist_20";

		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast27500_Episode";
		Podcast27500_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27500_track_files);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27500_track_titles);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27500_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27500_track_types);

		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27500_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created on the first call and only updated afterwards; the cache is
		// passed on only when bound.
		RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
		if (rawAdapter == null) {
			rawAdapter = new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast27500);
			recyclerView.setAdapter(rawAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) rawAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) {
					adapter.setCache(audioCache);
				}
			}
		}

		restoreScrollPosition();
		// Autoplay needs the service; without it the flags are left for onServiceConnected.
		// pendingAutoPlay here also requires stopped, or paused on another playlist. When neither
		// flag is set the method returns early without touching them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean canPlayTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canPlayTrack)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean canPlayTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canPlayTrack)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.action.SAVE", null, this, Podcast27500_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast27500_playlist.json");
		// The playlist is passed to the manager through its static current playlist, which the
		// SAVE action then writes to the JSON file.
		Podcast27500_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreScrollPosition() {
		// The first fully visible row saved by savePlaybackState is scrolled back into view, with
		// 0 when none is saved.
		int firstVisiblePosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned when no row is fully visible or the list is empty, is stored
			// as 0. commit writes synchronously, so the values are on disk before onPause returns.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						int pos = playlist.getCurrentIndex();
						editor.putInt("currentTrack", pos);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whatever its playback state; the receivers
	 * and the prev/next buttons use it to decide whether to involve the service.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable, so only a reported PHONE_TYPE_NONE
		// blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasNewHtml(String fileUri) {
		// False for a null uri and for the uri whose last lookup failed; true for anything else.
		boolean isNew = false;
		if (fileUri != null && !fileUri.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * The pending fields are cleared immediately and all dialog work is posted to the main thread.
	 * info is compared by reference with ShoutcastInfo.empty(), so only real status results fill
	 * the Shoutcast block.
	 */
	private void showTrackInfo(final AudioItem pendingTrack, final ShoutcastInfo info) {
		pendingMetadataTask = null;
		this.pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the track title, two line
						// separators, then the song. The status block lists online or offline
						// (status non-zero is online), current and unique listeners, peak, maximum
						// and bitrate, one per line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = pendingTrack.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = pendingTrack.title;
						}

						String trackInfoShoutcastMsg = "";
						trackInfoShoutcastMsg = trackInfoShoutcastMsg + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine;
						trackInfoShoutcastMsg = trackInfoShoutcastMsg + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						trackInfoShoutcastMsg = trackInfoShoutcastMsg + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						trackInfoShoutcastMsg = trackInfoShoutcastMsg + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						trackInfoShoutcastMsg = trackInfoShoutcastMsg + getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = trackInfoShoutcastMsg;
						trackInfoDescription = pendingTrack.description;
						trackInfoScrollY = 0;
					} else {
						trackInfoTitle = pendingTrack.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = pendingTrack.description;
						trackInfoScrollY = 0;
					}
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(pendingTrack.uri);
				}
			});
		}
	}

	/**
	 * Passes a new playlist to the service while keeping what is playing. A different playlist
	 * returns early and leaves the service alone. A same playlist keeps the old index if that row
	 * still holds the service's current item; otherwise the item is looked up by identity, then by
	 * uri. For example, if the current item moved to row 5, index becomes 5. The service's state
	 * is then copied over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.isLoggingEnabled();
				if (oldPlaylist != newPlaylist) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Builds "Title (Artist, Event, date) uri". Missing parts are left out along with their
	 * commas, and the brackets are omitted when all three are empty. Without a title only the uri
	 * is used. The result is wrapped in the listening_to string; with neither it is empty.
	 */
	private String describeItem(AudioItem item) {
		String msg = "";
		if (item != null) {
			String subject = item.title;
			String url = item.uri;
			if (subject != null && subject.length() > 0) {
				msg = subject;
				String artist = item.artist;
				String event = item.album;
				String date = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasEvent = event != null && event.length() > 0;
				boolean hasDate = (date != null) && (date.length() > 0);
				if (hasArtist || hasEvent || hasDate) {
					msg = msg + " (";
					if (hasArtist) {
						msg = msg + artist;
						if (hasEvent) {
							msg = msg + ", " + event;
						}
						if (hasDate) {
							// DateParser's result is formatted as a date only, with abbreviated
							// month and weekday names, following the device locale.
							Date d = DateParser.parse(date);
							msg = msg + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasEvent) {
						msg = msg + event;
						if (hasDate) {
							Date d = DateParser.parse(date);
							msg = msg + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						msg = msg + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}
					msg = msg + ")";
				}
				if (msg.length() > 0) {
					msg = msg + " ";
				}
				msg = msg + url;
			} else if (url != null && url.length() > 0) {
				msg = item.uri;
			}
		}
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * The text is kept in statusText so it is saved with the instance state and shown again after
	 * recreation.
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

	private void playTrack(int adapterPosition) {
		// The current index is set first, so the playlist handed to the service already points at
		// the chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(adapterPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(adapterPosition);
		}

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", adapterPosition);

				// A resume position saved in the cache is sent as SEEK_TO, so playback continues
				// where it stopped; a negative value sends no seek.
				if (audioCache != null) {
					int seekPos = audioCache.getProgress(track.uri);
					if (seekPos >= 0) {
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);
					}
				}

				startService(intent);
				trackTitleView = null;

				// When the service is not bound yet, the same play intent is used to bind it, and
				// onServiceConnected finishes the setup.
				if (!audioBound) {
					audioStartRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setAsRingtone(int adapterPosition, int ringtoneType) {
		// Checks run in this order: mounted storage, playlist, valid row, not a live stream, and
		// for ringtones only a phone-capable device. The work then goes to SetRingtoneService with
		// the item, its folder and the type; the outcome is broadcast to SetRingtoneReceiver.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(adapterPosition)) {
					track = playlist.getItem(adapterPosition);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setAsRingtone receives and throws
	 * IllegalArgumentException for any other.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int res;
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
		}
		return getString(res);
	}

	/** The repeat mode saved by setRepeatMode, or OFF when none is saved */
	private Playlist.RepeatMode getSavedRepeatMode() {
		String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The mode goes to the service and the playlist and is saved under REPEAT_MODE, where
	 * getSavedRepeatMode reads it back by enum name. One Toast is reused, so quick taps replace
	 * its text instead of queuing toasts.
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

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * When the refresh item does not exist yet, only refreshInProgress is set; onCreateOptionsMenu
	 * applies it later, and it survives recreation as "StartProgressWhenActionReady".
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Background pass over the playlist that brings the cache entries in line with the files on
	 * disk and with the service's playback. It returns whether anything changed, and onPostExecute
	 * redraws the rows only in that case and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			// Read once, so onStop nulling the cache service, onDestroy nulling the audio service
			// or a newly loaded playlist does not change them under the loop.
			final Playlist playlist = Podcast27500.this.playlist;
			final AudioCacheService audioCache = Podcast27500.this.audioCache;
			final AudioService audioService = Podcast27500.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCache != null) {
				boolean writable = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used for
					// comparison; playlistIsCurrent still guards every step that depends on the
					// current track.
					AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int n = 0; n < count; n++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String fileUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (audioCache.hasEntry(fileUri)) {
								CacheItem cacheItem = audioCache.getCacheItem(fileUri);
								// An entry marked available whose file is missing, or cannot be
								// checked because storage is unavailable, is marked unavailable. A
								// DOWNLOADED entry not marked available becomes available if its
								// file exists and is reset to NONE if it does not.
								if (cacheItem.available) { // Marked available: check the file still exists
									boolean exists = false;
									if (writable && audioCache != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											File file = new File(audioCache.getFilePath(fileName));
											exists = file.exists();
										}
									}
									if (!exists) {
										audioCache.setAvailable(fileUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Not available but downloaded anyway
									boolean exists = false;
									if (writable && audioCache != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											File file = new File(audioCache.getFilePath(fileName));
											exists = file.exists();
										}
									}
									if (exists) {
										audioCache.setAvailable(fileUri, true);
									} else {
										audioCache.setState(fileUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed,
								// skipping live streams and non-remote items. PLAYING or STREAMING
								// entries that are not the service's current track are set to
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCache.download(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playlistIsCurrent || !isCurrentTrack) {
										audioCache.setState(fileUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; other service states leave the entry as it
							// is.
							if (playlistIsCurrent && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCache.setState(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCache.setState(fileUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCache.setState(fileUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service there is no current track to compare against, so only the
					// file existence checks run.
					int count = playlist.size();
					for (int n = 0; n < count; n++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String fileUri = item.uri;
							if (audioCache.hasEntry(fileUri)) {
								CacheItem cacheItem = audioCache.getCacheItem(fileUri);
								if (cacheItem.available) { // Marked available: check the file still exists
									boolean exists = false;
									if (writable && audioCache != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											File file = new File(audioCache.getFilePath(fileName));
											exists = file.exists();
										}
									}
									if (!exists) {
										audioCache.setAvailable(fileUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Not available but downloaded anyway
									boolean exists = false;
									if (writable && audioCache != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											File file = new File(audioCache.getFilePath(fileName));
											exists = file.exists();
										}
									}
									if (exists) {
										audioCache.setAvailable(fileUri, true);
									} else {
										audioCache.setState(fileUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cache = audioCache;
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every playback broadcast unless the service holds this playlist, so events for
	 * another playlist never touch these rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

				// A state change redraws all rows so each can show the new playing or paused
				// marker.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// Position broadcasts move the seek bar and time label directly, in addition
					// to the polling done by progressUpdater.
					int seekPos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPos);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPos));
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				// Service errors replace the status text, which is then saved and restored with
				// the instance state.
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Status changes redraw every row; a download or already-cached result redraws only
			// when its uri belongs to this playlist.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOfUri(fileUri) != -1) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// The deletion toast is shown only for uris in this playlist.
				if (fileUri != null && fileUri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(fileUri);
					if (index != -1) {
						Toast.makeText(Podcast27500.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (fileName != null) {
					// A load of either cache file this screen selected restarts the sync and
					// redraws; loads of other files are ignored.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27500_cache.dat")) {
						if (cacheSyncTask != null) cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast27500.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes and unregistered in onStop.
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
	 * Handles the playlist manager's answers, swapping in loaded or expanded playlists and keeping
	 * the refresh spinner in step with the expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean startPlaying = false;

			// startPlaying is computed before the field is replaced, so it compares against the
			// previous playlist. A loaded playlist gets the saved repeat mode and the screen's
			// shuffle mode. It is saved again right after loading.
			if ("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist restoredPlaylist = Podcast27500_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is reconciled before the rows are redrawn, so the adapter shows
					// the current index carried over from the service.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded playlist is written back through the manager, as described in the
					// comment above this branch.
					savePlaylist();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the playlist from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist, except no explicit save, since
				// expandPlaylist already asked for SAVE_AFTER_EXPANDING; the spinner is hidden
				// whether or not a playlist came back.
				startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist restoredPlaylist = Podcast27500_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev430593.app473830.Podcast27500.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string is turned back into the enum with valueOf, which throws
					// IllegalArgumentException for a name with no matching constant; only
					// ERROR_EXPANDING hides the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						default:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
}
