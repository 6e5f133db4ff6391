/*
 * An Android activity that shows one podcast episode from a shared playlist and lets the user
 * play, pause, seek, download, cancel or delete it. In onStart it binds to an audio playback
 * service and an audio cache service, and it registers local broadcast receivers for those
 * services and for a file downloader. In onStop it unbinds both services and unregisters the
 * receivers. Each receiver ignores events whose URL is not the shown track's file. The shown
 * episode is currentTrackIndex into playlist, and loadTrack fills the views from it. The status
 * text, seek bar, menu entries, play and pause buttons and the blinking time label all come from
 * comparing the services' state with that index.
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

public class Podcast12337_Episode extends MivorioActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores currentTrackIndex; onCreate reads it back.
	 */
	private static final String TRACK_KEY = "Track";
	
	/**
	 * Names passed to the cache service's selectFile and preload in onStart and on connection; a
	 * LOADED broadcast naming either of these two files refreshes the menu.
	 */
	private static final String AUDIO_CACHE_FILE_FILTER = "audio_cache.dat";
	private static final String AUDIO_CACHE_FILE = "Podcast12337_cache.dat";

	// Never set, so the download entries stay hidden
	private static boolean downloadsEnabled;
	
	/**
	 * Resolved once in onCreate, with -1 meaning not yet resolved; loadTrack turns it into a name
	 * with ActivityIdResolver.getName to label its analytics event.
	 */
	int analyticsId = -1;
	
	/**
	 * Click handler for the pause button, and for the buttons container while playing;
	 * pausePlayback acts only when the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
	    public final void onClick(View v) {
	    	pausePlayback();
	    }
	}

	/**
	 * Player mode used by the play button and context item 15; it starts as STREAM, and onStart
	 * replaces it with the default play mode preference. play consults it only for remote items
	 * that are not cached yet.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Click handler for the play button, and for the buttons container while not playing; starts
	 * the shown track in the current mode and logs a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
	    public final void onClick(View v) {
	    	play(playerType);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12337");
	    }
	}

	/**
	 * Episode list shown by this screen, taken from Podcast12337_PlaylistManager or from the
	 * service; when it matches the service's list, onServiceConnected swaps in the service's own
	 * instance so its current index is shared.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the shown episode; -1 until loadTrack accepts an index that maps to
	 * an item. It differs from playlist.getCurrentIndex(), which is the track the playback side is
	 * on.
	 */
	private int currentTrackIndex = -1;

	/**
	 * Main-thread handler that runs the delayed status refresh after a deletion.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeTotalText;
	/**
	 * When false, onCreateOptionsMenu removes the share entry from the menu.
	 */
	private boolean shareEnabled = false;
    private LocalBroadcastManager localBroadcastManager;
	
	private int toolbarColor;
	/**
	 * Tint for icons and labels, used until applyTint replaces it with a theme or toolbar color.
	 */
	private int tintColor = 0xDfffffff;
	
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set only once a live service arrives. serviceBindRequested is set before
     * bindService so that onStart does not bind again while a connection is pending. onStop
     * unbinds if either flag is set and clears both; the cache pair below follows the same rules.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrentText;
	/**
	 * Visibility to apply to the time label on the next blink tick; TimerTickCallback flips it
	 * each time.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; a null field
     * means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every method that toggles
	 * them checks for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * With -1, derives the tint from the theme's toolbar_theme attribute by resolving that theme's
	 * value and taking its text color; if the attribute resolves to 0, the previous tintColor
	 * stays. Any other argument is used directly. The tint then goes to the play and pause icons
	 * and to five labels, and each view that is absent is skipped.
	 */
	private void applyTint(int tintColor) {
		
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int color = ThemeUtils.resolveThemeValue(this, toolbarTheme);
				color = ThemeUtils.getTextColor(color);
				this.tintColor = color;
			}
		} else {
			this.tintColor = tintColor;
		}
		
		// SRC_IN keeps the icon's shape from its alpha and replaces its colors with the tint.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
		    image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
	    image = (ImageView)findViewById(R.id.pause);
	    if (image != null) {
	    	image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView text = (TextView)findViewById(R.id.time_current);
	    if (text != null) {
	    	text.setTextColor(this.tintColor);
	    }
	    text = (TextView)findViewById(R.id.status_text);
	    if (text != null) {
	    	text.setTextColor(this.tintColor);
	    }
	    text = (TextView)findViewById(R.id.time_total);
	    if (text != null) {
	    	text.setTextColor(this.tintColor);
	    }
	    text = (TextView)findViewById(R.id.track_text);
	    if (text != null) {
	    	text.setTextColor(this.tintColor);
	    }
	    text = (TextView)findViewById(R.id.date_text);
	    if (text != null) {
	    	text.setTextColor(this.tintColor);
	    }
		
	}

	/**
	 * Handles playback service broadcasts. STATE_CHANGED updates the buttons and status only when
	 * the service runs player type 2, its current index equals the shown index and the broadcast
	 * item is the playlist's current item; in any other case the shown track is drawn as idle.
	 * POSITION_CHANGED moves the seek bar for this file, TRACK_CHANGED follows the service to a
	 * new track, and ERROR shows an error status. NOW_PLAYING_TEXT_CHANGED is registered but has
	 * no branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem broadcastItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

				// Type 2 is the value this screen sends in its START and PLAY intents and sets on
				// the service, so any other type means another player owns the service.
				if (playerType == 2 && playlist != null && broadcastItem != null) {
					if (playlist.getCurrentIndex() == currentTrackIndex && broadcastItem.isSameAs(playlist.getCurrentItem())) {
						// The state extra must be the exact name of a PlaybackState constant,
						// because Enum.valueOf throws for anything else.
						setPlaybackState(AudioService.PlaybackState.valueOf(state));
						if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
							// A Playing state may mean the service moved, so the
							// go-to-current-track entry is re-evaluated.
							updateGoToItem();
						}
					} else {
						// The service is busy with something else: the bar goes to zero, the play
						// button shows and the time label blinks.
						resetProgress();
						setPlayPauseButtons(false);
						startBlink();
					}
				} else {
					resetProgress();
					setPlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				// Only positions for the shown file apply; a null or empty file never matches.
				if (isCurrentItem(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						// Storing each position in the cache lets restoreProgress and
						// updateSeekBar resume from it later, even while the service is unbound.
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				// The handler skips an index that is already shown. It also skips when the service
				// plays a different playlist, because the index would then point into the wrong
				// list.
				if (trackIndex != currentTrackIndex && isCurrentPlaylistPlaying()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// The error status is shown only while the playback service is bound.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}

	}

	/**
	 * True only for a non-null, non-empty file equal to the shown track's URL.
	 */
	private boolean isCurrentItem(String file) {
		return (file != null && file.length() > 0) && file.equals(getCurrentFileUrl());
	}

	/**
	 * Handles downloader broadcasts for the shown track's URL. PROGRESS updates the status text
	 * and bar, while CANCELLED and ERROR hide the bar, and each of these refreshes the menu.
	 * DOWNLOADED is in the filter but has no branch, so this receiver ignores it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
					// With a known total the status reads as x of y and the bar moves. With a
					// total of 0, meaning the length is unknown, only the byte count is shown and
					// the bar is left as it was.
					if (total > 0) {			
						String text = context.getString(R.string.downloading_x_of_y_bytesize);
						text = TimeFormatter.formatProgress(context, progress, total, text);
						setStatusMessage(text);
						// Downloaded units go first and total units second, matching
						// updateDownloadProgress, which uses its first argument as the bar's
						// progress and its second as the maximum.
						updateDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
					} else {
						String text = context.getString(R.string.downloading_x_bytesize);
						text = TimeFormatter.formatProgress(context, progress, text);
						setStatusMessage(text);
					}
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					// A non-empty message from the sender is wrapped in the error_message format;
					// a missing or empty one falls back to the generic ERROR label.
					if (message != null && message.length() > 0) {
						message = context.getString(R.string.error_message, message);
						setStatusMessage(message);
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
		}

	}

	/**
	 * Handles cache service broadcasts. LOADED for either cache file refreshes the menu; the other
	 * events apply only to the shown track's URL. DOWNLOADED and ALREADY_IN_CACHE also record the
	 * DOWNLOADED state, with the live position when the service is on this file (see
	 * saveCacheState). DELETED shows a message at once and restores the real status later.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null) {
					// Only the two files this screen selects and preloads are of interest; a
					// LOADED broadcast for any other file is ignored.
					if (filename.equals(AUDIO_CACHE_FILE_FILTER) || filename.equals(AUDIO_CACHE_FILE)) {
						updateMenuItems();
					}
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// The status and menu are updated before this save, so the screen reflects the
					// download even if the cache service is unbound and the save is skipped.
					saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					// The deleted message stays for 4500 ms and is then replaced by the live
					// state. Playing wins, then paused, then the cache's stored state; the menu
					// refreshes after.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The runnable reads these fields when it runs 4.5 s later, and by
								// then either service may have been unbound and set to null, hence
								// the checks at that time.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getState(getCurrentFileUrl()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getState(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, next to the temporary status message.
					Toast.makeText(Podcast12337_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						message = context.getString(R.string.error_message, message);
						setStatusMessage(message);
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
					// STATUS_CHANGE carries its file in the FILE extra, unlike the other cache
					// events, which use FROM_URI.
					String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
					if (stateName != null) {
						// The status name must match a CacheState constant exactly for valueOf to
						// succeed.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
						setStatusText(state);
						updateMenuItems();
					}
				}
				return;
			}
		}

	}

	/**
	 * On each tick it makes the time label visible or invisible and flips blinkVisible, so the
	 * label blinks at the BlinkTimer's tick rate. The tick does nothing until the label has been
	 * looked up.
	 */
	private class TimerTickCallback implements Runnable {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}

	/**
	 * startBlink starts it; stopBlink stops it and leaves the label visible; onDestroy stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new TimerTickCallback());
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceReference; if that yields null,
			// nothing is marked bound and the screen stays as if unbound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			// The seek bar is refreshed first, while the playlist is still this screen's own
			// instance.
			updateSeekBar(); // audioService is available

			// This reconciles the screen's playlist with the service. If the service has no list,
			// it receives ours and type 2. If the lists match, the screen adopts the service's
			// instance so index and state are shared. If they differ, ours replaces the service's
			// only when the service is not preparing, playing or paused, so active playback of
			// another list is left alone.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && 
									servicePlaylist.state != AudioService.PlaybackState.Playing && 
									servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The options menu is rebuilt because the go-to entry depends on the now-known
				// service.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the service is paused on the shown item, the time label stops blinking
					// and stays visible.
					if (playlist.getCurrentIndex() == currentTrackIndex) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
					    		stopBlink();
							}
						}
					}
				}
			} else {
				// Without a playlist, the screen adopts the service's list only when it was made
				// by type 2 for this activity class, matched by exact class name or by the stored
				// name fragment, and then shows its current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.playerType == 2) {
						String myClassName = Podcast12337_Episode.this.getClass().getName();
						if (myClassName.equals(servicePlaylist.className) || myClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// The flag is set even if the reference is null, so onStart neither rebinds nor
			// re-preloads on that connection.
			cacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.selectFile(AUDIO_CACHE_FILE_FILTER);
				audioCacheService.preload(AUDIO_CACHE_FILE);
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the audio service is already on this exact track, updateSeekBar
						// showed the live position, and restoring the stored one would overwrite
						// it.
						boolean alreadyRestored = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == currentTrackIndex;
						if (!alreadyRestored) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved; the playlist itself is recovered from
		// Podcast12337_PlaylistManager or from the service.
		outState.putInt(TRACK_KEY, currentTrackIndex);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces the old one so a later onStart reads its TRACK_INDEX. The latest
		// loaded playlist is taken if there is one, and a TRACK_INDEX of -1 keeps the shown track.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12337_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the episode controls into the stub, wires the buttons and restores the saved
		// index. Tracks are actually shown from onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12337_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// NO_ID lets the inflated controls keep their own ids. If inflation yields null, the
			// stub is hidden.
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// These fields are reused later by setPlayPauseButtons. All three views are registered for
		// the context menu, so a long press opens the playback menu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		if (analyticsId == -1) {
			// Resolved once per instance; a value other than -1 skips the lookup.
			analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast12337");
		}
		if (savedInstanceState != null) {
			// The restored index is kept in currentTrackIndex, and onStart loads it once a
			// playlist is available.
			currentTrackIndex = savedInstanceState.getInt(TRACK_KEY);
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12337_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		// onDelayedAdLoad repeats this call into the same container.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// set the volume controls to act on stream music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 takes the tint from the theme until onToolbarSwatchReady supplies a color.
		applyTint(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the banner into the same container as onCreate when the base activity signals a
		// delayed ad load.
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Looks the seek bar up on first use; onStop clears the field, so it is found again after a
     * restart.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The four items are kept in fields so that updateMenuItems and updateGoToItem can toggle
		// them without waiting for onPrepareOptionsMenu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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
		
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The go-to entry shows only when the service holds this playlist and its current index is
		// set and differs from the shown index.
		if (goToTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToTrackItem.setVisible(false);
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			// canCacheThis means remote and not yet cached. Download also needs a state other than
			// queued, downloading, downloaded or playing; cancel needs queued or downloading;
			// delete needs the file to be cached.
			boolean canCacheThis = item != null && item.isRemote() && !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(canCacheThis && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCacheThis && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUrl()));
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

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Entries that open an activity set intent, which is started after the switch; the rest
		// act directly. Every handled id returns true, and any other id goes to the superclass.
		Intent intent = null;
		int errorMessage = -1;
		switch (item.getItemId()) {
		case R.id.share:
			// The shared text is the title, then in parentheses the non-empty values among author,
			// subtitle and parsable date joined by ", ", then the URI. For example, title Ep 5,
			// author Ann and subtitle Talk give Ep 5 (Ann, Talk) followed by the URI. A date that
			// DateParser cannot read is dropped; when it is the only extra, the parentheses are
			// left empty.
			String url = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					url = currentItem.title;
					String author = currentItem.artist;
					String subtitle = currentItem.album;
					String pubDate = currentItem.date;
					boolean haveAuthor = author != null && author.length() > 0;
					boolean haveSubtitle = subtitle != null && subtitle.length() > 0;
					boolean havePubDate = pubDate != null && pubDate.length() > 0;
					if (haveAuthor || haveSubtitle || havePubDate) {
						url += " (";
						if (haveAuthor) {
							url += author;
							if (haveSubtitle) {
								url += ", " + subtitle; 
							}
							if (havePubDate) {
								Date broadcastDate = DateParser.parse(pubDate);
								if (broadcastDate != null) {
									url += ", " + DateUtils.formatDateTime(this, broadcastDate.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (haveSubtitle) {
							url += subtitle;
							if (havePubDate) {
								Date broadcastDate = DateParser.parse(pubDate);
								if (broadcastDate != null) {
									url += ", " + DateUtils.formatDateTime(this, broadcastDate.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (havePubDate) {
							Date broadcastDate = DateParser.parse(pubDate);
							if (broadcastDate != null) {
								url += DateUtils.formatDateTime(this, broadcastDate.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						url += ")";
					}
					url += " " + currentItem.uri;
				}
				// With no playlist the activity title is shared; with a playlist but no item at
				// the index, url is still empty.
				title = url;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		case R.id.delete:
			// "Delete downloaded file"
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
			}
			break;
		case R.id.download:
			// "Download this episode"
			if (audioCacheService != null) {
				// The false argument matches the AUTOPLAY false sent in the unbound fallback
				// intent.
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case R.id.cancel_download:
			// "Cancel downloading"
			if (audioCacheService != null) {
				// Cancelling has no fallback intent, so it does nothing while the cache service is
				// unbound.
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case R.id.rewind:
			// Acts only when the service plays this playlist. It seeks to 0, stores 0 for the
			// playlist's current item, and resets the bar only if that item is the shown track.
			if (isCurrentPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case R.id.stop:
			if (isCurrentPlaylistPlaying()) {
				// Stop goes to the service as an intent rather than a direct call.
				Intent stopIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.goto_current_track:
			// Jumps the screen to the service's current track, or shows a toast when no track is
			// current or no playlist is loaded.
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				} else {
					errorMessage = R.string.no_current_track;
				}
			} else {
				errorMessage = R.string.error_no_playlist;
			}
			if (errorMessage != -1) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		if (intent != null) {
			startActivity(intent);
		}

		return true;
	}

	/**
	 * Stores the current playback position, if known, together with the given state
	 * 
	 * @param fileUrl
	 *            file of the episode
	 * @param state
	 *            cache state to store
	 */
	private void saveCacheState(String fileUrl, CacheItem.CacheState state) {
		if (fileUrl != null && audioCacheService != null && playlist != null) {
			int position = -1;
			// A position is taken only when the service's current item has this URL.
			if (audioService != null && audioService.getCurrentItem() != null && fileUrl.equals(audioService.getCurrentItem().uri)) {
				position = audioService.getPosition();
			}
			// A position of -1 means no service is bound or it is on another file, so only the state is stored.
			if (position != -1) {
				audioCacheService.setProgressState(fileUrl, position, state);
			} else {
				audioCacheService.setState(fileUrl, state);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Adds the entry in group 0 and order 0 unless its id is already there, so repeated calls for
	 * one id leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
    	if (menu.findItem(menuItemId) == null) {
    		menu.add(0, menuItemId, 0, titleId);
    	}
	}

	/**
	 * onCreateContextMenu() is called when a context menu for the view is about to be shown.
	 * Unlike onPrepareOptionsMenu(), this will be called every time the context menu is about to be shown and so is always created fresh.
	 * @param menu the context menu
	 * @param view	the view 
	 * @param info	additional information about the item 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are added only while the cache service is bound and a playlist exists; otherwise
		// the menu shows the header and whatever the superclass added.
		if ((audioCacheService != null) && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
	        // For a remote file that is not cached, the menu offers download and play (11) and
	        // download (12) when downloads are enabled and the state allows, cancel (13) while
	        // queued or downloading, stream (14) unless already streaming, downloading,
	        // downloaded, playing or paused, and pause (16) or stop (17) when the service is on
	        // the shown track.
	        if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUrl())) {
				if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
	
				boolean canStream = false;
				String uri = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getState(uri);
					if (state != CacheItem.CacheState.STREAMING && 
								state != CacheItem.CacheState.DOWNLOADING && 
								state != CacheItem.CacheState.DOWNLOADED && 
								state != CacheItem.CacheState.PLAYING && 
								state != CacheItem.CacheState.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
	
	    		// isPlayingCurrent is true only with a bound service, so the service call after &&
	    		// runs only when it is non-null.
	    		if (isPlayingCurrent() && audioService.isPlaying()) {
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
	        } else {
	        	if (audioService == null) {
		        	if (!isPlayingCurrent() || !audioService.isPlaying()) {
		    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    		}
	        	} else {
		        	// For local or cached files, play is offered unless the shown track is
		        	// playing, pause while it plays, and stop while it plays or is paused.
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
			// Reads the field without a lookup, so rewind is offered only once the bar has been
			// found and has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Download and play builds a play PendingIntent for this playlist and track with a fresh
		// request code. The code keeps it apart from other pending intents. The intent goes to the
		// cache service with autoplay true, or in the AUTOPLAY_INTENT extra when unbound.
		case 11:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast12337.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
					} else {
						Intent playIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						playIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
						playIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
						playIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(playIntent);
					}
					getActivityTitleForAnalytics();
					FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12337");
				}
			}
			break;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case 14:
            // Stream forces STREAM mode regardless of the preference; entry 15 below uses the
            // preferred mode.
            play(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12337");
			break;
		case 15:
            play(playerType);
			getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12337");
			break;
		case 16:
			// Pause sends the request only when the service is on the shown track.
			if (isPlayingCurrent()) {
				pausePlayback();	
			}
			break;
		case 17:
    		if (isCurrentPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
    		}
			break;
		case 18:
    		// The rewind entry follows the same steps as the options menu rewind.
    		if (isCurrentPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
		    		if (isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
		    		}
				}
    		}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		// Category label used by the base activity for analytics.
		return "Podcast Episode";
	}

	/**
	 * Provides a title for this activity, to be used in analytics tracking
	 * @return the title of this activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12337_activity_title);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Shows free text in the status label, looking the view up on first use; onStop clears the
	 * field.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Sets the status
	 * @param state
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the label; every other state shows its own label. For
			// example, DOWNLOADED shows its label, while STOPPED leaves the label blank.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	@Override
	public void onStart() {
		// The playlist and track are set up first, because the service connection callbacks arrive
		// later on the main thread and read them. Then come the preference, the service binds, the
		// receivers and finally a seek bar sync.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast12337_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			// A remembered index wins over the intent's TRACK_INDEX, so a restored or already
			// shown track is kept.
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// The preference is read on every start, so a change made in PodcastPreferences applies on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and type
			// 2 identify this screen as the player.
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent preloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so by Android's rules it keeps
			// running after onStop unbinds until it is stopped. BIND_IMPORTANT raises its priority
			// while bound.
			startService(preloadIntent);
			bindService(preloadIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile(AUDIO_CACHE_FILE_FILTER);
			audioCacheService.preload(AUDIO_CACHE_FILE);				
		}

		if (audioServiceReceiver == null) {
            IntentFilter stateChangedReceiverFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            stateChangedReceiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedReceiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            stateChangedReceiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            stateChangedReceiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            stateChangedReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedReceiverFilter);
            }
		}

		if (fileDownloadReceiver == null) {
            IntentFilter downloadFileFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            downloadFileFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            downloadFileFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            downloadFileFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            downloadFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
            	localBroadcastManager.registerReceiver(fileDownloadReceiver, downloadFileFilter);
            }
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

        // Picks up the bar and syncs it with whatever service is already bound; a new connection
        // triggers its own update.
        updateSeekBar();
	}

	@Override
	public void onStop() {
		// Asks the cache to save state, unbinds both services, unregisters the receivers and
		// clears cached views so they are looked up again after a restart.
		super.onStop();

		// This is called before unbinding, so the bound cache instance is passed while it still
		// exists, or null if it never connected.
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

		if (fileDownloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

        statusText = null;
		seekBar = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The blink timer is stopped before destruction, so ticks no longer reach this activity.
		stopBlink();
		super.onDestroy();

	}

	/**
	 * Does nothing unless the playlist has an item at trackIndex, so currentTrackIndex only ever
	 * takes indexes that map to an item. It fills the text views, then syncs the cache status,
	 * duration, saved position, menu, buttons and analytics.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrackIndex = trackIndex;

				String title = item.title;
				String description = item.description;

				String pubDate = "";
				if (item.date != null && item.date.length() > 0) {
					// A parsable date is shown relative to now at minute resolution with
					// abbreviated months; an unparsable date string is shown as it is.
					Date broadcastDate = DateParser.parse(item.date);
					Date now = new Date();
					if (broadcastDate != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(broadcastDate.getTime(),
																		now.getTime(),
																		DateUtils.MINUTE_IN_MILLIS, 
																		DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						pubDate = item.date;
					}
				}

				// "Title" label field
				TextView text = (TextView)findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}

				// Episode
				text = (TextView)findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) {
					// The label is one-based: index 2 in a ten-item list shows as 3 of 10.
					String trackLabel = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (text != null) {
						text.setText(trackLabel);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = (TextView)findViewById(R.id.date_text);
				if ((pubDate != null) && (pubDate.length() > 0)) {
					if (text != null) {
						text.setText(pubDate);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// "Description" label field
				text = (TextView)findViewById(R.id.description_text);
				if (text != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					text.setText(description);
				}

	    		// A missing artist counts as empty, which hides the heading, divider and text
	    		// together.
	    		String artist = (item.artist != null) ? item.artist : "";
	    		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
	    		View artistLine = findViewById(R.id.artist_line);
	    		text = (TextView)findViewById(R.id.artist_text);

	    		if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(artist);
	    				text.setVisibility(View.VISIBLE);
					}
	    		} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
	    				text.setVisibility(View.GONE);
					}
	    		}

				updateCacheStatus(item.uri);
				// The download bar stays visible only while this file is downloading.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The duration is in seconds and the bar works in milliseconds, so 1800 s sets a
				// maximum of 1,800,000. A duration of 0 or less leaves the previous total and
				// maximum in place.
				if (item.duration > 0) {
					String duration = TimeFormatter.formatDuration(item.duration);
					setTotalTime(duration);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The position is restored after the new maximum is set, since a SeekBar clamps
				// progress to its maximum.
				restoreProgress(item.uri);

				updateGoToItem();
				updateMenuItems();

				// Brings the buttons and blink state in line with the service for the newly shown
				// track.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True only while the cache is bound and the file is not queued, downloading, downloaded or
	 * playing.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(url);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	private String getCurrentFileUrl() {
		// Returns an empty string when there is no playlist or no item at currentTrackIndex.
		String file = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				file = item.uri;
			}
		}
		return file;
	}

	private void updateCacheStatus(String file) {
		// The status is left alone while the cache service is unbound.
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(file);

			setStatusText(state);
		}
	}

	private void hideDownloadProgress() {
		// Looks the bar up on first use; the field is not cleared in onStop.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);

		}
	}

	/**
	 * Restore any stored position for this file
	 * @param file
	 */
	private void restoreProgress(String file) {
		// Positive stored progress is applied to the bar and time label, and 0 or less resets both
		// to zero. Nothing happens while the cache is unbound.
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(file);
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

	/**
	 * Shows the go-to entry when the service holds this playlist and the playlist's current index
	 * is not the shown one; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToItem() {
		if (goToTrackItem != null) {
			boolean isVisible = goToTrackItem.isVisible();
			boolean showThisItem = audioService != null && currentTrackIndex != -1 && isCurrentPlaylistPlaying() && !isCurrentTrack();
			if (isVisible != showThisItem) {
				goToTrackItem.setVisible(showThisItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String duration) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(duration);
		}
	}

	/**
	 * Uses the same visibility rules as onPrepareOptionsMenu, but compares each item with its
	 * current visibility and invalidates the menu only if one changed. Without a bound cache
	 * service or a playlist, all three entries are hidden.
	 */
	private void updateMenuItems() {
		boolean updateMenu = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);

			boolean canCacheThis = item != null && item.isRemote() && !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean showThisItem = canCacheThis && isDownloadable(uri);
				if (isVisible != showThisItem) {
					downloadItem.setVisible(showThisItem);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// As in onPrepareOptionsMenu, cancel is offered while QUEUED or DOWNLOADING.
				boolean showThisItem = canCacheThis && isQueuedOrDownloading(uri);
				if (isVisible != showThisItem) {
					cancelDownloadItem.setVisible(showThisItem);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean showThisItem = audioCacheService.isCached(getCurrentFileUrl());
				if (isVisible != showThisItem) {
					deleteItem.setVisible(showThisItem);
					updateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}

		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}


	/**
	 * True only for the DOWNLOADING state; it is false while the cache is unbound.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Queued counts as well, so a download waiting to start can still be cancelled.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	private void updateDownloadProgress(int total, int progress) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(progress);
			downloadProgress.setProgress(total);
			// The bar shows only while the done amount is below the maximum; reaching it, for
			// example 100 of 100, hides it.
			downloadProgress.setVisibility(total < progress ? View.VISIBLE : View.GONE);
		}
	}	

	/**
	 * True when the service holds this playlist and its current index is the shown one, whatever
	 * its play state.
	 */
	private boolean isPlayingCurrent() {
		boolean playingCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
		return playingCurrentTrack;
	}

	private boolean isCurrentTrack() {
		// After the service's instance is adopted, getCurrentIndex reflects the service's track.
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns NONE while the cache is unbound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		CacheItem.CacheState updatedState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			updatedState = audioCacheService.getState(uri);
		}
		return updatedState;
	}

	/**
	 * @param uri
	 * @param defaultState
	 * @return the cache state of the file, or defaultState if there is none
	 */
	private CacheItem.CacheState getCacheStateOr(String uri, CacheItem.CacheState defaultState) {
		// For example, with the cache unbound or the file unknown, the state is NONE and
		// defaultState is returned instead.
		CacheItem.CacheState updatedState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			updatedState = audioCacheService.getState(uri);
		}
		if (updatedState == CacheItem.CacheState.NONE) {
			updatedState = defaultState;
		}
		return updatedState;
	}

	/**
	 * Decides how to start the shown track. Local, immediately playable or live-stream items play
	 * directly. Cacheable non-streamed items are played from cache if cached. If not cached, they
	 * are streamed when the mode is STREAM, or else downloaded with autoplay. The service receives
	 * this playlist first so that TRACK_INDEX in the PLAY intent refers to it.
	 */
	private void play(PlayerType playerType) {
		// The index must be valid for this playlist; otherwise the call does nothing.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
					Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					service.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrackIndex);
					service.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
					
					// The seek bar holds the restored or dragged position, so playback starts
					// there, and the same value is stored in the cache.
					int position = getSavedPosition();

					service.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);

					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}

					setStatusText(CacheItem.CacheState.PLAYING);
					
					startAudioIntent(service);
				} else {
					if (!item.type.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
				            if (audioCacheService.isCached(item.uri)) {
								Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								service.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrackIndex);
								service.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
								
								int position = getSavedPosition();

								service.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);

								audioCacheService.setProgress(item.uri, position);

								// Shows STREAMING if the service is already streaming this item,
								// otherwise PLAYING.
								setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

								startAudioIntent(service);
				            } else {
				            	if (playerType == PlayerType.STREAM) {
									Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									service.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrackIndex);
									service.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
									
									int position = getSavedPosition();

									service.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);

									audioCacheService.setProgress(item.uri, position);

									setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

									startAudioIntent(service);
				            	} else {
									// In download mode, the download starts only when the state
									// allows it, the URI is non-empty and external storage is
									// available. The seek position is stored first, and the
									// download is requested with autoplay true. A false result
									// shows a toast.
									boolean downloadable = isDownloadable(item.uri);
									if (downloadable) {
										String uri = item.uri;
										if (uri != null && uri.length() > 0) {
											if (StorageUtils.isExternalStorageAvailable()) {
												audioCacheService.setProgress(item.uri, getSavedPosition());
												if (!audioCacheService.download(uri, true)) {
													Toast.makeText(Podcast12337_Episode.this, 
															R.string.error_unable_to_start_download, 
															Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(Podcast12337_Episode.this, 
														R.string.error_external_storage_not_available, 
														Toast.LENGTH_LONG).show();
											}
										}
									}
				            	}
				            }
						} else {
							// Remote on-demand items need the cache service to decide between
							// cache, stream and download, so an unbound cache only shows an error
							// toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private void startAudioIntent(Intent intent) {
		// Starts the service with the intent. If it is not bound yet, it binds with the same
		// intent and the connection callback refreshes the bar; otherwise the bar is refreshed
		// now.
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Returns the current seek bar position
	 * @return the position in milliseconds 
	 */
	private int getSavedPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void pausePlayback() {
		// Acts only when the service is on the shown track; PAUSED is recorded in the cache before
		// the PAUSE intent is sent.
		if (audioService != null && playlist != null) {
			boolean matchesCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
			if (matchesCurrentItem) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

				startService(service);
			}
		}
	}

	private void setPlaybackState(AudioService.PlaybackState newState) {
		// Only Playing shows the pause button; every other state shows play.
		setPlayPauseButtons(newState == AudioService.PlaybackState.Playing);
		showPlaybackState(newState);
	}

	private void showPlaybackState(AudioService.PlaybackState newState) {
    	// Playing refreshes the bar, blinks the time and shows the cache state or PLAYING. Paused
    	// stops the blink and shows PAUSED. Stopped resets progress, blinks and shows the cache
    	// state or STOPPED, which displays as empty. Preparing blinks and shows buffering for
    	// remote items that are not cached. Other states change nothing.
    	if (newState == AudioService.PlaybackState.Playing) {
    		updateSeekBar();
    		startBlink();
    		CacheItem.CacheState updatedState = getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
    		setStatusText(updatedState);
    	} else if (newState == AudioService.PlaybackState.Paused || newState == AudioService.PlaybackState.Stopped) {
    		if (newState == AudioService.PlaybackState.Paused) {
        		stopBlink();
        		setStatusText(CacheItem.CacheState.PAUSED);
    		} else if (newState == AudioService.PlaybackState.Stopped) {
    			resetProgress();
        		startBlink();
    			CacheItem.CacheState updatedState = getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
        		setStatusText(updatedState);
    		}
		} else if (newState == AudioService.PlaybackState.Preparing) {
    		startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentTrackIndex);
				if (item != null) {
					if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The container's click listener switches with them,
	 * so a tap anywhere on it toggles playback.
	 */
	private void setPlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates the seek bar once a second while playing
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The bar moves only when the service is on the shown track, but the loop keeps
			// running while the service plays anything.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && audioService.currentIndex == currentTrackIndex;
					if (sameTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// It reposts itself every 1000 ms only while playing, so after a pause it
					// stops after one last refresh.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the bar up again each time. When the service is prepared on the shown track, it takes
	 * the service's duration and position and starts polling; otherwise it shows the cache's
	 * stored position for the shown track. It then installs the drag listener and sets the
	 * buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = samePlaylist && audioService.currentIndex == currentTrackIndex;

			if (audioService.isPrepared() && sameTrack) {
				// The service's duration, in milliseconds, overrides the item's stated duration
				// set in loadTrack.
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
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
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
					// Without the cache or an item, only the bar is zeroed and the time label
					// keeps its text.
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on the shown track,
					// but the time label and stored cache progress update either way.
					if (fromUser && audioService != null) {
						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = samePlaylist && audioService.currentIndex == currentTrackIndex;
						if (sameTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
			});

			// The pause button shows only while the service is playing the shown track.
			setPlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Looks the label up on first use; the blink tick and startBlink rely on this field being set.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Zeroes the bar, if found, and always sets the time label to 0:00.
	 */
	private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stops the timer and leaves the time label visible, so it never stays hidden mid-blink.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		// Blinking starts only after the time label has been looked up by setCurrentTime.
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void syncPlaybackState() {
		// Without a service nothing changes. With one that is not on the shown track, the screen
		// shows play and blinks; otherwise the buttons and status follow the service's live state.
		if (audioService != null && !isPlayingCurrent()) {
			setPlayPauseButtons(false);
			startBlink();
		} else if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			setPlayPauseButtons(isPlaying);
			showPlaybackState(audioService.getState());
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One helper instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new ParentChecker();

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color, so the backgrounds stay as they are. The tint is applied
		// either way, and a text color of -1 makes applyTint fall back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout row = (LinearLayout)findViewById(R.id.music_controls);
			if (row != null) {
				row.setBackgroundColor(toolbarColor);
			}
			row = (LinearLayout)findViewById(R.id.episode_header);
			if (row != null) {
				row.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textColor);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		// Sets the episode layout, which holds the stub for the controls inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app473830.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		// False lets the base activity keep its own handling of the window color.
		return false;
	}

}
