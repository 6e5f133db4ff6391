/*
 * Drives the screen for one podcast episode: it shows the details of one playlist track, controls
 * its playback through a bound audio service, and downloads, cancels or deletes its cached copy
 * through a bound cache service. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it. The receivers turn service events into seek bar, status
 * text, download progress and menu updates. The shared state is the playlist, trackIndex and the
 * two service references, and any of these may be null or unset at any moment. loadTrack is the
 * single place that switches the shown track and refreshes every dependent view.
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

public class Podcast20699_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it, and is then used only to build the analytics label in
	 * loadTrack.
	 */
	int pageId = -1;
	
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and from which onCreate reads
	 * it back.
	 */
	private static final String SAVED_TAG_TRACK = "Track";
	
	/**
	 * While this is false, onPrepareOptionsMenu hides the download, cancel and delete items, and
	 * the context menu offers no download entries.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Every receiver checks that a
	 * broadcast URI is non-empty before comparing it with this value, so an empty result never
	 * matches an event.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				return track.uri;
			}
		}
		
		return "";		
	}
	
	/**
	 * A null or empty name never matches, even when getCurrentFileUri also returns "".
	 */
	private boolean isCurrentFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			String currentFile = getCurrentFileUri();
			if (fileName.equals(currentFile)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Does nothing until the cache service is bound, so the status text keeps its previous value.
	 */
	private void updateStatus(String fileName) {
		if (cacheService != null) {
			CacheState cacheState = cacheService.getState(fileName);
			setStatusText(cacheState);
		}
	}
	
	/**
	 * The cache service's state takes priority, and altState is used only when that state is NONE
	 * or the service is unbound. For example, DOWNLOADED with altState PLAYING yields DOWNLOADED,
	 * while NONE with PLAYING yields PLAYING.
	 */
	private CacheState resolveCacheState(String fileName, CacheState altState) {
		CacheState cacheState = CacheState.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getState(fileName);
		}
		
		if (cacheState != CacheState.NONE) {
			return cacheState;
		}
		
		return altState;
	}
	
	/**
	 * Gives NONE when the cache service is unbound, so callers cannot tell "unbound" apart from
	 * "not cached".
	 */
	private CacheState getCacheState(String fileName) {
		if (cacheService != null) {
			return cacheService.getState(fileName);
		}
		
		return CacheState.NONE;
	}
	
	private boolean isDownloading(String fileName) {
		if (cacheService == null) { return false; }
		return cacheService.getState(fileName) == CacheState.DOWNLOADING;
	}
	
	/**
	 * A download is allowed for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. With
	 * no cache service it is never allowed.
	 */
	private boolean canDownload(String fileName) {
		if (cacheService == null) { return false; }
		CacheState cacheState = cacheService.getState(fileName);
		return cacheState != CacheState.QUEUED
			&& cacheState != CacheState.DOWNLOADING
			&& cacheState != CacheState.DOWNLOADED
			&& cacheState != CacheState.PLAYING;
	}
	
	/**
	 * Decides whether a cancel action is offered. It is false when the service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) { return false; }
		CacheState cacheState = cacheService.getState(fileName);
		return cacheState == CacheState.QUEUED
			|| cacheState == CacheState.DOWNLOADING;
	}
	
	/**
	 * True when the service holds this page's playlist, whatever track or playback state the
	 * service is in.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Narrower than isPlaylistPlaying: the service must also be positioned on this page's
	 * trackIndex. It does not check whether audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentIndex == trackIndex;
	}
	
	private boolean isAtCurrentTrack() {
		// Uses only the playlist's own current index and does not consult the audio service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private Playlist playlist;
	/**
	 * -1 means no track is shown. loadTrack sets it only after the playlist confirms an item
	 * exists at the new index.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private boolean timeVisible;
	
	/**
	 * Only a starting value, since onStart replaces it with the user's default play mode
	 * preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private final Handler handler = new Handler();

	/**
	 * Fallback tint used when applyToolbarColor cannot resolve a color from the toolbar theme.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Shared by the play button and, while not playing, the buttons container. It plays with the
	 * preferred player type.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20699");
		}
	}
	private class PauseClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			pausePlayback();
		}
	}
	/**
	 * Single instances, so updatePlayPauseButtons can swap the container's listener without
	 * allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receives audio service broadcasts while the screen is started and keeps the controls in line
	 * with the service's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// The event counts only for player type 2, and only when the playlist's current
				// track is the one shown here and matches the broadcast item. Any other event
				// resets this page to a stopped look.
				if (playerType == 2 && playlist != null && audioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// Each state below sets the buttons, the blinking and the status text.
					// Preparing and any unlisted state return early, so only Playing reaches the
					// go-to-track refresh.
					PlaybackState playbackState = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
	
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
	
						// Shows the cache state if it has one, for example DOWNLOADED, and
						// otherwise falls back to PLAYING.
						setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
	
						setStatusText(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
	
						setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));	
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
	
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);						
							// "Buffering" is shown only for a remote track that is not in the
							// cache, because a cached file needs no network wait.
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
	
						return;					
					} else {
						return;
					}
					
					// Paused and Stopped also reach this point, but only Playing refreshes the
					// go-to-current-track menu item.
					if (playbackState == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// The broadcast concerns another track or player, so this page shows a
					// stopped, non-blinking state.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Position updates for other files are ignored. The new position is shown and also
				// stored in the cache service, so it can be restored later.
				if (isCurrentFile(fileName)) {
					int seekTo = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.formatTime(seekTo));
					}
					
					if (cacheService != null) {
						cacheService.setProgress(fileName, seekTo);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex hides the field, so the outer field is read explicitly to
				// compare old and new. The page follows the service only when it shows the
				// service's playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast20699_Episode.this.trackIndex && isPlaylistPlaying()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Receives cache service broadcasts about the shown track, plus the loading of the two cache
	 * data files, and refreshes the status text and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// Matches either file that the cache connection selects or preloads, since menu
				// visibility depends on their contents.
				if (fileName != null && (fileName.equals("audio_cache.dat")
					|| fileName.equals("Podcast20699_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// Download finished, or the file was already cached. The progress bar is removed,
				// and the cached state is stored with the live position when this track is the one
				// playing.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					
					// fromUri is already known to be non-null here, so in practice this checks
					// that both the cache service and the playlist are present.
					if (fromUri != null && cacheService != null && playlist != null) {
						// -1 means the audio service is unbound or on another track. In that case
						// only the state is stored, and any saved position is left as is.
						int position = -1;
						// The live position is read only when the service is on this exact track.
						// A position from another track would be wrong for this file.
						if (isCurrentTrackPlaying()) {
							position = audioService.getPosition();
						}
						
						if (position != -1) {
							cacheService.setProgressState(fromUri, position, CacheState.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The "deleted" message stays for 4500 ms. After that the status is worked out
					// again: PLAYING or PAUSED from the audio service, and otherwise the cache
					// state of the current file.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Runs on the main handler after the delay, so the services may
								// have been bound or unbound in the meantime and both are checked
								// again.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getState(getCurrentFileUri()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatusText(cacheService.getState(getCurrentFileUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast20699_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// A non-empty error message from the service is shown within the error_message
					// format, and otherwise the generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
					// A missing status extra is ignored. CacheState.valueOf requires the extra to
					// be the exact name of a constant.
					final String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if (state != null) {
						final CacheState cacheState = CacheState.valueOf(state);
						setStatusText(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Receives file downloader broadcasts for the shown track: byte progress, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
					
					// With a known total, the text shows "x of y" and the bar is scaled. With an
					// unknown total (0), only the bytes received so far are shown.
					if (totalBytes > 0) {
						String progressMessage = TimeFormatter.formatProgress(
								context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMessage);
						
						// Both byte counts go through the same conversion, so max and progress
						// share one unit.
						int scaledProgress = TimeFormatter.toProgressUnits(progressBytes);
						int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							// The bar hides itself once the scaled progress reaches the scaled
							// total.
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressMessage = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMessage);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// Mirrors the cache service's error handling, but also hides the download progress
				// bar.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	private ProgressBar downloadProgress;
	
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * The Bound flags are set by the connection callbacks. The Binding flags are set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still pending.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	/**
	 * These menu item references stay null until onCreateOptionsMenu runs, and every method that
	 * uses them checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Polls the audio service once a second while playing. It updates the bar only when the
	 * service is on this page's track, and it stops rescheduling itself once playback is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
				&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSelectedTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentIndex == trackIndex);
				
				if (isSelectedTrack) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
					// Posting on the seek bar ties the callback to that view. When paused, the
					// position is drawn once and then the loop ends.
					seekBar.postDelayed(progressUpdater, 1000); // 1 second
				}
			}
		}
	};
	
	/**
	 * Re-finds the seek bar every call, then takes position and max from the service if it is
	 * prepared on this track, and otherwise from the progress saved in the cache. It also installs
	 * the drag listener and syncs the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSelectedTrack = (playlist != null && playlist.isSamePlaylist(
					audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
			// The max is set from the service duration only here. In other cases the max left by
			// loadTrack (track.duration * 1000) stays in place.
			if (audioService.isPrepared() && isSelectedTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				// The duration is in milliseconds, the same unit as the seek bar max, and it is
				// formatted with formatTime.
				int totalSeconds = audioService.getDuration();
				// A duration of 0 or less, before the media is known, shows "0:00".
				String duration = (totalSeconds > 0
						? TimeFormatter.formatTime(totalSeconds) : "0:00");
				setTotalTime(duration);
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// check to see if there is saved progress for track, in which case use that
				AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
				// Saved progress comes from the cache service by track URI. With no cache service,
				// the bar is set to 0 and the time label is left unchanged.
				if (cacheService != null && track != null) {
					int progress = cacheService.getProgress(track.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are acted on, so programmatic setProgress calls from the
					// updater do not trigger seeks. The audio service is seeked only if it is on
					// this track, but the new position is always saved to the cache.
					if (fromUser) {
						if (audioService != null) {
							boolean isSelectedTrack = (playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentIndex == trackIndex);
							if (isSelectedTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// isSelectedTrack is the value computed above for this same call, so the pause button
			// shows only while this track is the one playing.
			boolean playing = (audioService.isPlaying() && isSelectedTrack);
			updatePlayPauseButtons(playing);
		}
	}
	
	/**
	 * Exactly one of play or pause is visible. The container's click listener is switched to
	 * match, so a tap on the whole area does the opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// While playing, the container pauses. Otherwise it starts playback.
			View.OnClickListener listener = (playing ? pauseClickListener : playClickListener);
			buttonsView.setOnClickListener(listener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
		
	/**
	 * The view is looked up lazily and cached. onStop does not clear it, unlike statusText and
	 * seekBar.
	 */
	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}
	
	/**
	 * Adds an item only if no item with that id exists yet, so repeated calls for the same id
	 * leave one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}
	
	/**
	 * Lazily finds and caches the seek bar. Callers that check this for null then use the seekBar
	 * field directly, because it is the same object.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	// toggles the current time between visible and invisible on each tick
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so the time label alternates
			// visible and invisible. Nothing happens before timeCurrent has been looked up.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Starts the blinker, which makes the time label flash. It is used when playback is paused.
	 */
	private void stopBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker and forces the time label visible. Nothing happens until timeCurrent has
	 * been looked up by setCurrentTime.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the bar to 0 and the label to "0:00". The bar's max is left unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * STOPPED and READY produce an empty status line, and every other state shows its own label.
	 */
	private void setStatusText(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
				statusText.setText(cacheState.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only positive positions are applied. A zero or missing position resets the bar.
	 */
	private void restoreProgress(String currentFileUri) {
		// With no cache service, or no seek bar, the bar is reset instead of being left at a
		// previous track's position.
		if (cacheService != null) {
			int position = cacheService.getProgress(currentFileUri);
			if (position > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
					return;
				}
			}
		}
		resetProgress();
	}
	
	/**
	 * The item is shown when the service plays this playlist but the playlist's current track
	 * differs from the one on screen, so the user can jump to it. The menu is invalidated only
	 * when the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean wasVisible = goToCurrentTrackItem.isVisible();
			boolean show = (audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying()
					&& !isAtCurrentTrack());
			if (wasVisible != show) {
				goToCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * 0xFFFFFFFF is treated as "use the theme": the text color of the toolbar theme is resolved.
	 * If the attribute is 0, the stored themeColor is left as it was, starting from 0xDFFFFFFF.
	 */
	private void applyToolbarColor(int themeColor) {
		if (themeColor == 0xFFFFFFFF) {
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeRes = ThemeUtils.resolveThemeValue(this, toolbarTheme);
				this.themeColor = ThemeUtils.getTextColor(themeRes);
			}
		} else {
			this.themeColor = themeColor;
		}
		
		ImageView playColorFilter = (ImageView) findViewById(R.id.play);
		if (playColorFilter != null) {
			// SRC_IN recolors the button icon with the theme color while keeping its shape.
			playColorFilter.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseColorFilter = (ImageView) findViewById(R.id.pause);
		if (pauseColorFilter != null) {
			pauseColorFilter.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.themeColor);
		}
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.themeColor);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.themeColor);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.themeColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.themeColor);
		}
	}
	
	/**
	 * Connection to the audio service. On connect, it reconciles which playlist the service and
	 * this page should share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// If the reference yields null, the connection returns before marking the service
			// bound.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) { return; }
			
			audioServiceBound = true;
			
			updateSeekBar();
			
			if (playlist != null) {
				// playlist exists, check what's playing
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced by ours, with player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// no active playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// For the same playlist, the service's instance is adopted, so current indices
					// and state are shared instead of copied.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// A different playlist is replaced only when it is not preparing, playing
						// or paused, so other playback is never interrupted.
						if (servicePlaylist.state != PlaybackState.Preparing
								&& servicePlaylist.state != PlaybackState.Playing
								&& servicePlaylist.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				// If the service is paused on this very track, the time label starts blinking,
				// just as the STATE_CHANGED receiver does for Paused.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.getState() == PlaybackState.Paused) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null && track.isSameAs(audioService.getCurrentItem())) {
							// same as playing track								
							stopBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the page adopts the service's playlist only if it
				// was started by player type 2 and its class name equals this activity's name or
				// contains the stored fragment. It then loads the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					int playerType = audioService.playerType;
					if (playerType == 2) {
						String activityClassName = Podcast20699_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.className)
								|| activityClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Connection to the cache service. On connect, it selects and preloads the cache files, then
	 * refreshes the shown track's status, progress and menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			
			if (cacheService != null) {
				// The same two calls are repeated in onStart when the service is already bound, so
				// each start makes the same files active.
				cacheService.selectFile("audio_cache.dat");
				cacheService.preload("Podcast20699_cache.dat");

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						updateStatus(track.uri);
					
						// Saved progress is restored only when the audio service is not on this
						// track. Otherwise updateSeekBar has already drawn the live position, and
						// this would overwrite it.
						if (audioService == null || ! playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex) {
							restoreProgress(track.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
			
		if (playlist == null) {
			playlist = Podcast20699_PlaylistManager.getCurrentPlaylist();
			
		}
		if (playlist != null) {
			int trackIndex = -1;
			// A trackIndex restored in onCreate takes priority over the intent's TRACK_INDEX.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// audioServiceBinding is raised before bindService, so a second onStart before the
		// connection arrives does not bind again.
		if (! audioServiceBound && ! audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
					Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (! cacheServiceBound && ! cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
					Podcast20699_Episode.this.getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running independently of
			// this binding.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast20699_cache.dat");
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
				// localBroadcastManager is created in onCreate, which always runs before onStart.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			// Registers the DOWNLOADED action too, although the receiver handles only PROGRESS,
			// CANCELLED and ERROR.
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
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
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
		
		// Runs before any connection arrives. With audioService still null, it only finds the seek
		// bar.
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The save is requested while cacheService is still set, because it is nulled just below.
		AudioCacheService.requestSave(this, cacheService);
		
		// A pending bind (Binding true, Bound false) is also unbound, so a connection that arrives
		// late does not leak.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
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
		
		// Cleared so these views are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// The manager's current playlist replaces ours only if it exists, and the intent's track
		// is loaded only if TRACK_INDEX is present.
		if (intent != null) {
			setIntent(intent);
			
			Playlist alternatePlaylist = Podcast20699_PlaylistManager.getCurrentPlaylist();
			if (alternatePlaylist != null) {
				playlist = alternatePlaylist;
			}
			
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Shows download only for a remote, uncached track whose state allows a download, shows cancel
	 * only while queued or downloading, and shows delete only when cached. The options menu is
	 * invalidated only if some visibility actually changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		
		if (cacheService != null && playlist != null) {
			String fileName = getCurrentFileUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isAudio = track != null && track.isRemote();
			boolean isCached = isAudio && cacheService.isCached(fileName);
			boolean canCache = isAudio && ! isCached;
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean show = (canCache && canDownload(fileName));
				if (wasVisible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean show = (canCache && isQueuedOrDownloading(fileName));
				if (wasVisible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean show = cacheService.isCached(getCurrentFileUri());
				if (wasVisible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		} else {
			// no cache service or playlist
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Keeps references to the items that other methods toggle later. The share item is pinned
		// to the action bar, or removed when sharing is off.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed on each menu preparation: the item shows when the service holds this playlist
		// and its current index is set and differs from the shown track.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean show = (isSelectedPlaylist
						&& currentTrackIndex != -1
						&& currentTrackIndex != trackIndex);
				goToCurrentTrackItem.setVisible(show);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		// Uses the same visibility rules as updateMenuItems, but also requires downloadEnabled and
		// applies them unconditionally.
		if (! downloadEnabled || cacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String fileName = getCurrentFileUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isAudio = track != null && track.isRemote();
			boolean isCached = isAudio && cacheService.isCached(fileName);
			boolean canCache = isAudio && ! isCached;
			if (downloadItem != null) {
				boolean show = (canCache && canDownload(fileName));
				downloadItem.setVisible(show);
			}
			
			if (cancelDownloadItem != null) {
				boolean show = (canCache && isQueuedOrDownloading(fileName));
				cancelDownloadItem.setVisible(show);
			}
			
			if (deleteItem != null) {
				boolean show = cacheService.isCached(getCurrentFileUri());
				deleteItem.setVisible(show);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The header is set before the service check, so the menu still gets a title when no
		// actions can be offered.
		if (menu == null) { return; }
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null) { return; }
		
		AudioItem track = playlist.getItem(trackIndex);
		// A remote track that is not cached gets download, cancel, stream, pause and stop actions.
		// Any other track, or a missing track, gets playback actions.
		if (track != null && track.isRemote() && ! cacheService.isCached(getCurrentFileUri())) {
			// Download actions
			if (downloadEnabled && canDownload(getCurrentFileUri())) {
				addMenuItem(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
			}
	
			if (isQueuedOrDownloading(getCurrentFileUri())) { 
				addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
			}
			
			// Stream actions
			boolean showStream = true;
			String fileName = getCurrentFileUri();
			if (cacheService != null) {
				CacheState cacheState = cacheService.getState(fileName);
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				showStream = cacheState != CacheState.STREAMING
					&& cacheState != CacheState.DOWNLOADING
					&& cacheState != CacheState.DOWNLOADED
					&& cacheState != CacheState.PLAYING
					&& cacheState != CacheState.PAUSED;
			}
			if (showStream) { addMenuItem(menu, STREAM_ID, R.string.audio_context_menu_stream); }
			
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
			}
		} else {
			// Playback actions
			if (audioService == null) {
				// isCurrentTrackPlaying is false while audioService is null, so the condition
				// stops at its first part and Play is always added.
				if (! isCurrentTrackPlaying() || ! audioService.isPlaying()) {
					addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
				}
			} else {
				if (! isCurrentTrackPlaying() || ! audioService.isPlaying()) {
					addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind is offered once the bar is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
		}
		
		// cacheService is non-null here because of the earlier early return.
		if (cacheService.isCached(getCurrentFileUri())) {
			addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Item ids that onCreateContextMenu adds and onContextItemSelected matches. They are added
	 * with group 0 and order 0.
	 */
	private static final int DOWNLOAD_AND_PLAY_ID = 11;
	private static final int DOWNLOAD_ID = 12;
	private static final int CANCEL_DOWNLOAD_ID = 13;
	private static final int STREAM_ID = 14;
	private static final int PLAY_ID = 15;
	private static final int PAUSE_ID = 16;
	private static final int STOP_ID = 17;
	private static final int REWIND_ID = 18;
	private static final int DELETE_ID = 19;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		// Builds a pending intent that plays this track, and hands it to the download so playback
		// starts once it completes. Without a bound service, the same request is sent to the cache
		// service as a start intent.
		case DOWNLOAD_AND_PLAY_ID:
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					// A fresh request code keeps this pending intent from being merged with one
					// made earlier.
					int requestCode = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast20699.buildPlayPendingIntent(this,
							playlist, trackIndex, track.title, requestCode);
					
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
					} else {
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
								Podcast20699_Episode.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20699");
				}
			}
			return true;
		case DOWNLOAD_ID:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						Podcast20699_Episode.this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CANCEL_DOWNLOAD_ID:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case PLAY_ID:
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20699");
			return true;
		case STREAM_ID:
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20699");
			return true;
		case PAUSE_ID:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case REWIND_ID:
			// Seeks the service to 0 and clears the saved progress of the playlist's current
			// track. The bar here is reset only when that track is the one on screen.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem playlistTrack = playlist.getCurrentItem();
					if (playlistTrack != null) {
						cacheService.setProgress(playlistTrack.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case STOP_ID:
			// Sends STOP only when the service holds this playlist.
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP",
						null, Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case DELETE_ID:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						Podcast20699_Episode.this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Chooses how to play the shown track. Local files, assets and live streams are played
	 * directly. Remote tracks are played from the cache or streamed, or, in download mode,
	 * downloaded. Each route that plays sends the seek bar position as the start point and saves
	 * it to the cache.
	 */
	private void startPlayback(PlayerType playerType) {
		// Does nothing for an invalid index. Before any intent is sent, the service, if bound, is
		// given this playlist as player type 2 and marked active.
		if (playlist == null || ! playlist.isValidIndex(trackIndex)) { return; }
	
		if (audioService != null) {
			audioService.setPlaylist(playlist);
	
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) { return ; }
		if (track.isLocalFile() || track.isAsset() || track.type.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
					null, Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
			
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			
			// Resumes from wherever the bar shows, for example a restored position of 90000 ms,
			// and stores that same value as the track's progress.
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
			if (cacheService != null) {
				cacheService.setProgress(track.uri, seekTo);
			}
			setStatusText(CacheState.PLAYING);

			startAudioService(intent);
		} else if (! track.type.isLiveStream() && track.isRemote()) {
			if (cacheService != null) {
				if (cacheService.isCached(track.uri)) {
					Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
							null, Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
					cacheService.setProgress(track.uri, seekTo);
					// The label is STREAMING when the service is already streaming this same file,
					// and PLAYING otherwise.
					CacheState cacheState = (audioService != null
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
					setStatusText(cacheState);

					startAudioService(intent);
				} else {
					if (playerType == PlayerType.STREAM) {
						Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
								null, Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
						cacheService.setProgress(track.uri, seekTo);

						// The opposite default: STREAMING unless the service is already playing
						// this file from the cache.
						CacheState cacheState = (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isPlayingFromCache()) ? CacheState.PLAYING : CacheState.STREAMING;
						setStatusText(cacheState);

						startAudioService(intent);
					} else {
						// In download mode, a track that is already queued, downloading,
						// downloaded or playing is left alone and nothing starts.
						if (canDownload(track.uri)) {
							String fileName = track.uri;
							if (fileName == null || fileName.length() <= 0) { return; }
							if (! StorageUtils.isExternalStorageAvailable()) {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								return;
							}

							// The current bar position is saved before the download starts.
							int fileSeek = getSeekPosition();
							cacheService.setProgress(track.uri, fileSeek);

							if (! cacheService.download(fileName, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Only the track index is saved, and onCreate reads it back under the same key.
		savedInstanceState.putInt(SAVED_TAG_TRACK, trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Brings buttons, blinking and status text into line with the service's current state, using
	 * the same per-state rules as the STATE_CHANGED receiver. When the service is on another
	 * track, the page shows a stopped look.
	 */
	private void syncWithService() {
		if (audioService != null && !isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			startBlink();
		} else if (audioService != null) {
			final boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();

				setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				stopBlink();

				setStatusText(CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlink();

				setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isRemote()
							&& (cacheService == null || !cacheService.isCached(track.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}

	/**
	 * Pauses only if the service is on this exact track. The cache state is set to PAUSED before
	 * the PAUSE command is sent.
	 */
	private void pausePlayback() {
		if (audioService == null) { return; }
		
		if (playlist != null) {
			boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = (isSelectedPlaylist
					&& audioService.currentIndex == trackIndex);
			if (isCurrentTrack) {
				if (cacheService != null) {
					cacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE",
						null, Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Starts the service with the command. It binds if not yet bound, and otherwise refreshes the
	 * seek bar from the live service.
	 */
	private void startAudioService(Intent intent) {		
		startService(intent);
		if (! audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20699_activity_title);
	}
	
	/**
	 * Switches the page to another track and refreshes every dependent view. Nothing changes if
	 * the playlist is null or has no item at newTrackIndex.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist == null) { return; }
		
		AudioItem track = playlist.getItem(newTrackIndex);
		if (track == null) { return; }
		
		trackIndex = newTrackIndex;
		
		String title = track.title;
		String description = track.description;
		String date = "";
		
		// A parsable date becomes an abbreviated relative span measured against now. An unparsable
		// date is shown as stored.
		if (track.date != null && track.date.length() > 0) {
			Date d = DateParser.parse(track.date);
			Date now = new Date();
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = track.date;
			}
		}
		
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) { titleText.setText(title); }
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Positions are shown counting from one, so trackIndex 0 in a playlist of 5 reads as
			// "1 of 5".
			String text = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (trackText != null) { trackText.setText(text); trackText.setVisibility(View.VISIBLE); }
		} else {
			if (trackText != null) {trackText.setVisibility(View.GONE); }
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date == null || date.length() <= 0) {
			if (dateText != null) { dateText.setVisibility(View.GONE); }
		} else {
			if (dateText != null) { dateText.setText(date); dateText.setVisibility(View.VISIBLE); }
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		// A null description shows the no_description text. An empty description is shown as it
		// is.
		if (description == null) {
			description = getString(R.string.no_description);
		}
		if (descriptionText != null) { descriptionText.setText(description); }
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = track.artist;
		// The artist heading, line and text are shown or hidden together, so no empty heading
		// appears.
		if (artist != null && artist.length() > 0) {
			if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
			if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
			if (artistText != null) { artistText.setText(artist); artistText.setVisibility(View.VISIBLE); }
		} else {
			if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
			if (artistLine != null) { artistLine.setVisibility(View.GONE); }
			if (artistText != null) { artistText.setVisibility(View.GONE); }
		}
		
		// cache related data
		String fileUri = getCurrentFileUri();
		updateStatus(fileUri);
		// keep the progress bar while downloading
		if (getCacheState(fileUri) != CacheState.DOWNLOADING) {		
			hideDownloadProgress();
		}
		// track.duration is in seconds and the bar is in milliseconds. For example, 125 gives a
		// max of 125000. A zero duration leaves the previous max and total text in place.
		if (track.duration > 0) {
			String duration = TimeFormatter.formatDuration(track.duration);
			setTotalTime(duration);
			if (getSeekBar() != null) {
				seekBar.setMax(track.duration * 1000);
			}
		}
		// Saved progress is applied once the maximum is set. syncWithService below may replace
		// it with the live position.
		restoreProgress(fileUri);
		
		// Menu items are refreshed for the new track. syncWithService is called last, because it
		// may overwrite the restored progress with the live position.
		updateGotoTrackItem();
		updateMenuItems();
		
		syncWithService();
		
		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, pageId) + ")", "Show Track", title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {
        // -1 means no vibrant color was found, and the controls and header backgrounds stay as
        // they are. The text tint is still applied.
        if (vibrantColor != -1) {
        	toolbarColor = vibrantColor;    			
        	
        	LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
        	if (musicControls != null) {
        		musicControls.setBackgroundColor(toolbarColor);
        	}

        	LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
        	if (header != null) {
        		header.setBackgroundColor(toolbarColor);
        	}
        }
        
        applyToolbarColor(themeColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static ParentChecker parentChecker = new ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() { return true; }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast20699_activity_title);
		
		// Inflates the controls layout into the stub. NO_ID keeps the stub's own id,
		// music_controls, on the inflated view, which onToolbarSwatchReady looks up.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Both buttons and their container also open the context menu on long press.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (pageId == -1) {
			pageId = ActivityIdResolver.resolve(this,
					"com.mivorio.dev430593.app473830.Podcast20699");
		}

		if (savedInstanceState != null) {
			// The restored index is loaded here only if a playlist is already set. Otherwise
			// onStart loads it, because it prefers a set trackIndex over the intent.
			this.trackIndex = savedInstanceState.getInt(SAVED_TAG_TRACK);
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// Reloads the playlist from the manager before loading the intent's track. loadTrack
		// ignores -1 or any other index that has no item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20699_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIdx);
			}
		}

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(
        		com.mivorio.dev430593.app473830.R.id.contentAdLayout);
        		
        AdLoader.loadBanner(this, contentAdLayout);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme sentinel makes the text and icons take the toolbar theme's color until a
        // swatch arrives.
        applyToolbarColor(0xFFFFFFFF);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}
	
	@Override
	public void onDestroy() {
		// Stops the blinker so it does not keep ticking after the activity is gone.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current track. A toast explains why nothing happens when
				// there is no current track or no playlist.
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
					return true;
				} else {
					// no current track
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						Podcast20699_Episode.this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						Podcast20699_Episode.this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem playlistTrack = playlist.getCurrentItem();
					if (playlistTrack != null) {
						cacheService.setProgress(playlistTrack.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP",
						null, Podcast20699_Episode.this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
			// Builds "title (album, artist, date) uri" from whichever parts are present, with the
			// date formatted in abbreviated form. For example, album "Show" and artist "Host" give
			// "Ep 5 (Show, Host) " followed by the URI. The result is wrapped in the listening_to
			// text and sent as plain text.
			String listeningTo = "";
			String episodeTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					String title = track.title;
					String org = track.album;
					String artist = track.artist;
					String pubYear = track.date;
					
					boolean hasOrg = (org != null && org.length() > 0);
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasPubYear = (pubYear != null && pubYear.length() > 0);
					
					if (hasOrg || hasArtist || hasPubYear) {
						title += " (";
						if (hasOrg) {
							title += org;
							if (hasArtist) { title += ", " + artist; }
							if (hasPubYear) {
								Date d = DateParser.parse(pubYear);
								if (d != null) {
									pubYear = DateUtils.formatDateTime(
											Podcast20699_Episode.this, d.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									title += ", " + pubYear;
								}
							}
						} else if (hasArtist) {
							title += artist;
							if (hasPubYear) {
								Date d = DateParser.parse(pubYear);
								if (d != null) {
									pubYear = DateUtils.formatDateTime(
											Podcast20699_Episode.this, d.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									title += ", " + pubYear;
								}
							}
						} else if (hasPubYear) {
							Date d = DateParser.parse(pubYear);
							if (d != null) {
								pubYear = DateUtils.formatDateTime(
										Podcast20699_Episode.this, d.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								title += pubYear;
							}
						}
						
						title += ")";
					}
					title += " ";
					title += track.uri;
					listeningTo = title;
				}
				// With a playlist, the shared text is the built string even when no track was
				// found. The window title is used only when there is no playlist.
				episodeTitle = listeningTo;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			listeningTo = getString(R.string.listening_to, episodeTitle);
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			return true;
		case R.id.preferences:
			intent = new Intent(Podcast20699_Episode.this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
}
