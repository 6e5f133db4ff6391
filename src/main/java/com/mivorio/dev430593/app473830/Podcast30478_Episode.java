/*
 * Shows one podcast episode from a playlist (title, track number, relative date, description,
 * artist) and drives its playback and offline caching through two bound services. onStart loads
 * the track, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so the service references are
 * non-null only between those calls and after their connections arrive. The connections, receivers
 * and menu handlers share trackIndex, playlist and the two service references, and they refresh
 * the screen through loadTrack, updateSeekBar, syncWithService, setStatusText and updateMenuItems.
 * Play, pause and stop reach AudioService as intents, while download, cancel and delete call
 * AudioCacheService directly when it is bound and otherwise send it an intent.
 */
package com.mivorio.dev430593.app473830;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app473830.AudioService.PlaybackState;
import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity hooks at the end of the class (layout, toolbar, analytics, parent lookup) customise
 * MivorioActivity; everything above them serves the single episode identified by playlist and
 * trackIndex.
 */
public class Podcast30478_Episode extends MivorioActivity {
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Gates the download and download-and-play context entries, and in onPrepareOptionsMenu the
	 * download, cancel and delete options; while it is false those options are hidden whatever the
	 * cache state.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Stays -1 until onCreate resolves it through ActivityIdResolver; loadTrack turns it back into
	 * a name for the "Show Track" event label.
	 */
	int analyticsId = -1;
	/**
	 * Index of the shown episode in playlist, -1 while nothing is loaded. loadTrack sets it only
	 * after playlist.getItem returns an item, so an invalid index leaves the previous value in
	 * place.
	 */
	private int trackIndex = -1;
	/**
	 * May be swapped for the AudioService's own instance when isSamePlaylist matches, so the
	 * current index and state are then shared with the service.
	 */
	private Playlist playlist;

	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters the three receivers on it, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * cacheBindRequested is set before bindService so a second onStart does not bind twice;
	 * cacheBound turns true only in the connection callback.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder holds a reference that can yield null, which the check below handles;
			// cacheBound is still set to true in that case.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				// The same two calls are repeated in onStart when the cache is already bound, so
				// both cache files are selected on every visible start.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30478_cache.dat");

