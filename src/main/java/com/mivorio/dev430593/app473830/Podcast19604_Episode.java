/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a millisecond
 * seek bar, a status line and options and context menus for downloading, streaming and deleting
 * the cached file. onStart binds to AudioService, which does the playback, and to
 * AudioCacheService, which keeps cached files, stored positions and per-file cache states. It also
 * registers local broadcast receivers for the audio service, the cache service and the file
 * downloader, and onStop undoes all of this, so the service and view fields can be null at almost
 * any point and nearly every path checks them. showTrack is the central refresh: it sets
 * currentIndex, fills the text views, restores the stored position, refreshes the menu and then
 * syncs with the service.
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
 * currentIndex is the playlist position shown on screen. It can differ from the playlist's own
 * current index, which follows what the service plays. Most checks below compare the two, or
 * compare currentIndex with the service's currentIndex.
 */
public class Podcast19604_Episode extends MivorioActivity {

	/**
	 * A value of -1 means not yet resolved. onCreate resolves it once, and showTrack uses it to
	 * build the analytics window name.
	 */
	int activityId = -1;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast19604_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentForegroundColor) {
        // A swatch of -1 means no palette colour is available, so the controls and header keep
        // their layout backgrounds. The accent colour is still applied in every case, because
        // applyAccentColor has its own fallback for -1.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(swatchColor);
            }
            LinearLayout headerContainer = (LinearLayout)findViewById(R.id.episode_header);
            if (headerContainer != null) {
                headerContainer.setBackgroundColor(swatchColor);
            }
        }
        applyAccentColor(contentForegroundColor);
    }

    /**
     * -1 means no track is shown. showTrack assigns it only after the playlist yields an item for
     * the index, and onCreate reads it back from saved state under the key "Track".
     */
    private int currentIndex = -1;
	private boolean shareVisible = false;
    /**
     * Decides how an uncached remote item starts: STREAM plays it straight away, and any other
     * mode downloads it with autoplay. onStart overwrites this default from the podcast
     * preferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
	 * context menu leaves out its two download entries.
	 */
	private static boolean downloadEnabled;
	private static ParentChecker parentChecker = new ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * created, so refreshMenu and updateMenuVisibility check them before use.
     */
    private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private View controlsView;
	private TextView statusView;
    /**
     * Each blink tick toggles this flag, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private int swatchColor;

    /**
     * The handler is created with the activity on the main thread, and it runs the 4500 ms delayed
     * status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * This initial value stays until applyAccentColor assigns a colour. It is kept if no
     * foreground colour is given and the theme has no toolbar theme attribute.
     */
    private int accentColor = -0x20000001;

    /**
     * Colours the controls to match the toolbar. A value of -1 means take the text colour derived
     * from the toolbar theme, and any other value is used as given. The play and pause icons are
     * tinted with SRC_IN, so their shape stays and only their colour changes. The time, status,
     * track and date texts are recoloured too. onCreate calls this with -1, and a later palette
     * callback may call it again with a real colour.
     */
    private void applyAccentColor(int contentForegroundColor) {
        if (contentForegroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.resolveThemeValue(this, toolbarTheme);
                int textColor = ThemeUtils.getTextColor(themeColor);
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = contentForegroundColor;
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.accentColor);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.accentColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.accentColor);
        }
    }

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			// A tap on the play button starts playback in the mode taken from the preferences,
			// then logs a play event for analytics.
			startPlayback(playerType);
			Podcast19604_Episode.this.getActivityTitleForAnalytics();
			FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19604");
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad banner is loaded again into the content ad container whenever the base activity
		// signals a delayed ad load.
		final LinearLayout layout = (LinearLayout)Podcast19604_Episode.this.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast19604_Episode.this, layout);
	}

	/**
	 * These fields are set only from the ServiceConnection callbacks and cleared in onStop.
	 * serviceBound and cacheBound are true only between connect and disconnect or stop.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService cacheService;
    private boolean cacheBound;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// If the binder's reference yields null, the connection is ignored and serviceBound
			// stays false, so later calls keep treating the service as absent.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService == null) return;
			serviceBound = true;

            // The seek bar is refreshed first, so it shows the live position or the stored
            // position before any playlist decision is made.
            updateSeekBar();

			// This activity has no playlist of its own yet. It adopts the service's playlist only
			// when the service is in player type 2 and the playlist was started by this class,
			// matched by its full name or by the class name fragment the playlist stores.
			if (playlist == null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    // 2 is the player type this activity writes into the service and puts into
                    // every PLAY intent. Any other value means a different kind of player owns the
                    // service, so its playlist is left alone.
                    if (audioService.playerType == 2) {
						// See if the calling class is the same as the class that started this playlist, or if the class prefix is the same
                        String fullClassName = Podcast19604_Episode.this.getClass().getName();
                        if (fullClassName.equals(servicePlaylist.className) || fullClassName.contains(servicePlaylist.classNameFragment)) {
						    // Take over the current service playlist
                            playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			} else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When both playlists match, the service's instance is adopted so that current
                    // index and state come from the service and do not go stale here.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlists match, copy over the service playlist
                        playlist = servicePlaylist;
                    } else {
                        // The playlists don't match. Make sure the service is in a non-playing state, setting the playlist if required
                        if (servicePlaylist.state == PlaybackState.Preparing || servicePlaylist.state == PlaybackState.Playing || servicePlaylist.state == PlaybackState.Paused) {
                            // The service is already doing something. Leave it alone.
                        } else {
                            // Service is not playing. Set our playlist onto the service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
					// The service has no playlist or an empty one, so this playlist is installed
					// in player type 2 without any state check.
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
				}
                // The menu is invalidated so that onPrepareOptionsMenu recomputes the goto-current
                // item against the playlist chosen above.
                supportInvalidateOptionsMenu();
                // If the service is paused on the track shown here, the time starts blinking
                // again. This pairs with stopBlink in onStop, which ends blinking when the
                // activity is hidden.
                if ((audioService != null) && (playlist.getCurrentIndex() == currentIndex) && (audioService.getState() == PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
                    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
					}
				}
			}
        }

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The flags are cleared so that later code treats playback as unavailable until the
			// next bind.
			serviceBound = false;
            audioService = null;
		}
	};

    /**
     * Set to true when a bind request is made, and cleared only in onStop. It stops onStart from
     * issuing a second bind while the first connection callback is still pending.
     */
    private boolean serviceBinding;

	/**
	 * Returns the bar position in milliseconds, or 0 when the bar cannot be found. startPlayback
	 * sends this value as the SEEK_TO offset.
	 */
	private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
	}

	/**
	 * The bar is looked up lazily because onStop nulls the field, which forces a fresh lookup
	 * after the activity restarts.
	 */
	private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
	}

	/**
	 * The bar is reset to 0 and the text to "0:00". The text is set even when the layout has no
	 * seek bar.
	 */
	private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}

	/**
	 * Like the other view setters, this caches the view on its first successful lookup and
	 * silently does nothing while the layout lacks it.
	 */
	private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
	}

	private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
	}

	private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
	}

	/**
	 * True when the playlist's own current index is the shown track. updateMenuVisibility uses
	 * this to hide the goto-current item when the user is already looking at that track.
	 */
	private boolean isCurrentTrack() {
		if ((playlist != null) && (playlist.getCurrentIndex() == currentIndex)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the service holds this same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * This adds the condition that the service is on the shown track. It does not check whether
	 * audio is actually playing, so it is also true while the track is paused, stopped or
	 * preparing.
	 */
	private boolean isPlayingCurrent() {
		return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentIndex == currentIndex));
	}

	// Toggles the current time view on each tick so it blinks while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until currentTimeView has been looked up. Starting from false, the
            // first tick hides the time, the second shows it, and so on.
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
	 * Blinking marks a paused position. The audio receiver and syncWithService call this for the
	 * Paused state, and onServiceConnected calls it for a paused current track.
	 */
	private void startBlink() {
		if (blinker != null) {
	        blinker.start();
		}
	}

	/**
	 * The time view is forced visible, so the view is never left hidden partway through a blink
	 * cycle. Both the stop and the restore are skipped if currentTimeView was never looked up.
	 */
	private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * startService delivers the intent's action, such as PLAY, on every call. Binding happens only
     * once: while already bound, the seek bar is refreshed at once instead of waiting for a
     * connection callback.
     */
    private void startAndBind(Intent intent) {
        // Start the service, if it isn't already started
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Reads the service state directly and mirrors what the STATE_CHANGED receiver does. showTrack
     * calls it so that a newly shown track gets correct buttons and status without waiting for a
     * broadcast. If the service is on a different track, only the play button shows and blinking
     * stops.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingCurrent()) {
            setPlayPauseVisible(false);
            stopBlink();
            return;
        }
        setPlayPauseVisible(audioService.isPlaying());
        PlaybackState playbackState = audioService.getState();
        String fileName;
        CacheState state;
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            // The cache state takes priority over the generic playback label unless the cache
            // reports NONE.
            fileName = getCurrentFileName();
            state = CacheState.PLAYING;
            state = resolveCacheState(fileName, state);
            setStatus(state);
        } else if (playbackState == PlaybackState.Paused) {
            startBlink();
            state = CacheState.PAUSED;
            setStatus(state);
        } else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            fileName = getCurrentFileName();
            state = CacheState.STOPPED;
            state = resolveCacheState(fileName, state);
            setStatus(state);
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(currentIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote() && !((cacheService != null) && cacheService.isCached(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Maps NONE to the caller's default and returns any other cache state unchanged. For example,
     * with the cache unbound, STOPPED in gives STOPPED out. If the cache holds DOWNLOADED for the
     * file, DOWNLOADED comes out instead of PLAYING.
     */
    private CacheState resolveCacheState(String fileName, CacheState defaultState) {
        CacheState state;
        if (cacheService != null) {
            state = cacheService.getState(fileName);
        } else {
            state = CacheState.NONE;
        }
        if (state == CacheState.NONE) {
            return defaultState;
        }
        return state;
    }

    /**
     * Set to true when onStart starts and binds the cache service, and cleared in onStop. It
     * prevents a second bind while the first connection callback is pending.
     */
    private boolean cacheStarted;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is selected first and this podcast's file is preloaded
                // second. A LOADED broadcast for either name later triggers refreshMenu.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast19604_cache.dat");

                // Show the cached status and position of the current item
                if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // If the service is already on this track, updateSeekBar has shown the
                        // live position. Only otherwise is the position stored in the cache
                        // restored onto the bar.
                        boolean positioned = isPlaylistActive() && (audioService.currentIndex == currentIndex);
                        if (!positioned) {
                            restoreProgress(item.uri);
                        }
                    }
                    refreshMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

	/**
	 * Returns NONE while the cache service is unbound, which callers treat the same as an unknown
	 * file.
	 */
	private CacheState getCacheState(String uri) {
		if (cacheService != null) {
			return cacheService.getState(uri);
		}
		return CacheState.NONE;
	}

	/**
	 * False while the cache is unbound. Otherwise it is true for any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all allow a new download.
	 */
	private boolean isDownloadable(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState cacheState = cacheService.getState(fileName);
        return ((cacheState != CacheState.QUEUED)
                && (cacheState != CacheState.DOWNLOADING)
                && (cacheState != CacheState.DOWNLOADED)
                && (cacheState != CacheState.PLAYING)
                );
	}

	/**
	 * True only for DOWNLOADING, and false while the cache is unbound.
	 */
	private boolean isDownloading(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState cacheState = cacheService.getState(fileName);
        return (cacheState == CacheState.DOWNLOADING);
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
	 * Drives the cancel-download items in both menus. Both queued and active downloads count.
	 */
	private boolean isQueuedOrDownloading(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState cacheState = cacheService.getState(fileName);
        return ((cacheState == CacheState.QUEUED)
                || (cacheState == CacheState.DOWNLOADING)
                );
	}

	/**
	 * A null or empty name never matches. Because of that, the "" returned by getCurrentFileName
	 * when no track is shown cannot match an empty extra.
	 */
	private boolean isCurrentFile(String fileName) {
		return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName())));
	}

	/**
	 * Returns the shown item's URI, which serves as the file key in every cache-service call, or
	 * "" when there is no playlist or no item at currentIndex.
	 */
	private String getCurrentFileName() {
        if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void updateCacheStatus(String fileName) {
        if (cacheService != null) {
			CacheState state = cacheService.getState(fileName);
			setStatus(state);
		}
	}

	/**
	 * Looks the bar up again on every call. There are two cases. If the service is prepared on the
	 * shown track, the bar takes the service's duration and position, both in milliseconds.
	 * Otherwise it shows the position stored in the cache for this item. In both cases the drag
	 * listener is installed again and the play and pause buttons are updated. The whole method
	 * does nothing while audioService is null.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
            final boolean playlistActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
            final boolean servicePlayingCurrentAudio = ((playlistActive) && (audioService.currentIndex == currentIndex));
			if (audioService.isPrepared() && servicePlayingCurrentAudio) {
				final int duration = audioService.getDuration();
				if (seekBar != null) {
					seekBar.setMax(duration);
				}
				final int position = audioService.getPosition();
				// A position of 0 or less shows as 0 and "0:00".
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// The total time is formatted from the service's duration. A duration of 0 or
				// less, as can happen with some streams, shows "0:00".
				final int seconds = audioService.getDuration();
				if (seconds > 0) {
					setTotalTime(TimeFormatter.formatTime(seconds));
				} else {
					setTotalTime("0:00");
				}
                if (audioService.isPlaying()) {
                    // A live refresh runs only while audio is actually playing. A paused track
                    // keeps the position shown here until the next state change.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
			} else {
				AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentIndex);
				}
                // When the cache is unbound or no item is shown, the bar goes to 0 but the
                // current-time text keeps its last value.
                if ((cacheService != null) && (item != null)) {
					int position = cacheService.getProgress(item.uri);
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

			// Only user drags act. The service seeks only when it is on the shown track, but the
			// new position is always stored in the cache, so the next play starts from it. For
			// example, dragging to 65000 shows formatTime(65000) and stores 65000 for the current
			// file.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
                        if  ((playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentIndex == currentIndex)
                                ) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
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
			// The pause button is shown only when the service is playing the shown track, so a
			// different track playing in the background still shows play here.
			setPlayPauseVisible((audioService.isPlaying() && servicePlayingCurrentAudio));
		}
	}

	/**
	 * Refreshes the bar from the service and reposts itself every 1000 ms while audio plays. When
	 * playback is paused, the run updates the bar once and schedules nothing more, which ends the
	 * chain. The position is applied only while the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
            if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                boolean playlistActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                boolean servicePlayingCurrentAudio = ((playlistActive) && (audioService.currentIndex == currentIndex));
                if (servicePlayingCurrentAudio) {
					final int position = audioService.getPosition();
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
		}
	};

	/**
	 * Handles the audio service broadcasts: state, position, track and error. Every branch first
	 * checks that the event belongs to the track shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
				// A missing player type reads as 0 and takes the else branch below, which resets
				// the controls.
				int player_type = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
				if (player_type == 2) {
                    // The event is ignored for this screen if there is no playlist or no item in
                    // the broadcast, if the playlist's current index is not the shown track, or if
                    // the broadcast item is not the playlist's current item. In all these cases
                    // the controls are reset.
                    if ((playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != currentIndex) || (!currentItem.isSameAs(playlist.getCurrentItem()))) {
                        // A different playlist or track is playing
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        return;
                    }
					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant. A null extra or any other text throws.
					setPlayPauseVisible(PlaybackState.Playing == PlaybackState.valueOf(stateString));
					String fileName;
					CacheState state;

                    if (PlaybackState.Playing == PlaybackState.valueOf(stateString)) {
						updateSeekBar();
						stopBlink();
                        fileName = getCurrentFileName();
                        state = CacheState.PLAYING;
                        state = resolveCacheState(fileName, state);
                        setStatus(state);
                    } else if (PlaybackState.Paused == PlaybackState.valueOf(stateString)) {
						startBlink();
                        state = CacheState.PAUSED;
                        setStatus(state);
                    } else if (PlaybackState.Stopped == PlaybackState.valueOf(stateString)) {
						resetSeekBar();
						stopBlink();
                        fileName = getCurrentFileName();
                        state = CacheState.STOPPED;
                        state = resolveCacheState(fileName, state);
                        setStatus(state);
                    } else if (PlaybackState.Preparing == PlaybackState.valueOf(stateString)) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentIndex);
							if (item != null) {
								if (item.isRemote()) {
									if ((cacheService == null) 
											|| (!cacheService.isCached(item.uri))) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
						return;
                    }
					// updateMenuVisibility runs only on Playing. Paused and Stopped leave the
					// goto-current item as it was.
					if (PlaybackState.Playing == PlaybackState.valueOf(stateString)) {
						updateMenuVisibility();
					}
				} else {
					// Another player type has taken the service, so this screen shows a stopped
					// state.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
				}

			} else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by file URI, not by index, and the position is
				// stored in the cache so it survives leaving the screen.
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (isCurrentFile(fileName)) {
					// This value feeds formatTime and the millisecond seek bar, so it is handled
					// as milliseconds whatever the variable is called.
					int seconds = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
					if ((getSeekBar() != null)) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.formatTime(seconds));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, seconds);
					}
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new track only when the service holds this
				// playlist and the index actually changes.
				int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
				if ((trackIndex != currentIndex) && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound, so an error broadcast that arrives after
				// onStop has cleared the service changes nothing.
				if (audioService != null) {
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the cache service broadcasts. Every branch except LOADED acts only for the URI of
	 * the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
				if (fileName != null) {
					// Either of the two cache files that onServiceConnected selects and preloads
					// can finish loading, and the menu is refreshed for both.
					if ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast19604_cache.dat"))) {
                        refreshMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fileName != null) {
					if ((fileName.length() > 0) && fileName.equals(getCurrentFileName())) {
						refreshMenu();
					}
				}
			} else if (("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action))
					|| ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fileName != null) {
					if ((fileName.length() > 0) && fileName.equals(getCurrentFileName())) {
                        // Once a download of this file is finished or already cached, the progress
                        // bar is hidden and the status becomes DOWNLOADED. The cache entry is also
                        // marked DOWNLOADED, together with the live position when the service is
                        // playing this track.
                        hideDownloadProgress();
                        refreshMenu();
                        setStatus(CacheState.DOWNLOADED);
                        if ((fileName != null) && (cacheService != null) && (playlist != null)) {
                            // -1 marks "no audio service on this track". A real position, including
                            // 0, is stored together with the DOWNLOADED state.
                            int progress = -1;
                            if ((audioService != null) && isPlayingCurrent()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressState(fileName, progress, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fileName, CacheState.DOWNLOADED);
                            }
                        }
                    }
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fileName != null) {
					if ((fileName.length() > 0) && fileName.equals(getCurrentFileName())) {
						// The deleted notice is shown in the status line, and after 4500 ms the
						// runnable restores a status read at that moment. Playing or paused
						// service states win; otherwise the cache state is used. The menu is
						// refreshed then too, so the delete item disappears.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatus(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatus(CacheState.PAUSED);
										} else if (cacheService != null) {
											setStatus(cacheService.getState(getCurrentFileName()));
										}
									} else if (cacheService != null) {
										setStatus(cacheService.getState(getCurrentFileName()));
									}
									refreshMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast19604_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fileName != null) {
					if ((fileName.length() > 0) && fileName.equals(getCurrentFileName())) {
						setStatus(CacheState.CANCELLED);
						refreshMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fileName != null) {
					if ((fileName.length() > 0) && fileName.equals(getCurrentFileName())) {
						String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						// A non-empty message is shown inside the formatted error string.
						// Otherwise the generic ERROR label is used.
						if ((message != null) && (message.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							setStatus(CacheState.ERROR);
						}
						refreshMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
				if (fileName != null) {
					if ((fileName.length() > 0) && fileName.equals(getCurrentFileName())) {
						String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
						if (statusName != null) {
							// The status name must be an exact CacheState constant name, because
							// valueOf throws for any other text.
							CacheState state = CacheState.valueOf(statusName);
							setStatus(state);
							refreshMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status line, and every other state shows its own label.
	 */
	private void setStatus(CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts for the shown file. Each
	 * of them also refreshes the menu so the download and cancel items follow the state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null) {
					if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
						// A total of 0, which is also the value when the extra is missing, means
						// the size is unknown, and only the downloaded byte count is shown.
						long downloaded = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							setStatusText(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							// ProgressBar takes int values, so both byte counts are converted with
							// the same helper before they are used as progress and max.
							int progress = TimeFormatter.toProgressUnits(downloaded);
							int max = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible while progress is below max and hides at
                                // completion. For example, 5 of 10 units shows it and 10 of 10
                                // hides it.
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
							setStatusText(TimeFormatter.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                        }
                        refreshMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null) {
					if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
						setStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenu();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
				if (fromUri != null) {
					if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
						String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0)) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							setStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						refreshMenu();
                    }
                }
            }
        }
    }

    /**
     * Routing rule. Local, direct-play and live-stream items start at once. Remote items that are
     * not live streams go through the cache: played from the cache if cached, otherwise streamed
     * in STREAM mode, otherwise downloaded with autoplay. Any other item starts nothing here.
     */
    private void startPlayback(PlayerType type) {
        // Nothing starts without a playlist and a valid shown index.
        if ((playlist == null) || (!playlist.isValidIndex(currentIndex))) {
            return;
        }
        // The service is handed this playlist and activated before the route is chosen. This
        // happens even when the route ends in an error toast or in a download.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(currentIndex);
        if (item == null) {
            return;
        }
        if (!item.isLocalFile() && !item.isAsset() && !item.type.isLiveStream()) {
            if (!item.type.isLiveStream() && item.isRemote()) {
                // Attempt to play from cache first
                if (cacheService != null) {
                    if (cacheService.isCached(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                        // The seek bar position in milliseconds becomes the start offset. It is
                        // stored in the cache too, so the restored position matches where playback
                        // began.
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                        // Store the position we are playing from
                        cacheService.setProgress(item.uri, seekTo);

                        // The status is PLAYING unless the service's current item is this file and
                        // it reports streaming.
                        CacheState state = CacheState.PLAYING;
                        if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                            state = CacheState.STREAMING;
                        }
                        setStatus(state);
                        startAndBind(intent);
                    } else {
                        if (type == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                            // Store the position we are streaming from
                            cacheService.setProgress(item.uri, seekTo);

                            // When playing this way the file immediately begins streaming.
                            CacheState state = CacheState.STREAMING;
                            // Streaming is assumed, unless the service is already on this file and
                            // playing it from the cache.
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingFromCache())) {
                                state = CacheState.PLAYING;
                            }
                            setStatus(state);
                            startAndBind(intent);
                        } else {
                            // In download mode a download is started only when isDownloadable
                            // allows it. A queued, downloading, downloaded or playing file starts
                            // nothing.
                            if (isDownloadable(item.uri)) {
                                String fromUri = item.uri;
                                if ((fromUri != null) && (fromUri.length() > 0)) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int seekTo = getSeekProgress();
                                        cacheService.setProgress(item.uri, seekTo);
                                        // The stored position is written before the download
                                        // starts, so autoplay can begin where the bar was. A false
                                        // return from download is reported with a toast.
                                        if (!cacheService.download(fromUri, true)) {
                                            Toast.makeText(Podcast19604_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast19604_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A remote item cannot be routed without the cache service, so only a toast is
                    // shown.
                    Toast.makeText(Podcast19604_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Local files, assets and live streams are sent straight to the service. The cache is
            // used only to store the start position, and only when it is bound.
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            // Store the position we are playing from
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            setStatus(CacheState.PLAYING);
            startAndBind(intent);
        }
    }

	/**
	 * Pauses only when the service holds this playlist and is on the shown track. The cache state
	 * is set to PAUSED first, so status lookups made after the pause resolve to it. The PAUSE
	 * action is then delivered with startService.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
            boolean playlistActive = ((playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentIndex == currentIndex));
            if (playlistActive) {
                if (cacheService != null) {
					cacheService.setState(getCurrentFileName(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

    /**
     * Swaps which button is visible, and also rewires the container's click to pause when playing
     * and to play otherwise, so a tap anywhere on the controls does the visible action.
     */
    private void setPlayPauseVisible(boolean playing) {

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * The goto-current item is shown when the service holds this playlist but the playlist's
	 * current track is not the shown one. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateMenuVisibility() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = ((audioService != null) && (currentIndex != -1) && isPlaylistActive() && !isCurrentTrack());
			if (visible != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
		}
	}

    /**
     * An id is added only once, so reaching the same id again never lists it twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resId);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items, and invalidates the menu only if one of
	 * them changed. After invalidation, onPrepareOptionsMenu computes the same items again and
	 * also applies downloadEnabled. Without a cache service or playlist, all three are hidden.
	 */
	private void refreshMenu() {
		boolean updated = false;
        if ((cacheService != null) && (playlist != null)) {

            String fileName = getCurrentFileName();
            boolean allowCaching = false;

            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                // Download and cancel apply only to a remote item that is not yet cached.
                if ((item.isRemote()) && !cacheService.isCached(fileName)) {
                    allowCaching = true;
                }
            }

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean isVisible = allowCaching?isDownloadable(fileName):false;
                if (visible != isVisible) {
					downloadItem.setVisible(isVisible);
                    updated = true;
                }
            }

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean isVisible = allowCaching?isQueuedOrDownloading(fileName):false;
                if (visible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
                    updated = true;
                }
            }

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete follows only whether the file is cached, whether or not the item is
				// remote.
				boolean isVisible = cacheService.isCached(getCurrentFileName());
				if (visible != isVisible) {
					deleteItem.setVisible(isVisible);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
                    updated = true;
                    downloadItem.setVisible(false);
                }
            }
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
                    updated = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					updated = true;
					deleteItem.setVisible(false);
				}
			}
		}
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

	/** Show the current track in the activity. */
	private void showTrack(int newIndex) {
        // An index with no item returns before currentIndex changes, so the screen keeps showing
        // the previous track.
        if (playlist == null) {
            return;
        }
		final AudioItem item = playlist.getItem(newIndex);
        if (item == null) {
            return;
        }

        currentIndex = newIndex;
		final String title = item.title;
		final String info = item.description;
        String date = "";
        // A parsable date is shown relative to now at minute resolution, with abbreviated units
        // and month. A date that cannot be parsed is shown as the raw string.
        if ((item.date != null) && (item.date.length() > 0) ) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null) {
                CharSequence dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = dateString.toString();
            } else {
                date = item.date;
            }
        }

        TextView textView = (TextView) Podcast19604_Episode.this.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (currentIndex != -1 && playlist != null) {
            // The label counts from 1. For example, currentIndex 0 in a 12-item playlist formats
            // with 1 and 12.
            String trackFormat = getString(R.string.x_of_y, Integer.valueOf((currentIndex + 1)), Integer.valueOf(playlist.size()));
            if (trackView != null) {
                trackView.setText(trackFormat);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

		final TextView infoText = (TextView)Podcast19604_Episode.this.findViewById(R.id.description_text);
		if (infoText != null) {
            // A null description shows the no-description text, but an empty string is shown as it
            // is.
            infoText.setText((info == null) ? getString(R.string.no_description) : info);
		}

		final TextView artistHeader = (TextView)Podcast19604_Episode.this.findViewById(R.id.artist_heading);
        View artistLine = Podcast19604_Episode.this.findViewById(R.id.artist_line);
		final TextView artistText = (TextView)Podcast19604_Episode.this.findViewById(R.id.artist_text);
        // A null or empty artist hides the heading, divider and text together.
        final String artist = (item.artist != null) ? item.artist : "";
        if (artist.length() > 0) {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }


        // Show the cached status and position of this item
        updateCacheStatus(item.uri);
        // The download bar is hidden unless this item is downloading, so a bar left over from a
        // previous track does not stay on screen.
        CacheState state = getCacheState(item.uri);
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The bar counts milliseconds, so the item's duration is multiplied by 1000. For example,
        // 1800 gives a max of 1800000. A duration of 0 or less leaves the previous max and total.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The stored position is restored before syncWithService, so that if the service is on
        // this track, its live state and seek refresh come last.
        restoreProgress(item.uri);
		updateMenuVisibility();
		refreshMenu();
		syncWithService();

        getActivityTitleForAnalytics();
        // The analytics window name includes the name resolved from activityId.
        String windowName = "Podcast (" + ActivityIdResolver.getName(this, activityId) + ")";
        FirebaseTracker.logEvent(windowName, "Show Track", title);
    }

	/**
	 * A stored position above 0 moves the seek bar. Otherwise the bar returns to 0.
	 */
	private void restoreProgress(String fileName) {
		// Does nothing while the cache service is unbound, so the bar keeps whatever it showed.
		if (cacheService != null) {
			int progress = cacheService.getProgress(fileName);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			} else {
				resetSeekBar();
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four menu items are kept in fields for later visibility changes. shareVisible starts
        // false, so the share item is removed unless that flag is set.
        final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (!shareVisible)
		{
			menu.removeItem(R.id.share);
		}
		else 
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) 
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto-current item is visible only when the service holds this playlist and the
		// playlist has a current track other than the shown one.
		if (gotoCurrentItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int targetIndex = playlist.getCurrentIndex();
				if (playlistActive && (targetIndex != -1) && (targetIndex != currentIndex)) {
					gotoCurrentItem.setVisible(true);
				} else {
					gotoCurrentItem.setVisible(false);
				}
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		// Same rules as refreshMenu, with downloadEnabled added. This method runs after every
		// invalidation, so its result is the one the user sees.
		if ((downloadEnabled) && (cacheService != null) && (playlist != null)) {
			String fileName = getCurrentFileName();
			boolean allowCaching = false;
			final AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				if ((item.isRemote()) && !cacheService.isCached(fileName)) {
					allowCaching = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible((allowCaching?isDownloadable(fileName):false));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((allowCaching?isQueuedOrDownloading(fileName):false));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentFileName()));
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
	 public boolean onOptionsItemSelected(MenuItem item) {
            Intent intent;

			// Cases that break fall through to startActivity with the intent built in the case,
			// while every other case returns directly.
			switch (item.getItemId()) {
				case R.id.goto_current_track: {
					int messageId = 0;
					// If the playlist has a current track, the screen jumps to it. Otherwise a
					// toast explains why nothing happened.
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
                            showTrack(index);
                            return true;
						} else {
							messageId = R.string.no_current_track;
						}
					} else {
						messageId = R.string.error_no_playlist;
					}
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					return true;
				}
				case R.id.preferences:
					intent = new Intent(this, PodcastPreferences.class);
                    break;
                case R.id.share: {
					// The share text is built from the title, the non-empty artist, album and
					// parsable date in brackets, and the URI. For example, title "Ep 5", artist
					// "Ann", an empty album and an unparsable date give "Ep 5 (Ann)" followed by a
					// space and the URI.
					String shareText = "";
					String share_subject = getTitle().toString();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem != null) {
							String title = audioItem.title;
							String artist = audioItem.artist;
							String album = audioItem.album;
							String date = audioItem.date;

							boolean haveArtist = (artist != null) && (artist.length() > 0);
							boolean haveAlbum = (album != null) && (album.length() > 0);
							boolean haveDate = (date != null) && (date.length() > 0);

							if (haveArtist || haveAlbum || haveDate) {
								StringBuilder builder = new StringBuilder();
								builder.append(title).append(" (");
								boolean first = true;
								if (haveArtist) {
									builder.append(artist);
									first = false;
								}
								if (haveAlbum) {
									if (!first) {
										builder.append(", ");
									}
									builder.append(album);
									first = false;
								}
								if (haveDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										if (!first) {
											builder.append(", ");
										}
										builder.append(DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
								builder.append(")");
								title = builder.toString();
							}
							shareText = title + " " + audioItem.uri;
						}
						share_subject = shareText;
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The share subject is put into the listening_to string, and the result is
					// sent as plain text through the system chooser for ACTION_SEND.
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, share_subject));
                    break;
                }
                case R.id.download:
					if (cacheService != null) {
						// Downloads without autoplay. When the cache is unbound, the same request
						// goes to the cache service as a DOWNLOAD intent.
						cacheService.download(getCurrentFileName(), false);
					} else {
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
                case R.id.cancel_download:
					if (cacheService != null) {
						cacheService.cancelDownload(getCurrentFileName());
					}
					return true;
                case R.id.delete:
					if (cacheService != null) {
						cacheService.deleteCachedFile(getCurrentFileName());
					} else {
						intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
						startService(intent);
					}
					return true;
				// Rewinding seeks the service to 0 whenever it holds this playlist, and stores 0
				// for the playlist's current item. The bar here resets only when that is the shown
				// track.
				case R.id.rewind:
					if (isPlaylistActive()) {
						audioService.seekTo(0);
                        if ((cacheService != null) && (playlist != null)) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.uri, 0);
							}
						}
                        if ((getSeekBar() != null) && isPlayingCurrent()) {
                            seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					return true;
                // STOP is sent only when the service holds this playlist, so another player's
                // playback is not stopped from here.
                case R.id.stop:
					if (isPlaylistActive()) {
						intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
					return true;
				default:
					return super.onOptionsItemSelected(item);
            }
            startActivity(intent);
            return true;
        }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
            Intent intent;

			// The context menu ids are 11 download and play, 12 download, 13 cancel download, 14
			// stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Only the cases that
			// break, which are 14, 15 and 11 with an item present, reach the analytics event at
			// the end.
			switch(item.getItemId()) {
			case 15:
                startPlayback(playerType);
                break;
			case 14:
                startPlayback(PlayerType.STREAM);
                break;
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        int requestCode = RequestCodes.next();
                        // The pending intent lets the cache service start playback of this track
                        // in this playlist once the download completes.
                        PendingIntent postDownloadPlayIntent = Podcast19604.createPlayPendingIntent(this, playlist, currentIndex, currentItem.title, requestCode);
						if (cacheService != null) {
							cacheService.downloadFile(getCurrentFileName(), false, true, postDownloadPlayIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", postDownloadPlayIntent);
							startService(intent);
						}
						break;
					}
                }
                return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null)) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
						}
					}
                    if ((getSeekBar() != null) && isPlayingCurrent()) {
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
                return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
                return true;
			// Pause acts only when the service is on the shown track.
			case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			default:
        		return super.onContextItemSelected(item);
        }
		getActivityTitleForAnalytics();
		FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19604");
		return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the views, buttons and shown track. Services and receivers are bound later, in
		// onStart.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19604_activity_title);

		// Show the controls for the Podcast episode design
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub. NO_ID makes the inflated root keep
            // its own id instead of taking the stub's id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Each button gets a click listener and a context menu, so a long press opens the menu
		// built by onCreateContextMenu.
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
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Resolved once. The field starts at -1, and a recreated instance resolves it again.
        if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast19604");
		}

        // Bundle.getInt returns 0 when the key is absent. The track is shown here only if a
        // playlist already exists.
        if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentIndex != -1)) {
				showTrack(currentIndex);
			}
		}
        // Without a restored index, the playlist and track come from the launching intent's
        // TRACK_INDEX.
        if ((playlist != null) && (currentIndex == -1)) {
			final Intent intent = this.getIntent();
            if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19604_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
			}
		}

		final LinearLayout layout = (LinearLayout)Podcast19604_Episode.this.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast19604_Episode.this, layout);


		// Hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The accent colour is first taken from the toolbar theme, and a palette colour may
        // replace it later.
        applyAccentColor(-1);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the shown index is saved. The playlist itself is fetched again from the playlist
		// manager.
		savedInstanceState.putInt("Track", currentIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A new launch intent replaces the stored intent. The playlist is refreshed when the manager
	 * has one, and the track changes only when TRACK_INDEX is given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist refreshedPlaylist = Podcast19604_PlaylistManager.getCurrentPlaylist();
			if (refreshedPlaylist != null) {
				playlist = refreshedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
                showTrack(index);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		// An index already shown takes priority. Otherwise the intent's TRACK_INDEX decides, and
		// -1 shows nothing.
		if (playlist == null) {
			 playlist = Podcast19604_PlaylistManager.getCurrentPlaylist();
		}
        if (playlist != null) {
            int index;
			if (currentIndex != -1) {
                index = currentIndex;
                showTrack(index);
			} else {
				Intent intent = this.getIntent();
                if (intent != null) {
					 index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with a START intent. It is started, which delivers
        // PLAY, through startAndBind when playback begins.
        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); 
		}

        // The first start both starts and binds the cache service. If it is already bound, the two
        // cache files are selected and preloaded again so the states are current.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            final Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT); 
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast19604_cache.dat");
        }

        // The receivers are registered once per start. onStop unregisters them and nulls the
        // fields, so the next onStart registers them again.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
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

        if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // This does nothing while audioService is still null, which is usual on a first start.
        // onServiceConnected calls it again once the service is bound.
        updateSeekBar();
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
		// The cache save is requested before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		// Unbind from the audio and cache services
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
			audioService = null;
        }
        if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
		}

		if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}

		if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
		}

        // onServiceConnected starts the blink again for a paused track.
        stopBlink();

        // The cached views are dropped, so the lazy getters look them up again after a restart.
        statusView = null;
        seekBar = null;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {

			AudioItem currentItem = playlist.getItem(currentIndex);
            if ((currentItem != null) && (currentItem.isRemote())) {
                if ((!cacheService.isCached(getCurrentFileName()))) {
					if ((downloadEnabled) && (isDownloadable(getCurrentFileName()))) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFileName())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

                    if (canStreamPodcast()) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if ((isPlayingCurrent()) && (audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isPlayingCurrent()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
                } else {
					// With no service, isPlayingCurrent is false, so the first condition holds and
					// Play is always added without reaching the service.
					if (audioService == null) {
                        if ((!isPlayingCurrent()) || (!(audioService.isPlaying()))) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
                        if ((!isPlayingCurrent()) || (!(audioService.isPlaying()))) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
                        if ((isPlayingCurrent()) && (audioService.isPlaying())) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if ((isPlayingCurrent()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			} else {
				if (audioService == null) {
                    if ((!isPlayingCurrent()) || (!(audioService.isPlaying()))) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
                    if ((!isPlayingCurrent()) || (!(audioService.isPlaying()))) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
                    if ((isPlayingCurrent()) && (audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isPlayingCurrent()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the bar is past 0, but the rewind action itself only
			// works while the service holds this playlist.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
            if (cacheService.isCached(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Streaming is offered only when the cache is bound and the file is not already streaming,
     * downloading, downloaded, playing or paused.
     */
    private boolean canStreamPodcast() {
        if (cacheService == null) {
            return false;
        }
        CacheState cacheState = cacheService.getState(getCurrentFileName());
        return ((cacheState != CacheState.STREAMING)
                && (cacheState != CacheState.DOWNLOADING)
                && (cacheState != CacheState.DOWNLOADED)
                && (cacheState != CacheState.PLAYING)
                && (cacheState != CacheState.PAUSED)
                );
    }
}
