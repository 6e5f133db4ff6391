/*
 * Shows one episode from a podcast playlist and controls its playback and offline copy through two
 * bound services: an audio player service and an audio cache service. onStart picks the playlist
 * and track, binds both services and registers three local broadcast receivers, and onStop undoes
 * all of it, so either service field can be null at any moment. Connection callbacks, broadcasts
 * and user actions all lead into showTrack, updateSeekBarState, refreshPlaybackState,
 * updateMenuItems and the status setters, which share trackIndex, playlist, audioService and
 * audioCacheService. Play requests go to the player as intents carrying the track index and the
 * seek bar position.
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

public class Podcast23372_Episode extends MivorioActivity {

	/**
	 * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides download,
	 * cancel and delete, and onCreateContextMenu leaves out both download entries.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared helper whose only use here is isParentReachable.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	private Playlist playlist;
	/**
	 * -1 means not yet resolved. onCreate resolves it once from the activity name, and showTrack
	 * turns it into the label of its "Show Track" event.
	 */
	int analyticsId = -1;
	/**
	 * Index of the episode on screen within playlist, or -1 before one is shown. Only showTrack
	 * changes it, apart from the restore from saved state in onCreate. It is compared with the
	 * service's currentIndex and the playlist's current index to decide whether the screen shows
	 * the track the service is on.
	 */
	private int trackIndex = -1;
	private TextView timeCurrentText, timeTotalText;
	private SeekBar seekBar;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * The Bound flags are set in the connection callbacks. The Binding flags are set before
	 * bindService so that onStart does not bind a second time while a connection is still pending.
	 * onStop clears all four. blinkVisible alternates on each blinker tick.
	 */
	private boolean audioServiceBound, audioServiceBinding, audioCacheBound, audioCacheBinding, blinkVisible;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private ImageButton playButton, pauseButton;
	private View controlsView;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * onCreateOptionsMenu removes the share item unless this is true.
	 */
	private boolean shareEnabled = false;
	private int toolbarColor;
	/**
	 * Replaced in onStart by the default play mode from preferences. The play button and context
	 * item 15 pass it to playItem. Context item 14 always passes STREAM.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so posted runnables run on the UI thread. It is used only to
	 * restore the status text some seconds after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for the controls and text, used until applyToolbarColor finds a theme color or
	 * receives a swatch color.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * One instance of each listener is shared by the buttons and the controls container.
	 * updatePlayPauseButtons swaps which one the container gets.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looks the bar up lazily, because onStop nulls the field. Callers check this method and then
	 * use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Reconciles the activity's playlist with whatever the player service already holds, then
	 * brings the seek bar, the menu and the blink state up to date.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// If the binder reference yields no service, the connection is not marked bound, and
			// audioServiceBinding stays true until onStop.
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBarState();
			if (playlist != null) {
				Playlist sp = audioService.getPlaylist();
				// The service has nothing loaded, so it takes this playlist under player type 2.
				if (sp == null || sp.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(sp)) {
					// The activity adopts the service's own instance, so the current index and
					// state it reads are the ones the service updates.
					playlist = sp;
				} else {
					AudioService.PlaybackState pbs = sp.state;
					// leave a playlist that is still active in the service alone
					if (pbs != AudioService.PlaybackState.Preparing && pbs != AudioService.PlaybackState.Playing
							&& pbs != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();

				// The service is paused on exactly the shown item, so blinking stops and the
				// paused time stays steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only
				// under player type 2, and only if the playlist names this class, either exactly
				// or by containing classNameFragment. It then shows that playlist's current track.
				Playlist sp = audioService.getPlaylist();
				if (sp != null && sp.size() > 0 && (audioService.playerType == 2)) {
					String name = getClass().getName();
					if (name.equals(sp.className) || name.contains(sp.classNameFragment)) {
						playlist = sp;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		// The flags are cleared here, but audioServiceBinding is left alone. onStop checks both
		// flags before unbinding.
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Selects the cache files, then shows the cached status of the visible track and its saved
		// position. The saved position is skipped when the player is on this track, because
		// updateSeekBarState and progressUpdater show its live position instead.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Unlike the player connection, this is marked bound even when the reference yields
			// null, so onStop still unbinds.
			audioCacheBound = true;
			if (audioCacheService != null) {
				// onStart repeats these two calls when the service is already bound on start.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast23372_cache.dat");
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatus(audioItem.uri);
						boolean playing = false;
						if (audioService != null) {
							Playlist audioServicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(audioServicePlaylist) && audioService.currentIndex == trackIndex) {
								playing = true;
							}
						}
						if (!playing) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * On each tick of the timer, the current-time text alternates between visible and invisible.
	 * The tick interval is set inside BlinkTimer. startBlink and stopBlink turn it on and off.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second through seekBar.postDelayed, so it runs on the UI thread. It
	 * moves the bar only while the service is on this playlist and track. It reschedules itself
	 * only while playing, so a paused player gets one last update and then the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// It ends quietly once onStop has nulled seekBar or audioService, or when the player
			// is neither playing nor paused.
			if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
				return;
			}
			boolean same = false;
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				same = playlist.isSamePlaylist(audioServicePlaylist);
			}
			if (same && audioService.currentIndex == trackIndex) {
				int seekPosition = audioService.getPosition();
				// A position of 0 or less is shown as the start of the track.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(Podcast23372_Episode.this.progressUpdater, 1000);
			}
		}
	};

	/**
	 * Receives the player's local broadcasts. NOW_PLAYING_TEXT_CHANGED is in its filter but
	 * matches no branch here, so it is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				// Any state change that does not concern the shown track leaves the controls idle.
				// For example, if the service plays index 3 while index 5 is on screen,
				// getCurrentIndex() gives 3, which is not 5, so the bar resets, the play button
				// shows and the time blinks.
				if (playerType != 2 || playlist == null || audioItem == null ||
						playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
					return;
				}
				// valueOf needs the extra to name an existing PlaybackState constant. A missing or
				// unknown name throws.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				if (state == AudioService.PlaybackState.Playing) {
					updateSeekBarState();
					startBlink();
					// resolveCacheStatus keeps a real cache state such as DOWNLOADED and falls
					// back to PLAYING only when the state is NONE.
					setStatusState(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
				} else if (state == AudioService.PlaybackState.Paused) {
					stopBlink();
					setStatusState(CacheItem.CacheState.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					startBlink();
					setStatusState(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
				} else if (state == AudioService.PlaybackState.Preparing) {
					// The buffering note appears only for a remote track that the cache does not
					// already hold.
					startBlink();
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isRemote()) {
							final String url = trackItem.uri;
							if (audioCacheService == null || !audioCacheService.isCached(url)) {
								String mess = getString(R.string.buffering);
								setStatusMessage(mess);
							}
						}
					}
				}
				// Once playback starts, the option to jump to the current track may need to appear
				// or disappear.
				if (state == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// A file that is empty or null, or that belongs to another track, is dropped.
				if (!isCurrentFile(file)) {
					return;
				}
				final int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
				if (audioCacheService != null) {
					// The position is also stored as the file's cache progress, so reopening the
					// episode later resumes from there.
					audioCacheService.setProgress(file, seekPosition);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				final int newIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// Follows the service to its new track when it plays this playlist. An index with
				// no item is ignored by showTrack.
				if (newIndex != trackIndex && isPlaylistActive()) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows download broadcasts, but only for the file of the shown track. DOWNLOADED is in its
	 * filter but matches no branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
					// With a known size, both byte counts pass through toProgressUnits so that
					// they fit the int range of ProgressBar. The bar hides once the scaled
					// progress reaches the scaled total.
					if (total > 0) {
						String mess = context.getString(R.string.downloading_x_of_y_bytesize);
						mess = TimeFormatter.formatProgress(context, progress, total, mess);
						setStatusMessage(mess);
						int scaleProgress = TimeFormatter.toProgressUnits(progress);
						int scaleTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaleTotal);
							downloadProgress.setProgress(scaleProgress);
							downloadProgress.setVisibility(scaleProgress < scaleTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						String mess = context.getString(R.string.downloading_x_bytesize);
						mess = TimeFormatter.formatProgress(context, progress, mess);
						setStatusMessage(mess);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					// A non-empty error text from the sender is shown inside error_message.
					// Otherwise the generic ERROR label is shown.
					if (error != null && error.length() > 0) {
						String mess = context.getString(R.string.error_message, error);
						setStatusMessage(mess);
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}

	}

	/**
	 * Follows cache service broadcasts. Every action except LOADED is filtered to the shown
	 * track's file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 means the service is not on this track. Only the DOWNLOADED state is
						// stored, and the saved progress is left as it was.
						int seekPosition = -1;
						if (isCurrentTrackPlaying()) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							audioCacheService.setProgressState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						String mess = context.getString(R.string.error_message, error);
						setStatusMessage(mess);
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// The deleted message stays for 4.5 seconds before it is replaced. The delayed
					// runnable reads the service fields when it runs, so it uses the player state
					// if a player is bound, then the cache state, and if neither is bound it only
					// refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getState(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, while the status line changes again after the
					// delay.
					Toast.makeText(Podcast23372_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
						if (statusString != null) {
							// As with playback states, the STATUS extra must name an existing
							// CacheState constant.
							final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
							setStatusState(status);
							updateMenuItems();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				// A load of either cache file selected in the connection callback can change
				// cached and downloadable status, so the menu is recomputed.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast23372_cache.dat"))) {
					updateMenuItems();
				}
			}
		}

	}

	/**
	 * Empty or null never matches, which matters because getCurrentFile returns "" when no track
	 * is shown.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}


	/**
	 * NONE when the cache service is unbound, and the service's state for the file otherwise.
	 */
	private CacheItem.CacheState getCacheStatus(String file) {
		CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getState(file);
		}
		return cacheStatus;
	}

	
	/**
	 * Sends PAUSE only when the service sits on this playlist and track. The cache entry is marked
	 * PAUSED first, so its status is right before the player's state broadcast arrives.
	 */
	private void pausePlayback() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioServicePlaylist) && audioService.currentIndex == trackIndex) {
				playing = true;
			}
		}
		if (playing) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * True whenever the service's playlist and index match the shown track, even when paused or
	 * stopped. Callers that need actual playback also check isPlaying().
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
		return playing;
	}

	/**
	 * The bar position is the resume point sent with every PLAY intent. It is 0 when the bar
	 * cannot be found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Returns "" when there is no playlist or the index has no item. Every receiver compares
	 * incoming URIs against this value.
	 */
	private String getCurrentFile() {
		String filePath = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				filePath = audioItem.uri;
			}
		}
		return filePath;
	}

	private void applyToolbarColor(final int textColor) {
		// -1 means: take the color from the toolbar theme
		if (textColor == -1) {
			int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// If the attribute does not resolve, textColor keeps its previous value, which at
			// first is the field's default.
			if (attrId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, attrId));
			}
		} else {
			this.textColor = textColor;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon shapes and replaces their color with the text color.
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.textColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.textColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.textColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.textColor);
		}
	}





	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout statusControls = (LinearLayout) findViewById(R.id.episode_header);
			if (statusControls != null) {
				statusControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * startService comes first, so the player keeps running after onStop unbinds. If it is already
	 * bound, no new onServiceConnected will arrive, so the seek bar is refreshed here instead.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarState();
		}
	}

	/**
	 * The item should show only while the service plays this playlist and the playlist's current
	 * index is not the shown track. The menu is invalidated only when visibility actually flips.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
				newVisible = true;
			}
			if (visible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * False while the cache service is unbound.
	 */
	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getState(file) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * False while unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
	 * allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(file);
		return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING 
				&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Cancelling makes sense only for these two states. It is false while unbound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(file);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Always looks the bar up again. If the player is prepared on this track, the bar takes the
	 * player's duration and live position and starts progressUpdater. Otherwise it shows the
	 * cache's saved progress. A fresh change listener is attached on every call.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean currentTrack = samePlaylist && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && currentTrack) {
				// This max replaces the one showTrack set from the item's duration times 1000.
				seekBar.setMax(audioService.getDuration());
				String positionText;
				final int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					positionText = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
				int duration = audioService.getDuration();
				String durationText = "0:00";
				if (duration > 0) {
					durationText = TimeFormatter.formatTime(duration);
				}

				setTotalTimeText(durationText);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				// With no cache service or no item, the bar returns to 0 but the time text is left
				// as it was.
				if (audioCacheService == null || audioItem == null) {
					seekBar.setProgress(0);
				} else {
					final String file = audioItem.uri;
					int seekPosition = audioCacheService.getProgress(file);
					String positionText;
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						positionText = TimeFormatter.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A drag seeks the player only when it is on this track. The new position is
					// always stored as cache progress, so the next PLAY starts there through
					// getSeekPosition.
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (audioService.currentIndex == trackIndex) {
								audioService.seekTo(progress);
							}
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only while the player is actually playing this track.
			boolean playing = audioService.isPlaying() && currentTrack;
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. The container's click action matches it, so
	 * tapping anywhere in the controls pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache state and invalidates the
	 * menu only if something changed. Items are null until onCreateOptionsMenu runs and are then
	 * skipped. Download needs a remote, uncached file that canDownload allows. Cancel needs a
	 * remote, uncached file that is queued or downloading. Delete needs a remote file that is
	 * cached.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		// Without the cache service or a playlist, nothing can be decided, so all three items are
		// hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		} else {
			final String file = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			boolean remote = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(file);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = remote && canDownload(file);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = remote && isQueuedOrDownloading(file);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTime);
		}
	}

	/**
	 * STOPPED and READY leave the status line empty. Every other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String statusMess = "";
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				statusMess = status.getLabel(this);
			}
			statusText.setText(statusMess);
		}
	}

	private void setStatusMessage(String statusMess) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMess);
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void updateStatus(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getState(url);
			setStatusState(cacheState);
		}
	}

	/**
	 * A positive saved position is applied. 0 or none returns the bar to the start.
	 */
	private void restoreProgress(String url) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(url);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
			} else {
				resetSeekBar();
			}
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
	 * The time text is reset even when no bar can be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Skips an id that is already in the menu, so no entry is listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Does nothing when there is no playlist or the index has no item, and trackIndex then stays
	 * as it was. Otherwise it switches to the new index and fills the title, position, date,
	 * description and artist views. It then brings status, duration, saved progress, menus and
	 * playback controls up to date and logs a view event.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist == null) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null) {
			return;
		}
		trackIndex = newTrackIndex;
		final String title = audioItem.title;
		final String description = audioItem.description;
		final String artist = audioItem.artist != null ? audioItem.artist : "";
		String dateText = "";
		boolean hasDate = audioItem.date != null && audioItem.date.length() > 0;
		if (hasDate) {
			Date date = DateParser.parse(audioItem.date);
			Date now = new Date();
			// A parsed date is shown relative to now. A date that cannot be parsed is shown as the
			// raw string.
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = audioItem.date;
			}
		}
		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown 1-based. For example, index 0 in a list of 12 passes 1 and 12
			// to the x_of_y format.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		final TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		final TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		String desc = "";
		if (description != null) {
			desc = description;
		} else {
			// A missing description shows the no_description text. An empty one is shown as empty.
			desc = getString(R.string.no_description);
		}
		if (descriptionTextView != null) {
			descriptionTextView.setText(desc);
		}
		final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView)findViewById(R.id.artist_text);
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
		updateStatus(audioItem.uri);
		final CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
		// Any bar left from another track is hidden unless this file is downloading. Progress
		// broadcasts make it visible again.
		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Only a positive duration sets the total text and the bar maximum, so 1800 gives a
		// maximum of 1,800,000. Otherwise the previous track's values stay.
		if (audioItem.duration > 0) {
			String durationText = TimeFormatter.formatDuration(audioItem.duration);
			setTotalTimeText(durationText);
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// The saved position is always shown first. If the player is playing this track,
		// refreshPlaybackState then overwrites it with the live position.
		restoreProgress(audioItem.uri);
		updateGotoTrackItem();
		updateMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * Applies the same per-state handling as the STATE_CHANGED broadcast, but reads the state from
	 * the bound service. Without a service it does nothing.
	 */
	private void refreshPlaybackState() {
		if (audioService == null) {
			return;
		}
		if (!isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			startBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBarState();
			startBlink();
			setStatusState(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheItem.CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusState(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()) {
					final String url = audioItem.uri;
					if (audioCacheService == null || !audioCacheService.isCached(url)) {
						String mess = getString(R.string.buffering);
						setStatusMessage(mess);
					}
				}
			}
		}
	}

	/**
	 * Tries the cases in order. Local, asset and live items play at once. Other non-remote items
	 * stop here. A remote item needs the cache service: a cached copy plays, the STREAM preference
	 * streams, and anything else queues a download if canDownload allows it.
	 */
	private void playItem(PlayerType preferredPlayerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream()) {
			Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
			// The start position also becomes the stored progress, so later restores agree with
			// where playback began.
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPosition);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAndBindAudio(audioIntent);
			return;
		}
		// Items that are neither local, resource nor remote are not played here.
		if (audioItem.type.isLiveStream() || !audioItem.isRemote()) {
			return;
		}
		if (audioCacheService == null) {
			// A remote item cannot be checked for a cached copy without the cache service, so the
			// user is told and nothing plays.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.isCached(audioItem.uri)) {
			Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(audioItem.uri, seekPosition);
			// The label is chosen from what the service is doing at this moment, before the new
			// PLAY intent is handled.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAndBindAudio(audioIntent);
			return;
		}
		if (preferredPlayerType == PlayerType.STREAM) {
			Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(audioItem.uri, seekPosition);
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAndBindAudio(audioIntent);
			return;
		}
		// The download request passes true here. The menu's Download option passes false, and its
		// fallback intent sends AUTOPLAY false.
		if (canDownload(audioItem.uri)) {
			String url = audioItem.uri;
			if (url != null && url.length() > 0) {
				// Without external storage, no download is attempted and a toast explains why.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(audioItem.uri, getSeekPosition());
					if (!audioCacheService.download(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast23372_activity_title);
		// The control layout is inflated into the stub before any button lookup, because the play,
		// pause and container views live in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and container views are all registered, so a long press on any of
			// them opens the same audio context menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		if (analyticsId == -1) {
			analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast23372");
		}
		// The saved index comes back under the key that onSaveInstanceState writes. onStart then
		// shows it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackId = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast23372_PlaylistManager.getCurrentPlaylist();
					showTrack(trackId);
				}
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies
		// others.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The four references are kept for updateMenuItems and updateGotoTrackItem, which change
		// visibility later without rebuilding the menu.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23372_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Runs on every invalidate. Unlike updateMenuItems, it also honours downloadsEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The jump option shows only while the service holds this playlist and the playlist's
		// current index is set and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (!downloadsEnabled || audioCacheService == null || playlist == null) {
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
			final String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean remoteFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(file);
			if (downloadItem != null) {
				downloadItem.setVisible(remoteFile && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(remoteFile && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					startService(downloadIntent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.rewind:
				// Rewind seeks the service to 0 and clears the stored progress of the item the
				// service is playing. The visible bar is zeroed only when that item is the shown
				// track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				Class<?> prefs = PodcastPreferences.class;
				intent = new Intent(this, prefs);
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						showTrack(currentTrack);
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri" and leaves out each part that is
				// missing, so an item with only an artist gives "title (artist) uri". With no
				// playlist, the activity title is shared instead. If the item is missing, the
				// shared text is empty.
				String shareText = "";
				String mess = getTitle().toString();
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String afterMess = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String publishedDate = audioItem.date;
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;
						if (hasArtist || hasAlbum || hasPublishedDate) {
							afterMess += " (";
							final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							if (hasArtist) {
								afterMess += artist;
								if (hasAlbum) {
									afterMess += ", " + album;
								}
								if (hasPublishedDate) {
									Date date = DateParser.parse(publishedDate);
									if (date != null) {
										afterMess += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
									}
								}
							} else if (hasAlbum) {
								afterMess += album;
								if (hasPublishedDate) {
									Date date = DateParser.parse(publishedDate);
									if (date != null) {
										afterMess += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
									}
								}
							} else if (hasPublishedDate) {
								Date date = DateParser.parse(publishedDate);
								if (date != null) {
									afterMess += DateUtils.formatDateTime(this, date.getTime(), flags);
								}
							}
							afterMess += ")";
						}
						afterMess += " ";
						shareText = afterMess + audioItem.uri;
					}
					mess = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String text = getString(R.string.listening_to, mess);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean logAnalytics = false;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// The PendingIntent plays this track of this playlist. It goes to the
						// cache service, directly or through the AUTOPLAY_INTENT extra, so the
						// cache service has it once the download finishes.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast23372.buildPlayPendingIntent(this, playlist, trackIndex,
								audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						logAnalytics = true;
					}
				}
				break;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			case 14:
				playItem(PlayerType.STREAM);
				logAnalytics = true;
				break;
			case 15:
				playItem(playbackMode);
				logAnalytics = true;
				break;
			case 16:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			case 17:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logAnalytics) {
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast23372");
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentFile());
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
							&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING
							&& cacheState != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the bar is past the start.
			if (seekBar != null) {
				int seekPosition = seekBar.getProgress();
				if (seekPosition > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track", the key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		// Called through the base activity's setContentView hook to pick this screen's layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast23372_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int newTrackIndex = -1;
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding without startService only attaches to the player and does not start playback.
		// The Binding flag blocks a duplicate bind while the connection is pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioIntent);
			// BIND_IMPORTANT is added only for the cache service.
			bindService(audioIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast23372_cache.dat");
			}
		}
		// Each receiver is registered only if the field is null. onStop unregisters it and nulls
		// the field, so every start registers a fresh one.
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
		updateSeekBarState();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist cp = Podcast23372_PlaylistManager.getCurrentPlaylist();
			if (cp != null) {
				playlist = cp;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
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
	public void onStop() {
		super.onStop();
		// Asks for the cache to be saved before the cache service reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);
		// A binding that is still pending is unbound too, so its connection is cancelled and no
		// callback arrives after stop.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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
		// The status and seek bar views are looked up again after a restart. The other cached
		// views are kept.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// The blinker is stopped so its runnable no longer touches views after destroy.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Does nothing until the time view has been found. Making the view visible first means each
	 * blink cycle starts from a shown state.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves the time visible, since the blinker may have stopped in its hidden phase.
	 */
	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Each tap uses the preferred play mode and logs a play event, even when playItem returns
		 * early.
		 */
		public void onClick(View v) {
			playItem(playbackMode);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast23372");
		}
	}

	/**
	 * A real cache state wins over the fallback. For example, DOWNLOADED with a fallback of
	 * PLAYING gives DOWNLOADED, while NONE, which is also returned when the cache service is
	 * unbound, gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState cs = getCacheStatus(url);
		if (cs != CacheItem.CacheState.NONE) {
			return cs;
		}
		return defaultStatus;
	}
}