				// Cache state can only be read now, so the status label and saved position are
				// refreshed here rather than in loadTrack, which may have run before binding.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// The saved position is restored only when the audio service is not on
						// this track; otherwise updateSeekBar and POSITION_CHANGED keep the bar on
						// the live position.
						if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentIndex != trackIndex))
							restoreDownloadProgress(item.uri);
					}

					// Download, cancel and delete visibility depend on cache state that was
					// unknown until this connection.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private boolean serviceBindRequested;
	private boolean serviceBound;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            // Returning here leaves serviceBound false, so a later startAndBindService will bind
            // again.
            if (audioService == null)
            	return;
			serviceBound = true;

			updateSeekBar();

			if (playlist != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is handed this playlist with player
				// type 2, the value every intent and check in this class uses.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					//Service doesn't have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						//The playlist on the service is the same, so update my local view
						playlist = servicePlaylist;
					} else {
						// A different playlist on the service is replaced only when it is not
						// preparing, playing or paused, so opening an episode never interrupts
						// other audio.
						if ((servicePlaylist.state != PlaybackState.Preparing)
								&& (servicePlaylist.state != PlaybackState.Playing)
								&& (servicePlaylist.state != PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				//Force menu rebuild
				supportInvalidateOptionsMenu();

				// Reopening the screen while this exact item is paused starts the blinking
				// current-time text that marks the paused state.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null)
						if (item.isSameAs(audioService.getCurrentItem()))
							startBlinking();
				}
			}
			else {
				// With no local playlist the activity adopts the service's playlist, but only if
				// the service runs player type 2 and the playlist was started from this activity
				// class, matched by full class name or by its classNameFragment.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					if (audioService.playerType == 2) {
						String activityClassName = Podcast30478_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
							//This playlist is playing, so show it
							playlist = servicePlaylist;

							// Shows whatever track the service is currently on.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called only when the service process goes away; an orderly unbind in onStop clears the
		// same fields itself.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Looked up lazily by the progress handler and hideDownloadProgress, so it stays null until a
	 * download event or a track load needs it.
	 */
	private ProgressBar downloadProgress;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Only used to post the delayed status restore after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped by every BlinkTimer tick; the current-time text shows when it is true and turns
	 * INVISIBLE otherwise.
	 */
	private boolean blinkVisible;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;

	/**
	 * All four are assigned in onCreateOptionsMenu and stay null before the menu exists, which is
	 * why every updater checks them for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	
	/**
	 * Starts as STREAM but onStart overwrites it with PodcastPreferences.getDefaultPlayMode, and
	 * the play button and MENU_PLAY pass it to startPlayback.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback in the preferred mode and logs a play event; it is also set on the buttons
	 * container while nothing plays.
	 */
	final class PlayClickListener implements android.view.View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	        startPlayback(playerType);
	        
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30478");
	    }
	}

	/**
	 * Set on the pause button and on the buttons container while the track plays, so tapping the
	 * controls area toggles.
	 */
	final class PauseClickListener implements android.view.View.OnClickListener {
	    @Override
	    public void onClick(View v) {
	    	pausePlayback();
	    }
	}

	/**
	 * startService keeps AudioService running after this activity unbinds; binding happens only
	 * once, and when already bound the seek bar is refreshed now because no connection callback
	 * will follow.
	 */
	private void startAndBindService(Intent serviceIntent) {
		startService(serviceIntent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	/**
	 * Chooses how to play the shown item: local, bundled and live items play directly; remote
	 * items play from the cache when cached, stream when STREAM is requested, and otherwise start
	 * a download. Nothing happens without a playlist, a valid trackIndex and an item.
	 */
	private void startPlayback(PlayerType requestedPlayerType) {
		if (playlist == null)
			return;
	    
		if (!playlist.isValidIndex(trackIndex))
			return;

		// The service must hold this playlist before the PLAY intent arrives, because the intent
		// carries only trackIndex.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		int progress;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		// Local, bundled and live-stream items play straight away without any cache check.
		if (!item.isLocalFile() && !item.isAsset() && !item.type.isLiveStream())
		{
			// A remote check also applies here, so items that are not local, bundled, live or
			// remote do nothing.
			if (!item.type.isLiveStream() && item.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isCached(item.uri)) {
						Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

						// The intent seeks to the seek bar's current value, e.g. a bar at 90000
						// with a max of 1800 * 1000 resumes 90 seconds into the file; the same
						// value is saved to the cache.
						progress = getSeekPosition();

						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);

						audioCacheService.setProgress(item.uri, progress);

						// The label defaults to PLAYING for a cached file and switches to
						// STREAMING only when the service is already streaming this same file.
						CacheState status = CacheState.PLAYING;
						if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							status = CacheState.STREAMING;
						setStatusText(status);
						startAndBindService(intent);
					} else {
						// Uncached and streaming requested: the label is STREAMING unless the
						// service is already playing this file from the cache.
						if (requestedPlayerType == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

							progress = getSeekPosition();

							intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);

							audioCacheService.setProgress(item.uri, progress);

							CacheState status = CacheState.STREAMING;
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isPlayingFromCache())
								status = CacheState.PLAYING;
							setStatusText(status);
							startAndBindService(intent);
						} else {
							if (isDownloadable(item.uri))
							{
								if ((item.uri != null) && (item.uri.length() > 0)) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										boolean result = audioCacheService.download(item.uri, true);
										if (!result) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
				else {
					// A remote item with no bound cache service cannot be checked, so it is not
					// played even for a STREAM request.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			// The position is saved to the cache only when the cache is bound, but the PLAY intent
			// is sent either way.
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

			progress =  getSeekPosition();

			intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);

			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, progress);

			setStatusText(CacheState.PLAYING);
			startAndBindService(intent);
		}

	}

	/**
	 * Looks up the controls lazily and shows exactly one of play or pause; the container's click
	 * listener is swapped so a tap there does the opposite of the current state.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		if (this.playButton == null)
 		   this.playButton = (ImageButton)findViewById(R.id.play);

		if (this.pauseButton == null)
		   this.pauseButton = (ImageButton)findViewById(R.id.pause);

		if (this.buttonsView == null)
		   this.buttonsView = findViewById(R.id.buttons);

		if (this.buttonsView != null) {
	    	this.buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (this.playButton != null)
 		   this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (this.pauseButton != null)
		   this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * True for every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STREAMING,
	 * PAUSED, CANCELLED and ERROR all allow a new download; false while the cache is unbound.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState state = audioCacheService.getState(fileName);

		return ((state != CacheState.QUEUED) &&
				(state != CacheState.DOWNLOADING) &&
				(state != CacheState.DOWNLOADED) &&
				(state != CacheState.PLAYING));
	}

	/**
	 * True when the service holds the same playlist as this screen, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only the position is zeroed; the max and the total time text are left as they were.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}
	
	/**
	 * True only in the DOWNLOADING state; QUEUED does not count here.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getState(fileName);

		return (status == CacheState.DOWNLOADING);
	}

	/**
	 * Compares the playlist's own current index with the shown track; when the playlist is the
	 * service's instance, that is the track the service is on.
	 */
	private boolean isOnCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True for QUEUED or DOWNLOADING, the states in which a cancel is offered; false while the
	 * cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getState(fileName);

		return (status == CacheState.QUEUED) ||
				(status == CacheState.DOWNLOADING);
	}

	/**
	 * A null or empty name never matches, so broadcasts without a file name are ignored, even when
	 * the shown item's uri is empty too.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri());
	}

	/**
	 * Yields NONE while the cache is unbound, so loadTrack then hides the download progress.
	 */
	private CacheState getCacheStatus(String fileName) {
		CacheState state = CacheState.NONE;
		
		if (audioCacheService != null)
			state = audioCacheService.getState(fileName);

		return state;
	}

	/**
	 * Lets a cache state take priority over a playback label: a playing track with cache state
	 * NONE shows PLAYING, while one in DOWNLOADED shows DOWNLOADED.
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState defaultStatus) {
		CacheState state = CacheState.NONE;

		if (audioCacheService != null)
			state = audioCacheService.getState(fileName);

		if (state == CacheState.NONE)
			state = defaultStatus;
		
		return state;
	}

	/**
	 * True when the service holds this playlist and its currentIndex equals trackIndex, whatever
	 * the playback state is, so paused and stopped tracks count too.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
	}

	/**
	 * Yields an empty string without a playlist or for an invalid trackIndex, which isCurrentFile
	 * never matches.
	 */
	private String getCurrentFileUri() {
		String fileName = "";

		if (playlist != null) {
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null)
				fileName = current.uri;
		}
		
		return fileName;
	}

	/**
	 * Brings the download, cancel and delete options in line with the cache state, changing only
	 * items whose visibility differs and invalidating the options menu once if anything changed.
	 * onPrepareOptionsMenu, which runs after that invalidation, applies the same rules but also
	 * requires downloadsEnabled.
	 */
	private void updateMenuItems() {
		boolean needUpdate = false;

		if ((audioCacheService != null) && (playlist != null)) {
			boolean show;
			boolean wasVisible;

			String fileName = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel are offered only for remote tracks that are not in the cache;
			// delete only for cached remote tracks.
			boolean isCurrentTrackStreamable = ((item != null) && item.isRemote() && !audioCacheService.isCached(fileName));
			
			if (downloadItem != null) {
				wasVisible = downloadItem.isVisible();

				// Download is shown only for an uncached remote track whose state still allows a
				// new download.
				show = isCurrentTrackStreamable && isDownloadable(fileName);
				if (wasVisible != show) {
					downloadItem.setVisible(show);
					needUpdate = true;
				}
			}

			if (cancelDownloadItem != null) {
				wasVisible = cancelDownloadItem.isVisible();
				show = isCurrentTrackStreamable && isQueuedOrDownloading(fileName);
				if (wasVisible != show) {
					cancelDownloadItem.setVisible(show);
					needUpdate = true;
				}
			}

			if (deleteItem != null) {
				wasVisible = deleteItem.isVisible();
				show = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
				if (wasVisible != show) {
					deleteItem.setVisible(show);
					needUpdate = true;
				}
			}
		}
		else {
			if (downloadItem != null)
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needUpdate = true;
				}

			if (cancelDownloadItem != null)
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needUpdate = true;
				}
			
			if (deleteItem != null)
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needUpdate = true;
				}
		}
		if (needUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Receives AudioService broadcasts: state changes update buttons, blinking and status;
	 * position changes move the seek bar and save the position; track changes follow the service;
	 * errors set the status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String newStateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerTypeIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.<AudioItem>getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				
				// Reacts only when the broadcast is for player type 2, the playlist's current
				// index is the shown track, and the broadcast item is that track; any other case
				// resets the controls because the service is busy elsewhere.
				if ((playerTypeIndex == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, since
					// valueOf throws for anything else and for null.
					setPlayPauseVisibility(PlaybackState.valueOf(newStateString) == PlaybackState.Playing);

					CacheState status = CacheState.NONE;
					
					PlaybackState state = PlaybackState.valueOf(newStateString);
					if (state == PlaybackState.Playing) {
						updateSeekBar();

						stopBlinking();

						status = resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING);

					} else {
						if (state == PlaybackState.Paused) {
							startBlinking();

							status = CacheState.PAUSED;
						} else {
							if (state == PlaybackState.Stopped) {
								resetSeekBar();
								stopBlinking();

								status = resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED);

							} else {
								// While preparing, a remote file that is not cached shows
								// "buffering"; the early return keeps setStatusText from
								// overwriting that message.
								if (state == PlaybackState.Preparing) {
									stopBlinking();

									if (playlist != null) {
										AudioItem item = playlist.getItem(trackIndex);
										if ((item != null) && item.isRemote()) {
											if ((audioCacheService == null) || !audioCacheService.isCached(item.uri))
												setStatusMessage(getString(R.string.buffering));
										}
									}

									return;
								}
								else {
									// Any other playback state leaves the status and menu
									// untouched.
									return;
								}
							}
						}
					}
					
					setStatusText(status);
					// The go-to-track option is updated only when playback actually starts.
					if (PlaybackState.valueOf(newStateString) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					// Another track or player is active, so this screen shows a stopped,
					// unblinking control set.
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlinking();
				}
			}
			else
				if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
					// Matches by file rather than index, and the saved position lets
					// restoreDownloadProgress put the bar back later.
					String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
					
					if (isCurrentFile(fileName)) {
						int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
						
						if (getSeekBar() != null) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						}
						
						if (audioCacheService != null)
							audioCacheService.setProgress(fileName, position);
					}
				}
				else
					if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					}
					else
						if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
		                    // The screen follows the service to its new track only while the
		                    // service plays this playlist and the index differs from the shown
		                    // one.
		                    int newIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
		                    
		                    if ((newIndex != trackIndex) && isPlaylistActive())
		                    	loadTrack(newIndex);
		                }
		                else
		                	if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
		                		// The error label is shown only while the audio service is bound.
		                		if (audioService != null) {
		                			setStatusText(CacheState.ERROR);
		                		}
		                	}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts and reacts only to those naming the shown track's uri,
	 * apart from LOADED, which names a cache file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// LOADED fires per cache file; either of the two files selected and preloaded in
				// the cache connection can change what is cached, so the menu is rebuilt.
				if (fileName != null)
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30478_cache.dat")) {
						//One of the cache files finished loading
						updateMenuItems();
					}
			} else {
				if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
					// A download starting for this track hides download and shows cancel.
					if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri()))
						updateMenuItems();
				} else {
					// A finished download and a file that was already cached are handled the same:
					// progress hidden, menu rebuilt, DOWNLOADED shown and stored.
					if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
						String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
						if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri())) {
							hideDownloadProgress();

							updateMenuItems();

							setStatusText(CacheState.DOWNLOADED);

							//Store the downloaded state, with the playback position when the player is on this track
							if ((fileName != null) && (audioCacheService != null) && (playlist != null)) {
								// Position -1 means the audio service is not on this track; then only
								// the state is stored and any saved position stays.
								int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

								if (position != -1)
									audioCacheService.setProgressState(fileName, position, CacheState.DOWNLOADED);
								else
									audioCacheService.setState(fileName, CacheState.DOWNLOADED);
							}
						}
					} else {
						// The "deleted" message stays for 4500 ms, after which the runnable
						// restores the real status and rebuilds the menu.
						if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
							String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
							if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri())) {
								setStatusMessage(context.getString(R.string.status_deleted));
								
								if (handler != null)
									handler.postDelayed(new Runnable() {
										// Status priority after the delay: PLAYING if the service
										// plays, then PAUSED, then whatever the cache reports for
										// the shown track.
										public void run() {
												if (audioService != null) {
													if (audioService.isPlaying())
														setStatusText(CacheState.PLAYING);
													else
														if (audioService.isPaused())
															setStatusText(CacheState.PAUSED);
														else
															if (audioCacheService != null)
																setStatusText(audioCacheService.getState(getCurrentFileUri()));
												}
												else {
													if (audioCacheService != null)
														setStatusText(audioCacheService.getState(getCurrentFileUri()));
												}

												updateMenuItems();
										}
									}, 4500);
								
								Toast.makeText(Podcast30478_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
							}
						} else
							if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
								String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
								
								if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri())) {
									setStatusText(CacheState.CANCELLED);
									updateMenuItems();
								}
						} else {
							// A non-empty ERROR_MESSAGE is shown inside the error_message string;
							// otherwise the generic ERROR label is used.
							if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
								String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

								if ((fileName != null) && (fileName.length() > 0) &&
										fileName.equals(getCurrentFileUri())) {
									String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
									if ((errorMessage != null) && (errorMessage.length() > 0))
										setStatusMessage(context.getString(R.string.error_message, errorMessage));
									else
										setStatusText(CacheState.ERROR);

									updateMenuItems();
								}
							} else {
								// STATUS_CHANGE names the file in the FILE extra rather than
								// FROM_URI, and STATUS must be the exact name of a CacheState
								// constant.
								if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
									String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");

									if ((fileName != null) && (fileName.length() > 0)) {
										if (fileName.equals(getCurrentFileUri())) {
											String statusText = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");

											if (statusText != null) {
												setStatusText(CacheState.valueOf(statusText));
												updateMenuItems();
											}
										}
									}
								}
							}
					}
				}
			}

		}
		}
	}

	/**
	 * Receives FileDownloader broadcasts for the shown track's uri: progress updates the text and
	 * bar, and cancel and error set the status and hide the bar; every handled case rebuilds the
	 * menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				
				if ((fileName != null) && (fileName.length() > 0)) {
					if (fileName.equals(getCurrentFileUri())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
										
						if (totalBytes > 0) {
							// Progress and max are both passed through toProgressUnits, so the bar
							// keeps the right ratio and hides once progress reaches the total.
							// With an unknown total (0 or less) only the byte count is shown and
							// the bar is left alone.
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progressKb = TimeFormatter.toProgressUnits(progressBytes);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

							if (downloadProgress != null) {
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(progressKb);
								// The bar hides once the converted progress reaches the converted
								// total.
								downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
							}
						}
						else {
							// With no total, only the byte count is formatted and the bar keeps
							// its last state.
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						// Rebuilt on every progress event so the cancel option appears as soon as
						// the download is under way.
						updateMenuItems();
					}
				}
			}
			else
				if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
					
					if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri())) {
						setStatusText(CacheState.CANCELLED);
						
						hideDownloadProgress();
						
						updateMenuItems();
					}
				}
				else {
					// Same message rule as the cache ERROR broadcast, plus hiding the progress
					// bar.
					if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
						String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

						if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri())) {
							String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
							if ((errorMessage != null) && (errorMessage.length() > 0))
								setStatusMessage(context.getString(R.string.error_message, errorMessage));
							else
								setStatusText(CacheState.ERROR);
							
							hideDownloadProgress();

							updateMenuItems();
						}
					}
				}
		}
	}

	/**
	 * Polls the service once per second while it plays and moves the seek bar when the service is
	 * on the shown track. The loop ends when the seek bar or service reference is null (onStop
	 * clears both) or when playback is neither playing nor paused.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null)
				return;

			if (audioService == null)
				return;

			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			// A position of 0 or less shows 0:00, so an unprepared player never shows a negative
			// time.
			if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					
					String text = TimeFormatter.formatTime(pos); 
					setCurrentTime(text);
				} else {
					seekBar.setProgress(0);
					
					setCurrentTime("0:00");
				}
			}

			// It reposts only while playing; after a pause the last position stays until playback
			// resumes and updateSeekBar starts the loop again.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Looks up the seek bar afresh and fills it from the live player when the service is prepared
	 * on this track, otherwise from the position saved in the cache; it then reattaches the drag
	 * listener and sets play or pause. It does nothing until the audio service is bound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null))
			return;

		boolean sameItem = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));

		if (audioService.isPrepared() && sameItem) {
			// The max comes from the player's duration here, whereas loadTrack sets it from
			// item.duration * 1000.
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0) {
				seekBar.setProgress(pos);
				
				setCurrentTime(TimeFormatter.formatTime(pos));
			}
			else {
				seekBar.setProgress(0);
				
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
			
			if (audioService.isPlaying()) {
				// Starts the one-second updater only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			if ((audioCacheService != null) && (item != null)) {
				int progress = audioCacheService.getProgress(item.uri);

				// A saved position of 0 or less, or none at all, starts the bar at 0:00.
				if (progress <= 0) {
					seekBar.setProgress(0);
					
					setCurrentTime("0:00");
				}
				else {
					seekBar.setProgress(progress);
					
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			} else
				seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count; the service seeks only when it is on this track, but the
				// position is always saved so that a later startPlayback resumes from it through
				// getSeekPosition.
				if (fromUser && (audioService != null)) {
					if (
							(playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex))
						audioService.seekTo(progress);
					
					setCurrentTime(TimeFormatter.formatTime(progress));

					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileUri(), progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Pause shows only while the service plays the shown track.
		setPlayPauseVisibility(audioService.isPlaying() && sameItem);
	}

	/**
	 * Any timing is left to BlinkTimer; this only starts it.
	 */
	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The stop happens only once currentTimeText has been looked up, and the text is then forced
	 * visible so stopping in the off phase does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeText != null) {
				blinkTimer.stop();
		
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick sets the current-time text from blinkVisible and then flips the flag, giving
	 * alternate visible and invisible phases.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Writes raw text, used for buffering, deleted, error and download-progress messages that have
	 * no CacheState label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label, so the state
	 * passed in must not be null.
	 */
	private void setStatusText(CacheState state) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null) {
			if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
				statusText.setText("");
			}
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Moves the seek bar to the position the cache saved for fileName, e.g. 90000 shows 1:30 if
	 * TimeFormatter formats milliseconds, and resets to 0:00 when the saved value is 0 or less; it
	 * does nothing while the cache is unbound.
	 */
	private void restoreDownloadProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			if (progress > 0) {
				seekBar = getSeekBar();

				if (seekBar != null) {
					this.seekBar.setProgress(progress);
					
					this.setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
			else
				resetSeekBar();
		}
	}

	/**
	 * Looked up lazily and only written when the view exists in the current layout.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(timeString);
	}

	/**
	 * Looked up lazily; the blink logic needs this same cached reference.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(timeString);
	}
	
	/**
	 * Caches the lookup; onStop clears the field so a new lookup follows the next start.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Yields 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Shows the item at index and makes it the current track, then refreshes status, download bar,
	 * time, saved position, menus and playback controls and logs a view event. An index with no
	 * item returns before anything changes.
	 */
	private void loadTrack(int index) {
		if (playlist == null)
			return;
		
		String title = "";
		String details = "";
		String artist = "";
		String dateRelative = "";
		
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		title = item.title;
		details = item.description;
		artist = (item.artist != null) ? item.artist : "";
		// A parseable date becomes an abbreviated relative span measured against now with minute
		// resolution; an unparseable date is shown as its raw text, and a missing one hides the
		// date view.
		if ((item.date != null) && (item.date.length() > 0)) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null)
				dateRelative = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateRelative = item.date;
		}
		else
			dateRelative = "";

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if ((trackIndex == -1) || (playlist == null)) {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		} else {
			// The track line is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// x_of_y.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((dateRelative == null) || (dateRelative.length() <= 0)) {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		} else {
			if (dateText != null) {
				dateText.setText(dateRelative);
				dateText.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// Only a null description gets the placeholder; an empty one is shown as empty.
			if (details == null)
				descriptionText.setText(getString(R.string.no_description));
			else
				descriptionText.setText(details);
		}

			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			// The heading, separator line and text are hidden together when there is no artist, so
			// no empty artist section remains.
			if ((artist == null) || (artist.length() <= 0)) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

		refreshCacheStatus(item.uri);

		// The progress bar stays only while the cache reports DOWNLOADING, which also covers
		// switching from a track that was downloading.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// The item duration is scaled by 1000 for the seek bar max, e.g. 1800 becomes 1800000; a
		// duration of 0 keeps the previous max and total time.
		if (item.duration > 0) {
			this.setTotalTime(TimeFormatter.formatDuration(item.duration));

			SeekBar seekBar = this.getSeekBar();
			if (seekBar != null)
				seekBar.setMax(item.duration * 1000);
		}

		// The saved position goes on the bar after the max is set, so a saved value larger than
		// the old max is not cut short.
		restoreDownloadProgress(item.uri);

		updateGotoTrackItem();

		updateMenuItems();

		// Updates play/pause, blinking and status from the service, since no state broadcast
		// follows a track switch made on this screen.
		syncWithService();

		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * Does nothing while the cache is unbound, leaving the previous status text.
	 */
	private void refreshCacheStatus(String fromUrl) {
		if (audioCacheService != null) {
			CacheState stateNew = audioCacheService.getState(fromUrl);
	
			this.setStatusText(stateNew);
		}
	}

	/**
	 * Go-to-track is shown when the service plays this playlist but on another track than the one
	 * shown; the menu is invalidated only when visibility really changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reads the playback state straight from the service and applies the same rules as the
	 * STATE_CHANGED handler; if the service is on another track it just shows play and stops
	 * blinking.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;

		if (!isCurrentTrackPlaying()) {
			setPlayPauseVisibility(false);
			stopBlinking();
			return;
		}

		setPlayPauseVisibility(audioService.isPlaying());

		CacheState status = CacheState.NONE;
		PlaybackState playbackState = audioService.getState();

		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();

			stopBlinking();

			status = resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING);

		} else {
			if (playbackState == PlaybackState.Paused) {
				startBlinking();

				status = CacheState.PAUSED;
			} else {
				if (playbackState == PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();

					status = resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED);

				} else {
					// As in the receiver, preparing shows "buffering" for uncached remote items
					// and returns so the status is not overwritten.
					if (playbackState == PlaybackState.Preparing) {
						stopBlinking();

						if (playlist == null)
							return;
						
						AudioItem item = playlist.getItem(trackIndex);
						if ((item != null) && item.isRemote()) {
							if ((audioCacheService == null) || !audioCacheService.isCached(item.uri))
								setStatusMessage(getString(R.string.buffering));
						}

						return;
					}
					else {
						return;
					}
				}
			}
		}
		
		setStatusText(status);
	}

    /**
     * A value of -1 means the text color is taken from the theme's toolbar_theme attribute; if
     * that attribute resolves to 0, toolbarColor keeps its earlier value. The result tints the
     * play and pause icons with SRC_IN and colors five text views.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
                toolbarColor = toolbarTextColor;
            }
        } else {
            toolbarColor = toolbarTextColor;
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }

		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
    }

    /**
     * Tint used by applyToolbarColor until a theme or swatch text color replaces it.
     */
    private int toolbarColor = -536870913;
    /**
     * Background color set on the controls and header when a swatch arrives.
     */
    private int toolbarSwatch;
    /**
     * A swatch of -1 leaves the backgrounds unchanged, but the text color is applied every time,
     * with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        if (toolbarColor != -1) {
            toolbarSwatch = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatch);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarSwatch);
        }

        applyToolbarColor(swatchTextColor);
    }

	/**
	 * Finishes the activity before running the default back handling.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		
		super.onBackPressed();
	}

	/**
	 * Handles the context menu built in onCreateContextMenu; every handled id returns true, and
	 * unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    Intent intent;
		
	    switch (item.getItemId()) {
	        case MENU_DOWNLOAD_AND_PLAY: {
	        	if (playlist == null)
	        		return true;
	        	
	        	AudioItem audioItem = playlist.getItem(trackIndex);
	        	if (audioItem == null)
	        		return true;

	        	// Android treats PendingIntents with the same request code and an equal intent as
	        	// one, so each download-and-play takes a fresh code from RequestCodes.next().
	        	int playRequestCode = RequestCodes.next();
	        	
	        	PendingIntent playIntent = Podcast30478.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, playRequestCode);

	        	// A bound cache service is called directly; otherwise an intent starts it with the
	        	// uri, the autoplay flag and the PendingIntent to run once the download completes.
	        	if (audioCacheService != null) {
        			audioCacheService.downloadFile(getCurrentFileUri(), false, true, playIntent);
	        	}
	        	else {
	                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
	                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
	                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
	                startService(intent);
	            }

				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30478");

	        	break;
	        }
	        
	    	case MENU_DOWNLOAD: {
	    		if (audioCacheService != null)
	    			audioCacheService.download(getCurrentFileUri(), false);
	    		else {
	            	intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
	    	        intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
	    	        startService(intent);
	    		}

	        	break;
	        }
	        
	    	// Cancel is sent only while the cache is bound; there is no intent fallback as for
	    	// download and delete.
	    	case MENU_CANCEL_DOWNLOAD: {
	    		if (audioCacheService != null)
	    			audioCacheService.cancelDownload(getCurrentFileUri());
	    		
	    		break;
	    	}
	        
	    	// Stream forces STREAM, while play uses the preferred mode from PodcastPreferences.
	    	case MENU_STREAM:
	    	case MENU_PLAY: {
	    		startPlayback(item.getItemId() == MENU_STREAM ? PlayerType.STREAM : playerType);
	    		
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30478");

	    		break;
	    	}

	    	case MENU_PAUSE: {
	    		if (isCurrentTrackPlaying())
	    			pausePlayback();
	    		break;
	    	}

	    	case MENU_STOP: {
	    		if (isPlaylistActive()) {
	    			intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
	    		}

	    		break;
	    	}

	    	// Rewinds the service and clears the saved position of the playlist's current item,
	    	// which is the service's track; the seek bar resets only when the shown track is that
	    	// track.
	    	case MENU_REWIND: {
	    		if (isPlaylistActive()) {
	    			audioService.seekTo(0);

	    			if (audioCacheService != null) {
	    				if (playlist != null) {
	    					AudioItem currentItem = playlist.getCurrentItem();
	    					if (currentItem != null)
	    						audioCacheService.setProgress(currentItem.uri, 0);
	    				}
	    			}

	    			if (getSeekBar() != null) {
	    				if (isCurrentTrackPlaying()) {
	    					seekBar.setProgress(0);
	    					
	    					setCurrentTime("0:00");
	    				}
	    			}
	    		}
	    		break;
	    	}

	    	// Same delete path as the options menu: a direct call when bound, otherwise a DELETE
	    	// intent to the cache service.
	    	case MENU_DELETE: {
	    		if (audioCacheService != null)
	    			audioCacheService.deleteCachedFile(getCurrentFileUri());
	    		else {
	    			intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
		            startService(intent);
	    		}

	        	break;
	    	}

	    	default:
	    		return super.onContextItemSelected(item);
	    }

	    return true;
	}

	/**
	 * Acts only when the service is on the shown track; PAUSED is stored in the cache before the
	 * PAUSE intent so the saved state is already in place when the broadcast comes back.
	 */
	private void pausePlayback() {
		if ((audioService == null) || (playlist == null))
			return;
		
		if ((playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex))) {
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);

			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Looks the bar up lazily so it can be hidden even before any progress event arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    /**
     * Skips ids already in the menu, so each entry appears once even if several conditions add it.
     */
    private static void addContextMenuItem(final ContextMenu menu, int itemId, int titleId) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. Local, non-remote or
     * cached items get play, pause and stop; uncached remote items get download, cancel, stream,
     * pause and stop; rewind and delete follow. With no bound cache or no playlist only the header
     * is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);

        if (menu == null)
        	return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) 
        {
        	AudioItem item = playlist.getItem(trackIndex);

        	if ((item == null) || !item.isRemote() || audioCacheService.isCached(getCurrentFileUri()))
        	{
	        	// Without the audio service only play can be offered, because pause and stop need
	        	// its state.
	        	if (audioService == null)
	        	{
	        		if (!isCurrentTrackPlaying() || ! audioService.isPlaying())
	        			addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	        	}
	        	else
	        	{
	        		if (!isCurrentTrackPlaying() || ! audioService.isPlaying())
	        			addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	
	        		if (isCurrentTrackPlaying() && audioService.isPlaying())
	        			addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

	        		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	        			addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
	        	}
        	}
        	else
        	{
	        	// Both download entries need downloadsEnabled and a state that allows a new
	        	// download.
	        	if (downloadsEnabled && isDownloadable(getCurrentFileUri()))
	    		{
		        	addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		        	addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
	    		}
				
				if (isQueuedOrDownloading(getCurrentFileUri()))
		        	addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				CacheState state = audioCacheService.getState(getCurrentFileUri());
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				if ((state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING)
						&& (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING)
						&& (state != CacheState.PAUSED))
		        	addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
	        	
	        	if (isCurrentTrackPlaying() && audioService.isPlaying())
        			addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

        		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	        		addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        	}
	        
	        // Rewind appears whenever the bar is past 0, but the handler acts only when the
	        // service plays this playlist.
	        if ((seekBar != null) && (seekBar.getProgress() > 0))
	        	addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			// Delete appears for any cached uri, including non-remote items whose uri is in the
			// cache.
			if (audioCacheService.isCached(getCurrentFileUri()))
	        	addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the go-to-track, download, cancel and delete items so they can be
     * toggled later without rebuilding; the share item is removed unless shareEnabled is set.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu outerMenu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.podcast_episode_options_menu, outerMenu);

        gotoTrackItem = outerMenu.findItem(R.id.goto_current_track);

        downloadItem = outerMenu.findItem(R.id.download);
        cancelDownloadItem = outerMenu.findItem(R.id.cancel_download);
        deleteItem = outerMenu.findItem(R.id.delete);
        
        if (!shareEnabled)
        	outerMenu.removeItem(R.id.share);
		else {
			MenuItem m = outerMenu.findItem(R.id.share);

			if (m != null) {
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (m != null) {
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					m.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

        return super.onCreateOptionsMenu(inflater, outerMenu, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the options menu; every case handled here returns true, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {

    		case R.id.delete: {
    			if (audioCacheService != null)
    				audioCacheService.deleteCachedFile(getCurrentFileUri());
    			else {
		        	Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
			        startService(intent);
    			}

    			return true;
	    	}
	    	
	    	case R.id.download: {
	    		if (audioCacheService != null)
	    			audioCacheService.download(getCurrentFileUri(), false);
	    		else {
	            	Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
	    	        intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
	    	        startService(intent);
	    		}

	        	return true;
	    	}
	    	
	    	case R.id.cancel_download: {
	    		if (audioCacheService != null)
	    			audioCacheService.cancelDownload(getCurrentFileUri());
	    		
	    		return true;
	    	}

	    	// Same rewind rules as the context menu entry.
	    	case R.id.rewind: {
	    		if (isPlaylistActive()) {
	    			audioService.seekTo(0);

	    			if (audioCacheService != null) {
	    				if (playlist != null) {
	    					AudioItem currentItem = playlist.getCurrentItem();
	    					if (currentItem != null)
	    						audioCacheService.setProgress(currentItem.uri, 0);
	    				}
	    			}

	    			if (getSeekBar() != null) {
	    				if (isCurrentTrackPlaying()) {
	    					seekBar.setProgress(0);
	    					
	    					setCurrentTime("0:00");
	    				}
	    			}
	    		}
	    		return true;
	    	}

	    	case R.id.stop: {
	    		if (isPlaylistActive()) {
	    			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
	    		}
	    		
	    		return true;
	    	}

			// Shares "title (artist, album, date) uri", leaving out missing parts; for example,
			// with no artist, an album of "Season 2" and a parseable date the text is the title,
			// then "(Season 2, " plus the short date and ")", then the uri. Without a playlist the
			// activity title is shared, and with an invalid track the text is empty.
			case R.id.share:
		    	Intent shareIntent;
			    String shareString = "";
				{
					shareString = getTitle().toString();
					
					if (playlist != null) {
						shareString = "";

						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackTitle = audioItem.title;
							shareString = trackTitle;
							
							String artist = audioItem.artist;
							String album = audioItem.album;
							String pubDate = audioItem.date;
							
							boolean hasArtist = (artist != null) && (artist.length() > 0);
							boolean hasAlbum = (album != null) && (album.length() > 0);
							boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
							
							if (hasArtist || hasAlbum || hasDate) {
								shareString += " (";

								if (hasArtist) {
									shareString += artist;
									if (hasAlbum)
										shareString += ", " + album;
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null)
											shareString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else {
									if (hasAlbum) {
										shareString += album;
										if (hasDate) {
											Date date = DateParser.parse(pubDate);
											if (date != null) {
												shareString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											}
										}
									}
									else if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											shareString += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										} 
									}
								}
								
								shareString += ")";
							}
							
							shareString += " ";
						    shareString += audioItem.uri;
						}
					}

			    	shareIntent = new Intent(Intent.ACTION_SEND);
			    	shareIntent.setType("text/plain");
			    	// The assembled text is wrapped in the listening_to string before it is sent
			    	// as plain text.
			    	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
				    startActivity(shareIntent);
				}

	    		return true;

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				
				startActivity(intent);

				return true;
			}
			
	    	// Jumps to the track the playlist reports as current; a -1 index or a missing playlist
	    	// shows a toast instead.
	    	case R.id.goto_current_track: {
	    		if (playlist != null) {
	        		int index = playlist.getCurrentIndex();
	        		if (index != -1) {
	        	   		loadTrack(index);

	                	return true;
	    			}
	    			else
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	}
	    		else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

	    		return true;
	    	}

    		default:
    	        return super.onOptionsItemSelected(item);
    	}
	}

    /**
     * Picks the playlist and track, binds both services, registers the receivers and updates the
     * seek bar; loadTrack may run here before the services connect, and the connection callbacks
     * fill in what needed them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast30478_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;

            // A track already shown, or restored in onCreate, takes priority over the launch
            // intent's TRACK_INDEX.
            if (trackIndex != -1)
                index = trackIndex;
            else {
                Intent launchIntent = getIntent();

                if (launchIntent != null) {
                    index = launchIntent.getIntExtra("TRACK_INDEX", index);
                }
            }

            if (index != -1)
                loadTrack(index);
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, which creates it through BIND_AUTO_CREATE;
        // startService is first called when playback starts.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and its binding importance follows this
        // activity through BIND_ADJUST_WITH_ACTIVITY.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30478_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null; onStop clears the fields so
        // each start registers them once.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Returns early until the audio service connects; its connection callback calls
        // updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Saves the cache before dropping the reference, then unbinds both services even if only a
     * bind was requested so a pending connection is cancelled.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        stopBlinking();

        // Clearing these forces fresh lookups on the next start and makes progressUpdater stop
        // rescheduling itself.
        statusText = null;
        seekBar = null;
    }

	/**
	 * Go-to-track shows when the service holds this playlist and its current index is set and
	 * differs from the shown track; the local trackIndex here is the playlist's index, not the
	 * field.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist == null) || (audioService == null))
				gotoTrackItem.setVisible(false);
			else {
				boolean show = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(show && (trackIndex != -1) && (trackIndex != this.trackIndex));
			}
		}

		// Same visibility rules as updateMenuItems, with downloadsEnabled also required.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {

			String fileName = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isCurrentTrackStreamable = ((item != null) && item.isRemote() && !audioCacheService.isCached(fileName));
			
			if (downloadItem != null) {
				downloadItem.setVisible(isCurrentTrackStreamable && isDownloadable(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCurrentTrackStreamable && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Saved under "Track" and read back in onCreate.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

    /**
     * Supplies the layout MivorioActivity inflates; it must contain the music_controls stub that
     * onCreate inflates.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

	/**
	 * Loads the banner again into the same content layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Used for analytics naming; the play handlers call it without using the result.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30478_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reachability is decided by the shared parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Adopts the manager's current playlist if there is one, then loads TRACK_INDEX; without that
	 * extra the shown track stays, even if the playlist was replaced.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null)
			return;
		setIntent(intent);

		Playlist newPlaylist = Podcast30478_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null)
			playlist = newPlaylist;

		int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index == -1) {
			return;
		}

		loadTrack(index);
	}

	/**
	 * Inflates the controls, wires the play, pause and container views for clicks and long-press
	 * menus, restores the saved track index and sets the volume stream. With a fresh activity the
	 * playlist field is still null here, so the restored index is applied by onStart, which
	 * prefers trackIndex over the launch intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30478_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout instead of taking one from
		// the stub; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		   this.playButton = (ImageButton)findViewById(R.id.play);

		if (this.playButton != null) {
	    	this.playButton.setOnClickListener(playClickListener);
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
		   this.pauseButton = (ImageButton)findViewById(R.id.pause);

		if (this.pauseButton != null) {
	    	this.pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null)
		   this.buttonsView = findViewById(R.id.buttons);

		if (this.buttonsView != null)
			registerForContextMenu(this.buttonsView);
			
        // Resolved once per instance from the package-qualified name.
        if (analyticsId == -1)
            analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830." + "Podcast30478");

        if (savedInstanceState != null) {
            //Restore the track saved by this class
        	trackIndex = savedInstanceState.getInt("Track");

            if (this.playlist != null) {
            	if (trackIndex != -1)
            		loadTrack(trackIndex);
            }
        }

        if (this.playlist != null) {
        	if (trackIndex == -1) {
		        Intent launchIntent = getIntent();
		        if (launchIntent != null) {
		            int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
		
		            playlist = Podcast30478_PlaylistManager.getCurrentPlaylist();
		
		            loadTrack(index);
		        }
        	}
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the text color from the theme until a swatch arrives.
        applyToolbarColor(-1);
	}
}
