/*
 * Shows one episode of a playlist and controls its playback and offline caching. The activity
 * binds to an audio service, which owns the playlist, the position and the play state, and to an
 * audio cache service, which owns per-file state, saved progress and downloads. It keeps a seek
 * bar, play/pause buttons, a status line and menu items in step with both services. Three local
 * broadcast receivers feed it updates from the player, the file downloader and the cache, and most
 * of their handlers drop events about any file other than the shown track's. Bindings and
 * receivers exist only between onStart and onStop, so the service fields are null outside that
 * span and nearly every method checks them first; trackIndex survives recreation under the
 * saved-state key "Track".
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

import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

public class Podcast18270_Episode extends MivorioActivity {

	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Private and static. It gates the download entries of the context menu and, in
	 * onPrepareOptionsMenu, the download, cancel and delete action items, which stay hidden while
	 * it is false.
	 */
	private static boolean downloadEnabled;

	// Intent filters
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the audio service's broadcasts for state, position, track and error changes.
		 * Every branch re-checks that the event concerns this activity's playlist and shown track
		 * before touching the UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A state change is applied to the controls only when it describes the shown track.
			// Any other state change resets the controls to the not-playing look.
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String stateChange = intent
						.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// All four tests must pass: the player type extra must be 2, a playlist must be
				// loaded, the playlist's current index must equal the shown trackIndex, and the
				// broadcast item must match that current item. Without the last test, a stale
				// broadcast for an older item at the same index would drive this screen.
				if (playerType == 2 && playlist != null
						&& currentItem != null && playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
					// constant name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChange);
					updatePlayButtons(state == AudioService.PlaybackState.Playing);
					CacheState cacheState;
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startStatusBlink();
						// The cache state wins unless it is NONE. For example, a downloaded file
						// being played shows the DOWNLOADED label, while a file the cache has
						// never seen falls back to PLAYING.
						cacheState = getCacheStatusOr(getCurrentFileUri(), CacheState.PLAYING);
						setStatusFromCache(cacheState);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						cacheState = CacheState.PAUSED;
						setStatusFromCache(cacheState);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startStatusBlink();
						cacheState = getCacheStatusOr(getCurrentFileUri(), CacheState.STOPPED);
						setStatusFromCache(cacheState);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							// The buffering message appears only for a remote item the cache does
							// not hold; local, asset or cached files keep the status set by other
							// code.
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (audioCacheService == null	|| !audioCacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Only the Playing state can move the service onto a different track than the
					// one shown, so only then is the go-to-current-track item re-evaluated.
					if (AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// Reset the progress display if it is the incorrect track
					resetProgress();
					updatePlayButtons(false);
					startStatusBlink();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates carry the file URI, and isCurrentFile rejects null, empty or
				// foreign URIs, so another track's position never moves this seek bar.
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (isCurrentFile(file)) {
					final int position = intent.getIntExtra(
							"com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					// getSeekBar fills the seekBar field on first use; the field is then used
					// directly.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					// Mirroring each position into the cache keeps the saved progress current, so
					// restoreProgress and other screens resume from the latest point.
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown here
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				final int index = intent.getIntExtra(
						"com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// Re-render only when the service moved to a track of this playlist other than the
				// one shown.
				if (index != trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusFromCache(CacheState.ERROR);
				}
			}
		}
	}
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles downloader progress, cancel and error events for the shown file. Each branch
		 * first requires a non-empty FROM_URI that equals getCurrentFileUri.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						final long progress = intent.getLongExtra(
								"com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
						final long total = intent.getLongExtra(
								"com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
						// A positive total means the size is known, so the message reads "x of y"
						// and the progress bar is shown. A zero or unknown total shows only the
						// byte count.
						if (total > 0L) {
							String message = TimeFormatter.formatProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							// Both byte counts go through the same conversion, so the bar's max
							// and progress share one unit. The bar hides itself once progress
							// reaches the size: with progress equal to total, the value is not
							// below the size, so the bar becomes GONE.
							int downloadProgressValue = TimeFormatter.toProgressUnits(progress);
							int downloadSize = TimeFormatter.toProgressUnits(total);
							// The progress bar is looked up lazily and then cached in the field.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(downloadSize);
								downloadProgress.setProgress(downloadProgressValue);
								downloadProgress.setVisibility(downloadProgressValue < downloadSize ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						// Download state affects which of download, cancel and delete are visible,
						// so the menu is recomputed after every progress tick.
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						setStatusFromCache(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();				
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						// A non-empty error text from the downloader is shown verbatim inside the
						// error_message format; otherwise the generic ERROR label is used.
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromCache(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}		
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles cache service events: the cache file loading, downloads starting, finishing,
		 * being deleted, cancelled or failing, and generic status changes for the shown file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// LOADED is accepted for either of the two files the cache connection selects and
				// preloads, and it only refreshes the menu because cached flags may have changed.
				if (filename != null
						&& (filename.equals(CACHE_FILENAME) || filename.equals("Podcast18270_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download has been queued or has started
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Download has completed
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						// The progress bar is hidden and the menu refreshed before the status
						// shows DOWNLOADED, so the delete item becomes available together with the
						// new label.
						hideDownloadProgress();
						updateMenuItems();
						setStatusFromCache(CacheState.DOWNLOADED);
						// Record the DOWNLOADED state together with the current playback position
						// when the service is on this track. A position of -1 means no service or
						// another track, so only the state is stored.
						if (audioCacheService != null && playlist != null) {
							// The position is read only when the service is bound and positioned
							// on this track; otherwise it stays -1 and only the state is stored.
							int position = -1;
							if (audioService != null && isPlayingCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressState(from, position, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(from, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						// The "deleted" message stays for STATUS_DELETED_TIMEOUT (4 * 1000 + 500 =
						// 4500 ms), and then the runnable below replaces it with the real status.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// When the runnable fires, the live player state takes
									// precedence: playing or paused shows that label, and
									// otherwise the cache's state for the current file is shown.
									// With neither service bound, only the menu is refreshed.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusFromCache(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusFromCache(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatusFromCache(audioCacheService.getState(getCurrentFileUri()));
										}
									} else {
										if (audioCacheService != null) {
											setStatusFromCache(audioCacheService.getState(getCurrentFileUri()));
										}
									}
									updateMenuItems();
								}
							}, STATUS_DELETED_TIMEOUT);
						}
						// The toast is shown immediately, independent of the delayed status
						// restore.
						Toast.makeText(
								Podcast18270_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						setStatusFromCache(CacheState.CANCELLED);
						updateMenuItems();				
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (from.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusFromCache(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (file != null
						&& file.length() > 0
						&& file.equals(getCurrentFileUri())) {
					String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheState constant; valueOf throws for any
						// other string.
						CacheState state = CacheState.valueOf(status);
						setStatusFromCache(state);
						updateMenuItems();				
					}
				}
			}
		}		
	}

	// Connections to needed services

	private AudioService audioService;
	/**
	 * serviceBinding is true from the bindService call until onStop, and serviceBound is true once
	 * connected. onStart checks both so it never issues a second bind while one is pending.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	private AudioCacheService audioCacheService;
	/**
	 * audioCacheBindRequested plays the same role for the cache service: it stays set from the
	 * bind request until onStop clears it.
	 */
	private boolean audioCacheBindRequested;
	private boolean audioCacheBound;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service instance from the binder and reconciles playlists. If this screen has
		// a playlist, it either adopts the service's newer copy of the same playlist or, when the
		// service is idle, installs its own. If this screen has no playlist, it adopts the
		// service's playlist when that playlist belongs to this activity class.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// When the binder's reference yields no service, the connection is left unbound and
			// nothing else is set up.
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			setupSeekBar();
			if (playlist != null) {
				// Ensure any playing track is from the most up to date playlist
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is treated like none at all, so this
				// screen's playlist is installed.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Make sure we are using the up to date version
						playlist = servicePlaylist;
					} else {
						// It is a different playlist			
						if (servicePlaylist.state == AudioService.PlaybackState.Preparing
								|| servicePlaylist.state == AudioService.PlaybackState.Playing
								|| servicePlaylist.state == AudioService.PlaybackState.Paused) {
							// Leave as is
						} else {
							// Not playing, not preparing - reset for use in this activity
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// No playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to run again now that the service is bound, so the
				// go-to item reflects the reconciled playlist.
				supportInvalidateOptionsMenu();
				// Update UI
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					// A paused service on the shown track should show a steady time, so blinking
					// is stopped once the items are confirmed to be the same.
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null
							&& currentItem.isSameAs(audioService.getCurrentItem())) {
						stopStatusBlink();
					}
				}
			} else {
				// No playlist - see if the service has one we can use
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					// The service playlist is adopted only when its player type is 2 and its
					// recorded class name, or name fragment, matches this activity class;
					// showTrack then shows the service's current track.
					if (audioService.playerType == 2) {
						String thisClass = Podcast18270_Episode.this.getClass().getName();
						if (thisClass.equals(servicePlaylist.className)
								|| thisClass.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Selects the cache's main file, preloads this podcast's own cache file, then shows the
		// shown track's cache status and saved progress and refreshes the menu. selectFile comes
		// before preload, the same order used again in onStart.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile(CACHE_FILENAME);
				String cacheFilename = "Podcast18270_cache.dat";
				audioCacheService.preload(cacheFilename);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Status comes from the cache first, so the screen has a label even before
						// any playback broadcast arrives.
						updateStatusForFile(item.uri);
						// Don't restore progress if this track is active in the service
						boolean isActive = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex;
						if (!isActive) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	// Intent Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The receiver fields are non-null only while registered. onStart creates and registers a
	 * receiver when its field is null, and onStop unregisters it and clears the field.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Adding an id that is already in the menu is skipped, so repeated calls never produce
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringIdentifier) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringIdentifier);			
		}
	}

	/**
	 * Holds -1 until onCreate resolves it; showTrack uses it to build the analytics category name.
	 */
	int activityId = -1;


	/**
	 * Index of the shown item in playlist, or -1 when none is shown. Only showTrack changes it,
	 * and only for an index the playlist returns an item for.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareOption = false;


	// Active playlist
	private Playlist playlist;

	// Action bar items
	private MenuItem gotoCurrentTrackItem;
	/**
	 * These menu item references are captured in onCreateOptionsMenu and are null until then, so
	 * every updater checks them before use.
	 */
	private MenuItem downloadItem;	
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Play buttons
	private PlayerType downloadMode = PlayerType.STREAM;
	/**
	 * Tapping the buttons container triggers the same action as the visible button;
	 * updatePlayButtons swaps its listener.
	 */
	private View buttonsView;
	private ImageButton playButton, pauseButton;

	// Download progress
	private ProgressBar downloadProgress;

	// Handler so we can run on main thread
	private final Handler handler = new Handler();

	// Audio progress
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the seek bar from the service while it is playing or paused. The position is
		// written only when the service's playlist and index match the shown track.
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.currentIndex == trackIndex) {
							// Show playback position
							int position = audioService.getPosition();
							// A zero or negative position is shown as the start, 0:00.
							if (position > 0) {
								seekBar.setProgress(position);
								setCurrentTime(TimeFormatter.formatTime(position));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");					
							}
						}
					}
				}
				// Reschedules itself every 1000 ms only while playing. After a pause the loop
				// ends, and setupSeekBar starts it again when play resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private SeekBar seekBar;
	/**
	 * Looks the view up once and caches it; onStop clears the field so the next lifecycle round
	 * looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this
					.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Starts the service and binds to it, or sets up the seek bar if already bound
	private void startAndBindService(Intent intent) {
		// Make sure the service is started
		this.startService(intent);
		// Bind to the audio service if not yet bound
		if (!serviceBound) {
			// Marks the bind as pending so onStart does not bind a second time before
			// onServiceConnected arrives.
			serviceBinding = true;
			bindService(intent, audioServiceConnection,	BIND_AUTO_CREATE);
		} else {
			// Make sure the seek bar is ready
			setupSeekBar();		}
	}

	// Attempts to restore progress information from cache
	private void restoreProgress(String file) {
		// Restores nothing while the cache service is unbound, so the bar keeps whatever it
		// showed.
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(file);
			// A saved progress of zero or less resets the bar and time to 0:00.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			} else {
				resetProgress();
			}
		}
	}

	// Checks the cache status for the selected file
	private void updateStatusForFile(String key) {
		// Does nothing until the cache service is bound; the cache connection calls showTrack's
		// sibling logic through updateStatusForFile once it binds.
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getState(key);
			setStatusFromCache(status);
		}
	}

	// Helper routines checking media state and context
	private boolean isDownloadable(String uri) {
		// Returns false while the cache service is unbound. Otherwise the file can be downloaded
		// unless it is queued, downloading, downloaded or playing; for example NONE, CANCELLED and
		// ERROR all yield true.
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheStatus = audioCacheService.getState(uri);
		return cacheStatus != CacheState.QUEUED &&
				cacheStatus != CacheState.DOWNLOADING &&
				cacheStatus != CacheState.DOWNLOADED &&
				cacheStatus != CacheState.PLAYING;		
	}
	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether a cancel option is offered.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheStatus = audioCacheService.getState(uri);
		return cacheStatus == CacheState.QUEUED ||
				cacheStatus == CacheState.DOWNLOADING;		
	}
	/**
	 * Narrower than isQueuedOrDownloading: only an active DOWNLOADING state counts.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheStatus = audioCacheService.getState(uri);
		return cacheStatus == CacheState.DOWNLOADING;		
	}

	/**
	 * Null and empty URIs never match, so a broadcast without a file cannot match the empty string
	 * getCurrentFileUri returns when no track is shown.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentFileUri());
	}
	/**
	 * Compares with the playlist's own current index. isPlayingCurrentTrack instead compares with
	 * the service's index and also requires the same playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	/**
	 * True when the service is bound and holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Stricter than isPlaylistActive: the service must also be positioned on the shown trackIndex.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
	}

	// Gets the current seek position
	private int getSeekPosition() {
		// Returns 0 when the seek bar view is absent; playTrack passes this value as the start
		// position.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	// Gets the uri for the main file for the current track
	private String getCurrentFileUri() {
		// Returns an empty string when no playlist is loaded or no item exists at trackIndex.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	// Gets the current cache status - or the given state if there is none
	private CacheState getCacheStatus(String uri) {
		// Reports NONE while the cache service is unbound.
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		} else {
			return CacheState.NONE;
		}
	}
	/**
	 * Substitutes the given state only for NONE. For example, with the cache reporting DOWNLOADED
	 * the result is DOWNLOADED, and with the cache unbound the result is the fallback.
	 */
	private CacheState getCacheStatusOr(String uri, CacheState or) {
		CacheState state;
		if (audioCacheService != null) {
			state = audioCacheService.getState(uri);
		} else {
			state = CacheState.NONE;
		}
		if (state == CacheState.NONE) {	
			state = or;
		}
		return state;
	}

	// Handles pauses
	private void pausePlayback() {
		// Pauses only when the service is on this playlist and on the shown track, so pausing here
		// never interrupts another screen's audio. The cache is marked PAUSED before the PAUSE
		// intent goes to the service.
		if (audioService != null && playlist != null) {
			// Only pause if in active playlist
			boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean playingThis = playlistActive && audioService.currentIndex == trackIndex;
			if (playingThis) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
				}
				// An explicit intent with a null data URI; the service reads only the action.
				Intent pause = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(pause);
			}
		}
	}

	// Button handlers
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(downloadMode);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18270");
		}
	}
	/**
	 * The listeners are kept as fields so updatePlayButtons can put the same instances on the
	 * buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	// To pause an item, assign this handler to the correct play/pause button
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Updates the seek bar from media
	private void setupSeekBar() {
		// Always looks the view up again rather than trusting the cached field, since the layout
		// may have been rebuilt.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean thisTrackActive = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.currentIndex == trackIndex) {
						thisTrackActive = true;
					}
				}
			}
			// The service's duration and position are used only when it is prepared and on this
			// track; otherwise the bar shows the cache's saved progress for the shown item.
			if (audioService.isPrepared() && thisTrackActive) {
				// Replaces the maximum that showTrack derived from the item's own duration with
				// the player's actual duration.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");					
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");	
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Restore from cache
				AudioItem item = playlist != null ? playlist
						.getItem(trackIndex) : null;
						// Without the cache or an item, the bar is zeroed but the time text is
						// left as it was.
						if (audioCacheService != null && item != null) {
							int position = audioCacheService.getProgress(item.uri);
							if (position > 0) {
								seekBar.setProgress(position);
								setCurrentTime(TimeFormatter.formatTime(position));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");					
							}
						} else {
							seekBar.setProgress(0);
						}				
			}
			// Handle changes in progress
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags count; setProgress calls made by code arrive with fromUser
					// false and are ignored here, so they do not feed back into seekTo.
					if (fromUser) {
						if (audioService != null) {
							boolean thisTrackActive = false;
							if (playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist())) {
									if (audioService.currentIndex == trackIndex) {
										thisTrackActive = true;
									}
								}
							}
							// The service seeks only when it is on this track. Otherwise the
							// dragged position is just stored in the cache, and playTrack later
							// sends it as SEEK_TO.
							if (thisTrackActive) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								// Update other instances too
								String uri = getCurrentFileUri();
								audioCacheService.setProgress(uri, progress);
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
			// Show correct play/pause settings
			boolean playing = audioService.isPlaying() && thisTrackActive;
			updatePlayButtons(playing);		
		}
	}

	// Plays the selected track. Will use the downloaded one if available
	// or download it if appropriate.
	private void playTrack(PlayerType playerType) {
		// Picks one of three routes for the shown item: play directly, play from the cache, or for
		// an uncached remote item either stream it or start a download. The service's playlist is
		// replaced first so the PLAY intent's TRACK_INDEX refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Ensure we start the correct track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Stream player
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// For example, a local file or asset plays directly, a remote live stream plays as
				// a stream, and an ordinary remote episode takes the needsDownload route.
				boolean directLoad = item.isLocalFile() || item.isAsset();
				boolean streamingOnly = !directLoad && item.type.isLiveStream();
				// Try to download if needed
				boolean needsDownload =  !streamingOnly 
						&& !directLoad && item.isRemote();
				if (directLoad || streamingOnly) {
					Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					play.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar stands, and that position is also saved
					// to the cache so other screens agree.
					int position = getSeekPosition();
					play.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO",
							position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					setStatusFromCache(CacheState.PLAYING);
					startAndBindService(play);
				} else if (needsDownload) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							// Play from the cache
							Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							play.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							play.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO",
									position);
							audioCacheService.setProgress(item.uri, position);
							// The status reads STREAMING when the service is already on this file
							// and streaming, and PLAYING otherwise.
							CacheState currentTrackState = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
							setStatusFromCache(currentTrackState);
							startAndBindService(play);
						} else {
							// downloadNeeded is true for PlayerType.STREAM, and that case streams
							// right away; any other mode falls through to the download branch.
							boolean downloadNeeded = playerType == PlayerType.STREAM;
							if (downloadNeeded) {
								// Start plain streaming
								Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								play.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
								play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								play.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO",
										position);
								audioCacheService.setProgress(item.uri, position);
								CacheState currentTrackState = audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri) ? 
												(audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING) : CacheState.STREAMING;
								setStatusFromCache(currentTrackState);
								startAndBindService(play);
							} else {
								// The download starts only if isDownloadable allows it, the URI is
								// non-empty and external storage is available; each failure is
								// reported with a toast.
								if (isDownloadable(item.uri)) {
									String from = item.uri;
									if (from != null && from.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// Start download
											audioCacheService.setProgress(item.uri, getSeekPosition());
											boolean downloadSucceeded = audioCacheService.download(from, true);
											if (!downloadSucceeded) {
												Toast.makeText(this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();															
											}
										} else {
											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}				
								}
							}
						}
					} else {
						// Without a bound cache service, a remote item can be neither streamed nor
						// downloaded from here.
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}			
	}

	/**
	 * Looks up the three views lazily, then shows exactly one of play and pause, and gives the
	 * container the listener matching the visible button.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		// Handle tap on button or anywhere on view
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks up the time view lazily; the blinker uses the same cached field.
	 */
	private void setCurrentTime(String current) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(current);
		}
	}

	private void setTotalTime(String total) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(total);
		}
	}

	private TextView timeCurrentText;
	private TextView timeTotalText;

	/**
	 * Tracks the blink phase and flips on every tick of statusBlinker.
	 */
	private boolean statusVisible;
	/**
	 * Each tick toggles the current-time text between visible and invisible. It does nothing until
	 * timeCurrentText has been looked up.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText
				.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	/**
	 * Starting requires timeCurrentText to be already looked up; the text is forced visible so
	 * each blink cycle starts from the shown state.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && timeCurrentText != null) {
			statusBlinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stopping always leaves the time text visible, so a paused track shows a steady time.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the bar without changing its maximum, and writes 0:00 as the time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) this
					.findViewById(R.id.seekbar);
		}		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private TextView statusText;
	/**
	 * Shows free text, such as download progress or an error, in the status view found lazily.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the line; every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusFromCache(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));	
			}
		}
	}

	/**
	 * Hides the bar; a later PROGRESS broadcast makes it visible again.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the item at index and makes it the current trackIndex. Nothing changes if the playlist
	 * or the item is missing. After the text fields are filled it refreshes status, progress,
	 * menus and playback state in that order.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = item.date;
				String dateText = "";
				// A parseable date is shown relative to now at minute resolution, with abbreviated
				// units and month; an unparseable date is shown as the raw string.
				if (date != null && date.length() > 0) {
					Date dateParsed = DateParser.parse(date);
					Date now = new Date();
					if (dateParsed != null) {
						dateText = DateUtils.getRelativeTimeSpanString(
								dateParsed.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = date;
					}
				} 
				// Update display
				TextView titleField;
				titleField = (TextView) findViewById(R.id.title_text);
				if (titleField != null) {
					titleField.setText(title);
				}
				TextView trackIndexField = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The shown position is one-based: index 0 of a 12-item playlist fills x_of_y
					// with 1 and 12.
					String trackIndexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackIndexField != null) {
						trackIndexField.setText(trackIndexText);
						trackIndexField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackIndexField != null) {
						trackIndexField.setVisibility(View.GONE);
					}					
				}
				TextView dateField = (TextView) findViewById(R.id.date_text);
				if (dateText == null || dateText.length() <= 0) {
					if (dateField != null) {
						dateField.setVisibility(View.GONE);
					}
				} else {
					if (dateField != null) {
						dateField.setText(dateText);
						dateField.setVisibility(View.VISIBLE);
					}				
				}
				TextView descriptionField = (TextView) findViewById(R.id.description_text);
				if (descriptionField != null) {
					// Only a null description falls back to no_description; an empty string is
					// shown as is.
					descriptionField.setText(description == null ? getString(R.string.no_description) : description);
				}
				// A null or empty artist hides the heading, the divider line and the value
				// together.
				String artist = item.artist != null ? item.artist : "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistField = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);						
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);						
					}
					if (artistField != null) {
						artistField.setText(artist);	
						artistField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);						
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);						
					}
					if (artistField != null) {
						artistField.setVisibility(View.GONE);
					}
				}
				updateStatusForFile(item.uri);
				// Keeps the download bar visible only while this item is actively downloading.
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The item's duration is multiplied by 1000 for the bar, so 90 becomes a maximum
				// of 90000. A zero duration leaves the previous maximum and total time in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000); // in msec
					}
				}				
				// Runs after setMax because the bar clamps progress to its maximum, and a saved
				// position beyond the old maximum would otherwise be cut short.
				restoreProgress(item.uri);
				updateGotoMenuItem();
				updateMenuItems();
				updatePlaybackState();
				getActivityTitleForAnalytics();
				// Logs the track view under a category built from the resolved activity name, with
				// the episode title as the label.
				FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, activityId) + ")", "Show Track",
						title);
			}
		}
	}

	// Updates the play controls and status from the audio service state
	private void updatePlaybackState() {
		// Applies the same state-to-UI mapping as the STATE_CHANGED handler, but reads the service
		// directly. When the service is unbound nothing changes, and when it is on another track
		// the controls show not-playing with a blinking time.
		if (audioService != null && !isPlayingCurrentTrack()) {
			updatePlayButtons(false);
			startStatusBlink();
		} else if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			CacheState cacheState;
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startStatusBlink();
				cacheState = getCacheStatusOr(getCurrentFileUri(), CacheState.PLAYING);
				setStatusFromCache(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopStatusBlink();
				cacheState = CacheState.PAUSED;
				setStatusFromCache(cacheState);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startStatusBlink();
				cacheState = getCacheStatusOr(getCurrentFileUri(), CacheState.STOPPED);
				setStatusFromCache(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startStatusBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()
							&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * The go-to item is shown when the service is on this playlist but its current index differs
	 * from the shown track. The menu is invalidated only when visibility actually flips, which
	 * avoids redundant redraws.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack();
			if (wasVisible != shouldShow) {
				gotoCurrentTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}		
	}

	// Update menu item states
	private void updateMenuItems() {
		// changeMade collects visibility flips so the menu is invalidated at most once per call.
		boolean changeMade = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Only a remote item not already cached is a download candidate; the cache state then
			// picks download or cancel.
			boolean downloadable = item != null && item.isRemote() 
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {	
				boolean downloadVisible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloadable(uri);
				if (downloadVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changeMade = true;
				}
			}
			if (cancelDownloadItem != null) {	
				boolean downloadVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isQueuedOrDownloading(uri);
				if (downloadVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changeMade = true;
				}
			}
			if (deleteItem != null) {	
				boolean deleteVisible = deleteItem.isVisible();
				// Delete is offered only for remote items whose file is in the cache.
				boolean shouldBeVisible = item != null && item.isRemote() &&
						audioCacheService.isCached(getCurrentFileUri());
				if (deleteVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changeMade = true;
				}
			}
		} else {
			// Hide unavailable items
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changeMade = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changeMade = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changeMade = true;
			}
		}
		if (changeMade) {
			supportInvalidateOptionsMenu();
		}
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Used as the title in analytics events; callers here discard the returned value.
		return getString(R.string.Podcast18270_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout once the superclass decides ads may load.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Up button support
	@Override
	public String[] getParentClassNamesArray() {
		// Up navigation may return to any of the activity classes named in this array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	// Context menu support
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the long-press menu for the play controls with ids 11 to 19, which
		// onContextItemSelected handles. addMenuItem keeps each id from appearing twice. Nothing
		// beyond the header is added unless the cache service and the playlist are both present.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		// First the post download actions
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// For an uncached remote item the menu offers download, cancel, stream, pause and stop
			// as its states permit; otherwise it offers play, pause and stop.
			if (item != null && item.isRemote() 
					&& !audioCacheService.isCached(getCurrentFileUri())) {
				if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
					// Add option to download and play
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					// Add option to download
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheState state = getCacheStatus(getCurrentFileUri());
				// Streaming is offered only when the file is not streaming, downloading,
				// downloaded, playing or paused.
				boolean streamable = audioCacheService != null && state != CacheState.STREAMING
						&& state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
						&& state != CacheState.PLAYING && state != CacheState.PAUSED;
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService != null
						&& audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && audioService != null
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Play when not downloaded in some form
				if (audioService != null) {
					// Play using service
					// Hide play if playing this track
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						// Play is hidden only when the service is playing this very track.
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// No audio service yet
					// Hide play if playing this track
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}				
			}
			// Rewind is listed only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the file is cached.
			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}				
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 11:
			// Play after download
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// A fresh request code keeps this play PendingIntent distinct from earlier
					// ones, so the system does not reuse a previous intent's extras.
					int pendingRequestCode = RequestCodes.next();
					// The pending intent lets the download finish by starting playback of this
					// track, even if this screen is gone by then.
					PendingIntent autoPlayIntent = Podcast18270.buildPlayPendingIntent(this, playlist, trackIndex,
							trackItem.title, pendingRequestCode);	
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoPlayIntent);
					} else {
						intent = new Intent(
								"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
								getCurrentFileUri());
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
						this.startService(intent);
					}
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18270");
				}
			}
			return true;
		case 12:
			// Download
			if (audioCacheService != null) {
				// A plain download with the autoplay flag false.
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				intent = new Intent(
						"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
						getCurrentFileUri());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				this.startService(intent);				
			}
			return true;
		case 13:
			// Cancel pending download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 14:
			// Stream
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18270");
			return true;
		case 15:
			// Play
			playTrack(downloadMode);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18270");
			return true;
		case 16:
			// Pause
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case 17:
			// Stop
			if (isPlaylistActive()) {
				Intent stop = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
		case 18:
			// Rewind
			if (isPlaylistActive()) {
				// Rewinds the service's current item. The saved progress is zeroed for the
				// playlist's current item, but the bar is reset only when that item is the shown
				// track.
				audioService.seekTo(0);
				String uri;
				if (audioCacheService != null) {
					// Update other instances too
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							uri = currentItem.uri;
							audioCacheService.setProgress(uri, 0);
						}
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			// Delete
			if (audioCacheService != null) {
				// Deletion triggers a DELETED broadcast, which the cache receiver turns into the
				// timed "deleted" status.
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent(
						"com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
						getCurrentFileUri());
				this.startService(intent);				
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the broadcast manager and inflates the controls, then wires the buttons and
		// context menus, resolves the activity id and restores trackIndex. Showing the track is
		// mostly left to onStart, which loads the playlist.
		super.onCreate(savedInstanceState);

		// Local broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Podcast18270_activity_title);

		// Views
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the episode controls layout. Passing NO_ID as the inflated id
		// lets the inflated root keep its own id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Registering the buttons for context menus makes a long press open onCreateContextMenu.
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
		// Resolve the activity id
		if (activityId == -1) {
			// Resolved only once; the -1 check keeps the value across repeated onCreate paths.
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast18270");
		}
		// Restore the track from saved state
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing. The restored index is shown by
			// onStart once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			// No saved track index - use the one from the intent
			Intent intent = getIntent();
			if (intent != null) {
				// An intent without TRACK_INDEX yields -1, and showTrack then changes nothing.
				int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18270_PlaylistManager.getCurrentPlaylist();
				showTrack(intentIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to take the text colour from the theme.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflates the menu and keeps references to the items that updateMenuItems and
		// onPrepareOptionsMenu toggle later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareOption) {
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
		// Delegates to a MivorioActivity overload that receives the inflater and the flag true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		/* Main menu options
		 */
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				intent = new Intent(
						"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
						getCurrentFileUri());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				this.startService(intent);				
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent(
						"com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
						getCurrentFileUri());
				this.startService(intent);				
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent stop = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				String uri;
				if (audioCacheService != null) {
					// Update other instances too
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							uri = currentItem.uri;
							audioCacheService.setProgress(uri, 0);
						}
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.goto_current_track: {
			if (playlist != null) {
				// Jumps to the playlist's current index, or shows a toast when there is none.
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					showTrack(current);
					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();					
			}
			return true;
		}
		case R.id.share: {
			// Builds the shared text as the title, followed by optional details in parentheses,
			// followed by the URI. For example, title T, author A and publication P give "T (A, P)
			// uri", and a parseable date is appended to the details after a comma.
			String what = "";
			String shareText = getTitle().toString();
			
			if (playlist != null) {
				AudioItem shareItem = playlist.getItem(trackIndex);
				if (shareItem != null) {
					String title = shareItem.title;
					String author = shareItem.artist;
					String publication = shareItem.album;
					String date = shareItem.date;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasPublication = publication != null && publication.length() > 0;
					boolean hasDate = false;
					if (date != null && date.length() > 0) {
						hasDate = true;
					}
					if (hasAuthor || hasPublication || hasDate) {
						String details = title + " (";
						if (hasAuthor) {
							details += author;
							if (hasPublication) {
								details += ", " + publication;
							}
							if (hasDate) {
								Date dateParsed = DateParser.parse(date);
								if (dateParsed != null) {
									details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPublication) {
							details += publication;
							if (hasDate) {
								Date dateParsed = DateParser.parse(date);
								if (dateParsed != null) {
									details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateParsed = DateParser.parse(date);
							if (dateParsed != null) {
								details += DateUtils.formatDateTime(this, dateParsed.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title = details + ")";
					}
					what = title + " " + shareItem.uri;
				}
				shareText = what;
			}
			Intent shareActionIntent = new Intent(Intent.ACTION_SEND);
			shareActionIntent.setType("text/plain");
			// The composed text is wrapped in the listening_to string format before the plain-text
			// share chooser opens.
			shareActionIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(shareActionIntent);
			return true;
		}
		// Launch Preference activity
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Pass on to super class
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onNewIntent(Intent intent){
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast18270_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentIndex != -1) {
				showTrack(intentIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Keep up to date with state
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes every toggled item from scratch each time the menu is prepared, whereas
		// updateMenuItems flips only changed items and then calls supportInvalidateOptionsMenu to
		// come back here.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and the playlist's current
				// index is set and differs from the shown track.
				gotoCurrentTrackItem.setVisible(
						playlistActive && current != -1 && current != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// The extra downloadEnabled test means cache items stay hidden here whenever it is false,
		// even where updateMenuItems would show them.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() 
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {	
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {	
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {	
				deleteItem.setVisible(item != null && item.isRemote() &&
						audioCacheService.isCached(getCurrentFileUri()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back into trackIndex.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-load playlist as activity may have been killed or playlist changed
		if (playlist == null) {
			playlist = Podcast18270_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// The field's trackIndex takes precedence; only when it is -1 does the intent's
			// TRACK_INDEX decide which track to show.
			int index = trackIndex;
			if (index == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}
			if (index != -1) {
				showTrack(index);
			}
		}
		downloadMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds without a separate startService call; startAndBindService starts the service once
		// playback is requested.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent,	audioServiceConnection,
					BIND_AUTO_CREATE);
		}
		// Check for cached files and downloads in progress
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			// Start the download service so we can send intents
			Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
					getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound so the DOWNLOAD and DELETE intents
			// sent when it is unbound still reach it.
			this.startService(intent);
			bindService(intent, audioCacheServiceConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else {
			// Already bound from an earlier start, so the cache files are selected and preloaded
			// again without rebinding.
			if (audioCacheBound) {
				// Navigated to us again
				if (audioCacheService != null) {
					audioCacheService.selectFile(CACHE_FILENAME);
					audioCacheService.preload("Podcast18270_cache.dat");
				}
			}
		}
		// Register for stream state changes and file downloads
		if (audioServiceReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track and error
			// actions.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			intentFilter
			.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		// Register for cache state changes
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			intentFilter
			.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
			.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		// Runs last, after the track and the bindings are requested. With the services not yet
		// connected it only finds the view; the connection callbacks call it again.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Asks for the cache to be saved before the cache reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbinds whenever a bind was requested, even if the connection never completed, and
		// clears both flags so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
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
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;		
		}
		// Clearing the cached views forces lazy lookups to find fresh views after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer before the activity is torn down, so no further ticks touch its
		// views.
		stopStatusBlink();
		super.onDestroy();
	}

	/**
	 * Assigned in onCreate; onStart and onStop use it to register and unregister the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;




	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Every screen of this kind uses the shared audio_episode_main layout.
		setContentView(R.layout.audio_episode_main);		
	}


	// Styling support


	private int toolbarColor;
	/**
	 * Tint for the controls and text; it holds this value until applyToolbarColor replaces it.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * The main cache file that the cache connection selects; the LOADED handler also matches
	 * against it.
	 */
	private static String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * 4 * 1000 + 500 gives 4500 ms, the time the "deleted" status stays before the real status
	 * returns.
	 */
	private static int STATUS_DELETED_TIMEOUT = 4 * 1000 + 500;






	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout control = (LinearLayout) this.findViewById(R.id.music_controls);
			if (control != null) {
				control.setBackgroundColor(toolbarColor);			
			}
			LinearLayout header = (LinearLayout) this.findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);			
			}
		}
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor) {
		// With -1, the tint comes from the theme's toolbar style. If the toolbar_theme attribute
		// resolves to 0, the previous tint is kept.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeStyle = ThemeUtils.resolveThemeValue(this, toolbarTheme);
				textColor = ThemeUtils.getTextColor(themeStyle);
				toolbarTint = textColor;
			}
		} else {
			toolbarTint = textColor;
		}
		// Applies the same tint to the play and pause icons and to every text view in the controls
		// and the header.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTint);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarTint);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarTint);
		}
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(toolbarTint);			
		}
		TextView timeDate = (TextView) findViewById(R.id.date_text);
		if (timeDate != null) {
			timeDate.setTextColor(toolbarTint);
		}
	}

}
