/*
 * Shows one podcast episode with its metadata, play and pause controls, a seek bar and download
 * status, and drives playback and caching through two bound services, AudioService and
 * AudioCacheService. onStart takes the playlist from Podcast15900_PlaylistManager, loads the
 * selected track, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds the services and unregisters the receivers, so every method that reaches a
 * service must cope with a null service field. Service callbacks, broadcasts and menu actions all
 * lead into loadTrack, refreshPlaybackState, updateSeekBar, showStatus and updateCacheMenuItems.
 * Before touching the controls, these compare the displayed trackIndex with the service's playlist
 * and current index.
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

import java.util.Date;

public class Podcast15900_Episode extends MivorioActivity {
	/**
	 * Found lazily by getSeekBar and set back to null in onStop, so code that may run after a stop
	 * should reach it through getSeekBar rather than read the field directly.
	 */
	private SeekBar seekBar;
	/**
	 * This text view and the ones below are looked up on first use and cached; a null value just
	 * means "not looked up yet" or "not in the layout", and every user checks for it.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
    /**
     * Holds the last toolbar swatch background; it is only assigned when the swatch reports a
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * Found on first use; it stays visible only while the converted download progress is below the
     * converted total.
     */
    private ProgressBar downloadProgress;

	/**
	 * The playlist whose track is displayed. When the bound service already holds a playlist that
	 * isSamePlaylist reports as equal, this field is replaced by the service's instance, so both
	 * sides then read the same current index and state.
	 */
	private Playlist playlist;

    /**
     * Static and shared by every instance; when false, onPrepareOptionsMenu hides the download,
     * cancel and delete items and the context menu leaves out its two download entries.
     */
    private static boolean downloadEnabled;
	/**
	 * Stays -1 until onCreate resolves it; loadTrack puts the resolved name into its analytics
	 * label.
	 */
	int podcastId = -1;
	/**
	 * Index of the displayed track within playlist, or -1 when none is shown. It is saved under
	 * "Track" in onSaveInstanceState and is the index that getCurrentFile and every same-track
	 * test read.
	 */
	private int trackIndex = -1;
    /**
     * Static, so one checker serves every instance of this screen when isParentReachable asks
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * While false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected cannot be reached from the menu.
     */
    private boolean shareEnabled = false;

	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences on every onStart. In playTrack
	 * it decides whether a remote track that is not cached is streamed or downloaded first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; any reader must
	 * check it for null.
	 */
	private AudioService audioService;
	/**
	 * Marks that a bind was requested, before the connection arrives; together with
	 * audioServiceBound it keeps onStart and startAudioService from binding twice.
	 */
	private boolean audioServiceStarted;
	private boolean audioServiceBound;

	/**
	 * Assigned in onCreate; onStart and onStop use it to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Stays null until onCreateOptionsMenu runs, so updateCurrentTrackItem does nothing before the
	 * menu exists.
	 */
	private MenuItem goToCurrentTrackItem;

	// Variables for the cache service
	private AudioCacheService audioCacheService;
	/**
	 * Same started/bound pairing as the audio service flags, used for the cache service
	 * connection.
	 */
	private boolean audioCacheStarted;
	private boolean audioCacheBound;
    /**
     * These three items are captured in onCreateOptionsMenu and toggled by updateCacheMenuItems
     * and onPrepareOptionsMenu.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	/**
	 * Runs the delayed status restore posted by the DELETED broadcast handler.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blink tick, so the current time text switches between visible and invisible.
	 */
	private boolean blinkVisible;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Both listeners are single instances; setPlayingControls swaps them on the shared buttons
	 * area so that one tap there plays or pauses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Plays using the current playerType preference, then logs a Play analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {}

		@Override
		public final void onClick(View view) {
			playTrack(playerType);
			// Log the play event
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast15900");
		}
	}

	/**
	 * Pausing only acts when the service is on this exact track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {}

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15900_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    /**
     * Reconciles this screen's playlist with the one the audio service already holds, then syncs
     * the seek bar and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder carries the service through serviceReference; if get() returns null, the
			// connection is treated as absent and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// Runs before the playlist reconciliation below, so it compares against whatever
			// playlist this screen held at connect time.
			updateSeekBar();

			if (playlist != null) {
				// We were launched with a playlist, so update the service's playlist
				Playlist playlist = audioService.getPlaylist();
				// Three cases follow. If the service has no playlist or an empty one, it receives
				// ours. If the playlists match, we adopt the service's instance. If they differ,
				// ours replaces the service's only when its state is not Preparing, Playing or
				// Paused, so a busy service keeps its own playlist and this screen keeps its
				// separate copy.
				if ((playlist == null) || (playlist.size() == 0)) {
					audioService.setPlaylist(Podcast15900_Episode.this.playlist);
					// The same player type value is what the STATE_CHANGED receiver and the
					// takeover branch below test for, so playback started from here is recognised
					// as belonging to this screen.
					audioService.playerType = 2;
				} else if (Podcast15900_Episode.this.playlist.isSamePlaylist(playlist)) {
				    // The playlists are the same
					Podcast15900_Episode.this.playlist = playlist;
				} else if ((playlist.state != AudioService.PlaybackState.Preparing) &&
						(playlist.state != AudioService.PlaybackState.Playing) &&
						(playlist.state != AudioService.PlaybackState.Paused)) {
					// Overwrite the old playlist
					audioService.setPlaylist(Podcast15900_Episode.this.playlist);
					audioService.playerType = 2;
				}

				// The menu is rebuilt because the go-to-current-track item depends on whether both
				// sides now share a playlist.
				supportInvalidateOptionsMenu();

				// Check if the selected track is the current one and is paused
				if (audioService != null && Podcast15900_Episode.this.playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem selectedTrack = Podcast15900_Episode.this.playlist.getCurrentItem();
					// Index equality alone is not enough; the item itself must match the service's
					// current item before the blink is stopped.
					if (selectedTrack != null && selectedTrack.isSameAs(audioService.getCurrentItem())) {
						// The current track was selected, so stop the blink
						stopBlink();
					}
				}
			} else {
				// Take over the service's playlist if it belongs to this activity
				Playlist playlist = audioService.getPlaylist();
				// Without a playlist of its own, this screen takes the service's playlist only if
				// it is non-empty, was set with the same player type, and its className equals
				// this class's name or the name contains its classNameFragment.
				if (playlist != null && playlist.size() > 0 && audioService.playerType == 2) {
                    String className = Podcast15900_Episode.this.getClass().getName();
                    if (className.equals(playlist.className) || className.contains(playlist.classNameFragment)) {
						Podcast15900_Episode.this.playlist = playlist;
						// Loading the service's current index means that reopening the screen
						// without a selection shows the track that is already playing.
						loadTrack(Podcast15900_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// Unlike the audio connection, audioCacheBound is set before the null check, so
			// onStart's bound branch can see the flag true with a null service; that branch checks
			// the service for null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService == null) {
				return;
			}

			// Select the cache file and preload the podcast's cache
			audioCacheService.selectFile("audio_cache.dat");
			// selectFile comes before preload; onStart's bound branch repeats the same two calls
			// with the same names, and the LOADED broadcast handler reacts only to these two file
			// names.
			audioCacheService.preload("Podcast15900_cache.dat");

			// Now we can synchronise the UI with what is actually in the cache
            if (playlist != null) {
                // getItem may return null here, for example when trackIndex is still -1; in that
                // case only the menu items are updated.
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    refreshCacheStatus(track.uri);
					
					// Update the progress bar
					boolean sameTrack = ((audioService != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						(audioService.currentIndex == trackIndex));
					// When the service is already on this track, the saved cache position is
					// skipped, because updateSeekBar has already shown the live position and
					// restoring would overwrite it.
					if (!sameTrack) {
						// Track the progress of this file
						restoreProgress(track.uri);
					}
                }
				
                // Update the state of the menu items now that the cache service is available
                updateCacheMenuItems();
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives AudioService broadcasts while registered, which is from onStart until onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// A broadcast concerns this screen only if the player type matches, a playlist
				// exists, an item was sent, the playlist's current index is the displayed track
				// and the item matches. For example, while track 3 is shown and track 1 plays,
				// every state change resets the bar to 0 and shows the play button.
				if ((playerType != 2) ||
						(playlist == null) ||
						(currentItem == null) ||
						(playlist.getCurrentIndex() != trackIndex) ||
						!currentItem.isSameAs(playlist.getCurrentItem())) {
					// The track is not the one being displayed, so reset the controls
					resetProgress();
					setPlayingControls(false);
					startBlink();
					return;
				}

				// state must be a PlaybackState constant name: a null state fails at equals, and
				// an unknown name makes valueOf below throw.
				setPlayingControls(((state).equals(AudioService.PlaybackState.Playing.toString())));
				if (AudioService.PlaybackState.Playing.equals(AudioService.PlaybackState.valueOf(state))) {
					updateSeekBar();
					startBlink();
					// While playing, a known cache state such as DOWNLOADED is shown instead of
					// PLAYING; resolveCacheState falls back to PLAYING only when the cache reports
					// NONE or is not bound.
					CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
					showStatus(cacheState);
				}
				else if (AudioService.PlaybackState.Paused.equals(AudioService.PlaybackState.valueOf(state))) {
					stopBlink();
					// Paused always shows PAUSED, without asking the cache.
					CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
					showStatus(cacheState);
				}
				else if (AudioService.PlaybackState.Stopped.equals(AudioService.PlaybackState.valueOf(state))) {
					resetProgress();
					startBlink();
					CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
					showStatus(cacheState);
				}
				else if (AudioService.PlaybackState.Preparing.equals(AudioService.PlaybackState.valueOf(state))) {
					// Buffering text appears only for a remote track that is not cached, or when
					// the cache service is not bound and so cannot confirm it.
					startBlink();
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if ((track != null) && track.isRemote()) {
							if ((audioCacheService == null) || !audioCacheService.isCached(track.uri)) {
								// Display a status message
								showStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				// The go-to-current-track item is refreshed only on Playing, because
				// isPlayingPlaylist and isCurrentTrack can change when playback starts.
				if (AudioService.PlaybackState.valueOf(state).equals(AudioService.PlaybackState.Playing)) {
					updateCurrentTrackItem();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. For the displayed file, the bar,
				// the time text and the saved cache progress all follow the service.
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Check if the selected track is the current one
				if (isCurrentFile(file)) {
					int seek = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					// The field is looked up again because onStop sets it to null and the receiver
					// can fire before any other lookup.
					seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.formatTime(seek));
					}
					if (audioCacheService != null) {
						// Save the current position
						audioCacheService.setProgress(file, seek);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				// The local variable shadows the field. A new track is loaded only when the index
				// differs and the service is playing this playlist, so the screen follows the
				// playlist when it moves to another track.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast15900_Episode.this.trackIndex && isPlayingPlaylist()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					// Display the error
					CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
					showStatus(cacheState);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Tracks download progress broadcasts for the displayed file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				// An empty or null uri, or one for another file, is ignored.
				if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getCurrentFile())) {
					return;
				}
				
				long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
				// With a known total, the status reads "x of y" and the progress bar is updated;
				// with a total of 0 or a missing total, only a byte count is shown and the bar is
				// left as it is.
				if (total > 0) {
					String format = context.getString(R.string.downloading_x_of_y_bytesize);
					String status = TimeFormatter.formatProgress(context, progress, total, format);
					showStatusText(status);
					
					// Both byte counts go through the same conversion before reaching the
					// int-based ProgressBar; once the converted progress equals the converted
					// total, the bar is set to GONE.
					int iProgress = TimeFormatter.toProgressUnits(progress);
					int iTotal = TimeFormatter.toProgressUnits(total);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(iTotal);
						downloadProgress.setProgress(iProgress);
						downloadProgress.setVisibility((iProgress < iTotal) ? View.VISIBLE : View.GONE);
					}
				} else {
					String format = context.getString(R.string.downloading_x_bytesize);
					String status = TimeFormatter.formatProgress(context, progress, format);
					showStatusText(status);
				}
				// The menu is refreshed on every progress tick, but updateCacheMenuItems only
				// invalidates when an item's visibility actually changes.
				updateCacheMenuItems();
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getCurrentFile())) {
					return;
				}
				
				// A cancelled download shows the CANCELLED label and removes the bar; the menu
				// update may offer Download again.
				showStatus(CacheItem.CacheState.CANCELLED);
				// Remove the downloading progress
				hideDownloadProgress();
                updateCacheMenuItems();
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getCurrentFile())) {
					return;
				}
				
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					// A non-empty message from the downloader is shown through the error_message
					// format; otherwise the generic ERROR label appears.
					showStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					showStatus(CacheItem.CacheState.ERROR);
				}
				
				// Hide the progress
				hideDownloadProgress();
				// The menu might change because the user could be able to
				// retry downloading the file
				updateCacheMenuItems();
			}
		}
	}

	/**
	 * Mirrors the cache service's events onto the status text, the progress bar and the menu for
	 * the displayed file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// Only loads of the two cache files selected and preloaded in onServiceConnected
				// refresh the menu, because isCached answers may change after they load.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast15900_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				
				if (fromUri.equals(getCurrentFile())) {
					// Update the menu items availability
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				
				final String currentUri = getCurrentFile();
				if (fromUri.equals(currentUri)) {
					// Hide the progress
					hideDownloadProgress();
					// Update the menu items availability
					updateCacheMenuItems();
					// Set the status to "downloaded"
					showStatus(CacheItem.CacheState.DOWNLOADED);

                    // Update the state in the cache
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 stands for "audio service not on this track". In that case only the
                        // state is stored, so any saved position is kept.
                        int progress;
                        // The live position is stored only when the service is on this track; see
                        // the comment below on -1.
                        if (isPlayingCurrent()) {
                            progress = audioService.getPosition();
                        } else {
                            progress = -1;
                        }
                        if (progress != -1) {
							audioCacheService.setProgressState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                        	audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				
				final String currentUri = getCurrentFile();
				if (fromUri.equals(currentUri)) {
					// Display the status
					showStatusText(context.getString(R.string.status_deleted));
					// Shows the deleted status for 4.5 seconds before the runnable below puts the
					// normal status back.
					if (handler != null) {
						// Switch back to the current state after 4.5 seconds
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// The restore order is: a playing or paused service first, then
								// the cache's own state. If neither service is bound, only the
								// menu is refreshed.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										// We are playing
										showStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										// We are paused
										showStatus(CacheItem.CacheState.PAUSED);
									} else {
										// Ask the cache status
										if (audioCacheService != null) {
											// getCurrentFile is read when the runnable runs, so a
											// track changed during the delay gets its own state
											// shown.
											CacheItem.CacheState state = audioCacheService.getState(getCurrentFile());
											showStatus(state);
										}
									}
								} else if (audioCacheService != null) {
									CacheItem.CacheState state = audioCacheService.getState(getCurrentFile());
									showStatus(state);
								}
								updateCacheMenuItems();
							}
						}, 4500L);
					}
					
					// Show a toast
					Toast.makeText(Podcast15900_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				
				if (fromUri.equals(getCurrentFile())) {
					// Update the status
					showStatus(CacheItem.CacheState.CANCELLED);
					// Update the menu items availability
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}
				
				if (fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					// A non-empty message from the cache service is shown through the
					// error_message format; otherwise the generic ERROR label appears.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					// Update the menu items availability
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if ((file == null) || (file.length() <= 0)) {
					return;
				}
	
				if (file.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if ((status != null)) {
						// status must name a CacheState constant; any other string makes valueOf
						// throw.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showStatus(state);
						// Update the menu items availability
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Toggles the visibility of the current time display
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast15900_Episode.this.timeCurrent == null) {
				return;
			}

			Podcast15900_Episode.this.timeCurrent.setVisibility(Podcast15900_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			Podcast15900_Episode.this.blinkVisible = !Podcast15900_Episode.this.blinkVisible;
		}
	});

	/**
	 * Repeats itself every 1000 ms through the seek bar while the service is playing. It stops
	 * when playback pauses or stops, the seek bar is released, or the service unbinds;
	 * updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((seekBar == null) || (audioService == null) ||
				(!(audioService.isPlaying() || audioService.isPaused()))) {
				return;
			}

			// Check if the selected track is the one being played
			boolean sameTrack = ((playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					(audioService.currentIndex == trackIndex));
			// If the service is on another track, positions are not copied, but the loop keeps
			// going for as long as the service is playing.
			if (sameTrack) {
				int position = audioService.getPosition();
				// A position of 0 or less is shown as 0 and "0:00".
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/** Sets the content view. */
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_episode_main);
	}

	/** Returns true if we need to handle special textColor for the window */
	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /** Returns the class names of the parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Returns true if at least one parent is reachable */
	@Override
	protected boolean isParentReachable() {
		// Reachability is worked out by the shared static parentChecker for the "material" parent.
		return parentChecker.isReachable(this, "material");
	}

	/** Returns true if a toolbar must be enabled. */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/** Called when the swatch information for the toolbar are ready */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// Apply the background color to the controls and the header
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textColor);
	}

	/**
	 * Returns the cached bar, or looks it up when the field is null, for example after onStop.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/** Returns the state of the specified file */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState state) {
		CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getState(file) : CacheItem.CacheState.NONE;
		if (cacheState != CacheItem.CacheState.NONE) {
			// We have found the new state
			return cacheState;
		}

		// Nothing changed, the new state is the state passed in
		return state;
	}

	/**
	 * With -1, the colour comes from the toolbar_theme attribute; if that attribute resolves to 0,
	 * tintColor keeps its previous value. The result tints the play and pause icons and five text
	 * views.
	 */
	private void applyTint(int color) {
		// -1 means the color is taken from the toolbar theme
		if (color == -1) {
			int textColorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textColorAttr != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, textColorAttr));
			}
		} else {
			tintColor = color;
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

	/**
	 * startService is always called, so the command in the intent is delivered. Binding happens
	 * only when not yet bound; when already bound no connect callback will come, so the seek bar
	 * is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/** Adds a menu item if it doesn't exist */
	private static void addMenuItem(ContextMenu menu, int menuId, int labelId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, labelId);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label. Nothing happens
	 * if the layout has no status view.
	 */
	private void showStatus(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText == null) {
			return;
		}
		
		// Clearing rather than labelling these two states leaves the status line empty at rest.
		if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
			statusText.setText("");
		} else {
			statusText.setText(cacheState.getLabel(this));
		}
	}

	/**
	 * Requires a playlist and a valid trackIndex, otherwise it does nothing. The playlist goes to
	 * the service before PLAY is sent, so the intent carries only the index, player type and start
	 * position. The branches are: local, asset or live tracks play at once; cached remote tracks
	 * play from the cache; uncached ones stream when the type is STREAM; otherwise a download
	 * starts if the cache state allows.
	 */
	private void playTrack(PlayerType playerType) {
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
			return;
		}

		// Update the service's playlist so we don't need to pass it
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem track = playlist.getItem(trackIndex);
		if (track == null ) {
			return;
		}

		// Local, offline or live-stream tracks play directly, with no cache check.
		if ((track.isLocalFile() || track.isAsset() || track.type.isLiveStream())) {
			// Local or offline file, just play it
			// Send the command to the service
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			// The start position is the seek bar's progress, and it is also saved in the cache so
			// it survives if playback never starts.
			int progress = this.getSeekPosition();
			// Pass the progress to start at
			intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
			if (audioCacheService != null) {
				audioCacheService.setProgress(track.uri, progress);
			}
			// Update the status
			showStatus(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
		} else if (!track.type.isLiveStream() && track.isRemote()) {
			// The file is downloadable, check if it's in the cache
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			} else if (audioCacheService.isCached(track.uri)) {
				// The file is in the cache, ask the service to play it
				// Send the command to the service
				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				int progress = this.getSeekPosition();
				// Pass the progress to start at
				intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
				audioCacheService.setProgress(track.uri, progress);
				// Update the status
				showStatus(
						((audioService != null) &&
						isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
								CacheItem.CacheState.STREAMING :
								CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			} else if (playerType == PlayerType.STREAM) {
				// The file is not in the cache, but it's downloadable and
				// the user selected "stream" so we can just start streaming it
				// Send the command to the service
				Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
				int progress = this.getSeekPosition();
				// Pass the progress to start at
				intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
				// audioCacheService cannot be null here, because the first remote branch handles
				// the null case.
				audioCacheService.setProgress(track.uri, progress);
				// Update the status
				showStatus(
						((audioService != null) &&
						isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ?
								CacheItem.CacheState.PLAYING :
								CacheItem.CacheState.STREAMING);
				startAudioService(intent);
			} else if (canDownload(track.uri)) {
				// The file is not in the cache, and the user selected "play" so
				// we need to start downloading it
				String uri = track.uri;
				if ((uri != null) && (uri.length() > 0)) {
					if (!StorageUtils.isExternalStorageAvailable()) {
						Toast.makeText(this, R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
					} else {
						// Request the download
						// Track the position to start playing at
						audioCacheService.setProgress(track.uri, this.getSeekPosition());
						// Passes true where the plain Download menu paths pass false; a false
						// return shows a toast and nothing else changes.
						if (!audioCacheService.download(uri, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap anywhere on the buttons area runs the
	 * opposite of the current state.
	 */
	private void setPlayingControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/** Displays the details of the specified track */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem track = playlist.getItem(index);
		if (track == null) {
			return;
		}

		trackIndex = index;
		String title = track.title;
		String description = track.description;
		String date = "";
		if ((track.date != null) && (track.date.length() > 0)) {
			// A parseable date is shown as an abbreviated relative span measured in minutes; an
			// unparseable one is shown as the raw string.
			Date parsedDate = DateParser.parse(track.date);
			Date now = new Date();
			if (parsedDate != null) {
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = track.date;
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// The position is shown from 1: index 0 in a 12-item playlist reads with arguments 1
			// and 12.
			String position = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
			if (trackText != null) {
				trackText.setText(position);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// A null artist counts as empty, which hides the heading, the divider and the text
		// together.
		String artist = track.artist != null ? track.artist : "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(track.uri);
		// The download bar stays only while this file is DOWNLOADING; without a cache service the
		// state is NONE and the bar is hidden.
		if (getCacheState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// A duration of 0 or less leaves the total time and the bar maximum as the previous track
		// set them.
		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(track.duration));
			if (getSeekBar() != null) {
				// Duration is in seconds (it goes through formatDuration) and the bar counts
				// thousandths, e.g. 1800 s gives a max of 1,800,000.
				seekBar.setMax(track.duration * 1000);
			}
		}
		// Order matters: restoreProgress shows the saved position first, and refreshPlaybackState
		// may then replace it with the live position when the service is on this track.
		restoreProgress(track.uri);
		updateCurrentTrackItem();
		updateCacheMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		// The analytics category carries the podcast name resolved from podcastId, and the track
		// title is the label.
		FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * True when the service is playing from this screen's playlist, whatever the track.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reads only the playlist's own current index; it makes no service check.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Stricter than isPlayingPlaylist: the service's index must also equal the displayed track.
	 * progressUpdater, updateSeekBar and pausePlayback repeat the same test inline.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.currentIndex == trackIndex);
	}

	/**
	 * An empty name never matches, which matters because getCurrentFile returns an empty string
	 * when no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}

	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}

		return (audioCacheService.getState(file) == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Cancel is offered only in these two states.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getState(file);
		return (state == CacheItem.CacheState.QUEUED) ||
			(state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * NONE stands in for "unknown" when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String file) {
		return (audioCacheService == null) ? CacheItem.CacheState.NONE : audioCacheService.getState(file);
	}

	/**
	 * Without the cache service, nothing is downloadable; otherwise every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getState(file);
		return (state != CacheItem.CacheState.QUEUED) &&
			(state != CacheItem.CacheState.DOWNLOADING) &&
			(state != CacheItem.CacheState.DOWNLOADED) &&
			(state != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Acts only when the service is on the displayed track. The cache state is set to PAUSED
	 * before the PAUSE command goes out, so later status queries already see it.
	 */
	private void pausePlayback() {
		if ((audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.currentIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Falls back to 0 when the bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		return (seekBar != null) ? seekBar.getProgress() : 0;
	}

	private void showStatusText(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText == null) {
			return;
		}
		
		statusText.setText(statusMessage);
	}

	/**
	 * Returns the displayed track's uri, or an empty string, never null from this method itself,
	 * when there is no playlist or track; callers compare with equals and reject empty strings.
	 */
	private String getCurrentFile() {
		String file = "";
		// Get the file of the selected track
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				file = track.uri;
			}
		}

		return file;
	}

	/**
	 * Leaves the status text as it is when the cache service is not bound.
	 */
	private void refreshCacheStatus(String file) {
		if (audioCacheService != null) {
			final CacheItem.CacheState state = audioCacheService.getState(file);
			showStatus(state);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A positive saved position is shown on the bar and in the time text; 0 or less resets both.
	 * Without a cache service, nothing changes.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService == null) {
			return;
		}

		// Get the progress saved for this file
		int progress = audioCacheService.getProgress(file);
		if ((progress > 0) && (getSeekBar() != null)) {
			seekBar.setProgress(progress);
			// Update the seekbar, and the current time display
			setCurrentTime(TimeFormatter.formatTime(progress));
		} else if (progress <= 0) {
			resetProgress();
		}
	}

	private void updateCurrentTrackItem() {
		if (goToCurrentTrackItem == null) {
			return;
		}

		boolean visible = goToCurrentTrackItem.isVisible();
		// The item is visible when the service is bound, a track is shown, the service is playing
		// this playlist, and the playlist's current track is a different one.
		boolean canGoToCurrentTrack = ((audioService != null) && (this.trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack());
		// The menu is invalidated only when the visibility changes, which avoids rebuilding it on
		// every broadcast.
		if (visible != canGoToCurrentTrack) {
			goToCurrentTrackItem.setVisible(canGoToCurrentTrack);
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * The invalidate triggers onPrepareOptionsMenu, which sets the same three items again and also
	 * applies downloadEnabled, so that method's result is what the user finally sees.
	 */
	private void updateCacheMenuItems() {
		boolean needInvalidate = false;
		// Without a cache service or playlist, all three cache items are hidden.
		if ((audioCacheService == null) || (playlist == null)) {
			// We can't allow downloading without a cache service
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}

			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		final String file = getCurrentFile();
		// Check if the file is downloadable
       	AudioItem track = playlist.getItem(trackIndex);
        // Download and cancel both need a remote track that is not cached; download also needs
        // canDownload, and cancel needs a queued or running download.
        final boolean isDownloadable = ((track != null) &&
                track.isRemote() &&
                !audioCacheService.isCached(file));

        if (downloadItem != null) {
			boolean visible = downloadItem.isVisible();
			boolean canDownload = isDownloadable && canDownload(file);
			if (visible != canDownload) {
				downloadItem.setVisible(canDownload);
				needInvalidate = true;
			}
		}
		
		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
			boolean canCancelDownload = isDownloadable && isQueuedOrDownloading(file);
			if (visible != canCancelDownload) {
				cancelDownloadItem.setVisible(canCancelDownload);
				needInvalidate = true;
			}
		}

		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
			// Delete is offered only for a remote track that is already cached.
			boolean canDelete = (track != null) && track.isRemote() && audioCacheService.isCached(file);
			if (visible != canDelete) {
				deleteItem.setVisible(canDelete);
				needInvalidate = true;
			}
		}
		
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Applies the service's current state to the controls, using the same rules as the
	 * STATE_CHANGED handler. When the service is on another track, the screen shows play and
	 * blinks. Preparing and any other state return without calling showStatus.
	 */
	private void refreshPlaybackState() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingCurrent()) {
			setPlayingControls(false);
			startBlink();
			return;
		}

		setPlayingControls(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if ((track != null) && track.isRemote()) {
					// Despite its name, this flag is true when the cache is unbound or lacks the
					// file, which is exactly when buffering text is shown.
					boolean isCacheable = ((audioCacheService == null) ||
						!audioCacheService.isCached(track.uri));
					if (isCacheable) {
						// Display a status message
						showStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		} else {
			return;
		}

		// Set the state
		showStatus(cacheState);
	}

	/**
	 * Sets the bar to 0 and the time text to "0:00"; the text is set even when the bar is missing.
	 */
	private void resetProgress() {
		seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again. When the service has prepared this track, the maximum becomes
	 * the service's duration, replacing the duration*1000 value loadTrack set, and the
	 * once-a-second updater starts if playing. Otherwise the saved cache position is shown.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null)) {
			return;
		}

		// Check if the selected track is the one being played
		boolean sameTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.currentIndex == trackIndex));
		if (audioService.isPrepared() && sameTrack) {
			seekBar.setMax(audioService.getDuration());
			// Get the current time
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			// The same variable now holds the duration, which is shown as the total time.
			position = audioService.getDuration();
			setTotalTime(position > 0 ? TimeFormatter.formatTime(position) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if ((audioCacheService != null) && (track != null)) {
				int progress = audioCacheService.getProgress(track.uri);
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

		// A new listener is installed on every call; it replaces the previous one.
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled; the setProgress calls made by the updaters arrive
				// with fromUser false and so never lead back into seekTo.
				if (!fromUser || (audioService == null)) {
					return;
				}
				
				// Check if the selected track is the one being played
				boolean sameTrack = ((playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						(audioService.currentIndex == trackIndex));
				// Dragging on a track the service is not playing only stores the position;
				// playTrack later reads it from the bar as the start point.
				if (sameTrack) {
					audioService.seekTo(progress);
				}
				// Send the current time as feedback
				setCurrentTime(TimeFormatter.formatTime(progress));
				// Update the seek time in the cache
				if (audioCacheService != null) {
					// Every drag position is saved for the displayed file, so a restart resumes
					// where the user left the thumb.
					audioCacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}
		};
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		
		// Enable or disable the buttons
		boolean playing = ((audioService.isPlaying()) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.currentIndex == trackIndex));
		setPlayingControls(playing);
	}

	/**
	 * Stopping leaves the time text visible, even if the last tick hid it.
	 */
	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing until timeCurrent has been looked up, which first happens in setCurrentTime.
	 */
	private void startBlink() {
		if ((blinker != null) && (timeCurrent != null)) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initializes the activity.
	 * @param icicle The current state.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast15900_activity_title);

		// Inflate the ViewStub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			// Inflate the layout
			View v = stub.inflate();
			if (v == null) {
				// Can't be inflated, hide it
				stub.setVisibility(View.GONE);
			}
		}

		// Setup the buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// Get the Podcast this activity belongs to
		if (podcastId == -1) {
			// The id is resolved once per instance from the podcast's class name.
			podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast15900");
		}

		// Initialize from the saved instance
		if (icicle != null) {
			// onSaveInstanceState always writes "Track", so a restored bundle provides the last
			// displayed index, which may be -1.
			trackIndex = icicle.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

        // When the intent's index is used here, the playlist is fetched again from the manager
        // before the track loads.
        if (playlist != null) {
		    if (trackIndex == -1) {
                // Get the index of the track
                Intent intent = getIntent();
                if (intent != null) {
                    // Get the selected track index
                    int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    // Get the playlist from the manager
                    playlist = Podcast15900_PlaylistManager.getLoadedPlaylist();
                    loadTrack(selectedIndex);
                }
            }
        }

		// Load the ad
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the banner now; onDelayedAdLoad repeats the same call.
		AdLoader.loadBanner(this, layout);

		// Set the stream to music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default tint
		applyTint(-1);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}
		
		final AudioItem track = playlist.getItem(trackIndex);
		final boolean downloadable = ((track != null) &&
				track.isRemote() &&
				!audioCacheService.isCached(getCurrentFile()));
		// For a remote track that is not cached, the menu offers download, cancel, stream, pause
		// and stop as the state allows; otherwise it offers play, pause and stop.
		if (downloadable) {
			// Check if the user can still download it
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			CacheItem.CacheState state = getCacheState(getCurrentFile());
			// Stream is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean enableStreaming =
				(state != CacheItem.CacheState.STREAMING) &&
				(state != CacheItem.CacheState.DOWNLOADING) &&
				(state != CacheItem.CacheState.DOWNLOADED) &&
				(state != CacheItem.CacheState.PLAYING) &&
				(state != CacheItem.CacheState.PAUSED);
			if (enableStreaming) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrent() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Can't download
			if (audioService == null) {
				// With no service, isPlayingCurrent is false, so play is always added and
				// isPlaying is never reached.
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Check if we can rewind
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Check if we can offer "Delete" as well
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items stay null until this runs; the update methods check for that.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		// Add the share menu item
        if (shareEnabled) {
            // Shown as a toolbar action with its own icon only while sharing is enabled.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item when sharing is disabled
            menu.removeItem(R.id.share);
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
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Save the new intent
		setIntent(intent);
		
		// Swap the playlist
		Playlist playlist = Podcast15900_PlaylistManager.getLoadedPlaylist();
		if (playlist != null) {
			this.playlist = playlist;
		}
		
		// Check if we need to load anything
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, which shows a toast instead.
					if (currentIndex != -1) {
						// Switch to the current track
						loadTrack(currentIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// If the cache service is not bound, the same request goes by intent to
				// AudioCacheService, with the uri and AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					// Delete also goes by intent when the cache service is not bound; the DELETED
					// broadcast later updates the screen.
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					this.startService(intent);
				}
				return true;
			case R.id.stop:
				// STOP is sent only while the service is playing this playlist.
				if (isPlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;				
			case R.id.rewind: {
				if (isPlayingPlaylist()) {
					// Rewinding resets the saved position of the playlist's current item, which
					// may differ from the displayed track; the bar resets only when the displayed
					// track is the one playing.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem track = playlist.getCurrentItem();
							if (track != null) {
								audioCacheService.setProgress(track.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}				
				return true;
			}
			case R.id.share: {
				// The share text is title, an optional parenthesised list of artist, album and
				// date, then the uri. For example, title "Episode 5" with artist "Host" and no
				// album or date gives "Episode 5 (Host) " followed by the uri.
				String text = "";
				String shareText = getTitle().toString(); // Get the application title
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String title = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;
						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									title += DateUtils.formatDateTime(this, parsedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						text = title + " ";
						text += track.uri;
					}
					// With a playlist present, shareText is replaced even when no track was found,
					// which leaves it empty; the app title is used only when there is no playlist.
					shareText = text;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				this.startActivity(intent);
				return true;
			}
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: {
				// Download and play
				if (playlist == null) {
					return true;
				}
				
				AudioItem track = playlist.getItem(trackIndex);
				if (track == null) {
					return true;
				}
				// PendingIntents that differ only in extras are matched by request code, so a
				// fresh code keeps this one from being merged with an earlier one.
				int tag = RequestCodes.next();
				PendingIntent pendingIntent = Podcast15900.createPlayPendingIntent(this, playlist, trackIndex, track.title, tag);
				if (audioCacheService != null) {
					// The pending intent from Podcast15900 is handed to the cache service, or sent
					// as AUTOPLAY_INTENT in the intent path, so playback can begin once the
					// download completes.
					audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					// Add the url the user wants to download
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					// Request auto play after download
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
					// Specify the pending intent to send
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
					this.startService(intent);
				}
				break;
			}
			case 12:
				// Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			case 13:
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14:
				// Stream
				playTrack(PlayerType.STREAM);
				break;
			case 15:
				// Play
				playTrack(playerType);
				break;
			case 16:
				// Pause
				if (isPlayingCurrent()) {
					pausePlayback();
				}
				return true;
			case 17:
				// Stop
				if (isPlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					this.startService(intent);
				}
				return true;
			case 18:
				// Rewind
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem current = playlist.getCurrentItem();
							if (current != null) {
								audioCacheService.setProgress(current.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19:
				// Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					this.startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
	    }

		// Log the play event
		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast15900");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if ((playlist == null) || (audioService == null)) {
				goToCurrentTrackItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int serviceCurrentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isSamePlaylist &&
					(serviceCurrentTrack != -1) &&
					(serviceCurrentTrack != trackIndex));
			}
		}

        // These checks repeat updateCacheMenuItems but also require downloadEnabled; with it off,
        // all three items are hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			final String file = getCurrentFile();
			// Check if the file is downloadable
	       	AudioItem track = playlist.getItem(trackIndex);
	        final boolean isDownloadable = ((track != null) &&
	                track.isRemote() &&
	                !audioCacheService.isCached(file));

            if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(file));
			}
            if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}
            if (deleteItem != null) {
				deleteItem.setVisible((track != null) && track.isRemote() && audioCacheService.isCached(file));
			}
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the selected track.
	 * @param state The current state.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Pairs with the "Track" read in onCreate.
		state.putInt ("Track", trackIndex);
	}

	/** Called when the activity becomes visible */
	@Override
	public void onStart() {
		// The order is: playlist, displayed track, play-mode preference, service binding,
		// receivers, then the seek bar. The services are usually still unbound at this point, so
		// status and progress are completed later by the connection callbacks.
		super.onStart();

        if (playlist == null) {
            // Get the playlist from the manager
            playlist = Podcast15900_PlaylistManager.getLoadedPlaylist();
		}
		
		if (playlist != null) {
			int trackIndex;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				// A track already shown, for example after a stop and restart, is reloaded to
				// refresh its views before the intent is consulted.
				loadTrack(trackIndex);
			} else {
				// Get the index of the track
				Intent intent = getIntent();
				if (intent != null) {
					// Get the selected track index
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, with BIND_AUTO_CREATE; startService for it happens
		// in playTrack through startAudioService.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;

			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound. When it is already bound, its cache files
		// are selected and preloaded directly, because no new connect callback will arrive.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;

			// Start and bind the cache service
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && (audioCacheService != null)) {
			// Already bound, so select the cache file directly
			audioCacheService.selectFile("audio_cache.dat");
			// Preload podcast files
			audioCacheService.preload("Podcast15900_cache.dat");
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and clears the fields, so registrations never pile up.
		if (audioServiceReceiver == null) { 
			// Create the filter to understand the broadcasts
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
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

		if (fileDownloaderReceiver == null) {
			// Create the filter to understand the broadcasts
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// Create the filter to understand the broadcasts
			final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// If the audio service is not yet connected, this returns after the lookup, and
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * Called when the activity is stopped.
	 */
	@Override
	public void onStop() {
		// The cache save is requested before unbinding, while audioCacheService still holds the
		// reference.
		super.onStop();

		// Cache stuff
		AudioCacheService.requestSave(this, audioCacheService);

		// Disconnect from the player service
		if (audioServiceBound || audioServiceStarted) {
			// Unbinding also when only the started flag is set covers a bind that was requested
			// but not yet connected; both flags are cleared so the next onStart binds again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
			audioService = null;
		}

		// Remove Cache service connection
		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Release the cached views
		statusText = null;
		seekBar = null;
	}
}
