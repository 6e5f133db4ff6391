/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it, keeping the screen in step with two bound services: AudioService for
 * playback and AudioCacheService for cached files, saved positions and download states. onStart
 * loads the playlist from Podcast27502_PlaylistManager, shows the chosen track, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so the service fields may be null at any time and are checked before use.
 * showTrack is the central refresh: it fills the text views and then derives the status line, seek
 * bar, menu visibility and play/pause buttons from the two services. Many receiver branches act
 * only when the broadcast names the URL of the shown track, compared through getCurrentItemUrl.
 * Play requests go to AudioService as intents carrying the track index, player type 2 and the seek
 * bar position as the start point.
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

/**
 * Extends MivorioActivity and overrides its hooks near the end of the class (setContentView,
 * onToolbarSwatchReady, the analytics getters, isParentReachable) to supply this screen's layout,
 * colours and identity.
 */
public class Podcast27502_Episode extends MivorioActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String KEY_TRACK = "Track";

	/**
	 * Set by cacheConnection once the bound service hands over its reference; null before binding,
	 * after a disconnect and after onStop.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Marks a bindService call that has been made but not yet connected, so onStart does not bind
	 * a second time before onServiceConnected sets cacheBound; onStop clears both flags and
	 * unbinds if either is set.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	/**
	 * On connect, selects and preloads the cache files and then brings the status line, the saved
	 * seek position and the menu into line with the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; a null result still marks the binding
			// as made, and the early return below skips all refreshing.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if(audioCacheService == null) return;

			// Selects audio_cache.dat and preloads Podcast27502_cache.dat; onStart repeats the
			// same pair when the service is already bound, and the cache receiver's LOADED branch
			// reacts to exactly these two names.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast27502_cache.dat");

			if(playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null) {
					// Shows the cache state of the displayed item (for example DOWNLOADED) as soon
					// as the service can answer getState.
					refreshCacheStatus(item.uri);
					// The player reports the position itself while this track is loaded in it.
					boolean loadedInPlayer = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
					if(!loadedInPlayer)
						restoreSavedPosition(item.uri);
				}
				// Refreshes the download, cancel and delete items now that isCached and getState
				// have a service behind them.
				updateMenuItems();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the binding state changes here; the status line and menu keep their last values
			// until the next refresh.
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Same role as cacheBindRequested, for the playback service; startAndBindAudio also sets it
	 * when it binds.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Reconciles this screen's playlist with the service's: adopts the service's instance when
	 * both are the same list, hands ours over when the service has none or is idle, and, when this
	 * screen has no playlist, adopts the service's list if it was built for this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// A null reference returns before audioBound is set, so the screen stays in its
			// unbound state.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if(audioService == null)
				return;
			audioBound = true;
			// Draws position, duration and play/pause from the service first; updateSeekBar
			// compares the playlists itself, so this works before the reconciliation below.
			updateSeekBar();

			if(playlist != null) {
				boolean needSend = false;
				Playlist srvList = audioService.getPlaylist();
				// A missing or empty service playlist means nothing is loaded there, so ours is
				// sent below.
				if(srvList == null || srvList.size() == 0) {
					needSend = true;
				} else {
					if(playlist.isSamePlaylist(srvList)) {
						// From here on this screen and the service share one Playlist object, so
						// getCurrentIndex reads the index the service keeps.
						playlist = srvList;
					} else {
						AudioService.PlaybackState state = srvList.state;
						// Only hand over the local playlist while the service is not busy with another one.
						if(!(state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							// The value 2 is also sent as PLAYER_TYPE in the START and PLAY
							// intents and is required by the STATE_CHANGED handler and by the
							// no-playlist branch below.
							audioService.playerType = 2;
						}
					}
				}

				if(needSend) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu can decide goto_current_track
				// now that audioService is set.
				supportInvalidateOptionsMenu();

				if(audioService != null) {
					// Resumes the blinking time label when the service is paused on the shown
					// track and both sides hold the same item, matching what the STATE_CHANGED
					// handler does for Paused.
					if(playlist.getCurrentIndex() == trackIndex) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if(item != null) {
								AudioItem curItem = audioService.getCurrentItem();
								if(item.isSameAs(curItem)) {
									startBlinking();
								}
							}
						}
					}
				}
			} else {
				// Without a playlist of our own, show the one the service plays for this podcast.
				Playlist srvList = audioService.getPlaylist();
				if(srvList != null && srvList.size() > 0 && audioService.playerType == 2) {
					String clsName = Podcast27502_Episode.this.getClass().getName();
					// The service playlist records the class it was made for; a match on the full
					// class name or on the recorded fragment lets this screen adopt it and show
					// the service's current index.
					if(clsName.equals(srvList.className) || clsName.contains(srvList.classNameFragment)) {
						playlist = srvList;
						// This local shadows the field; showTrack assigns the field only when the
						// index yields an item.
						int trackIndex = playlist.getCurrentIndex();
						showTrack(trackIndex);
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// After this, methods that need the player (pausePlayback, rewind, stop) do nothing
			// until the service is bound again.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Each of the three receivers is created and registered in onStart only while its field is
	 * null and is unregistered and nulled in onStop, so at most one registration of each exists
	 * per start.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Static flag read by onPrepareOptionsMenu and onCreateContextMenu; without it the download
	 * items stay hidden and the context menu offers no download entries.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Colour given to the play and pause icons and to the time, status, track and date texts by
	 * applyToolbarColor; replaced there by a supplied or theme-derived colour.
	 */
	private int tintColor = -536870913;
	/**
	 * -1 until onCreate resolves it through ActivityIdResolver; showTrack turns it back into a
	 * name for the logged event.
	 */
	int analyticsId = -1;

	/**
	 * Looked up lazily by the progress handler and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Either loaded from Podcast27502_PlaylistManager or taken from the service when both hold the
	 * same list, in which case it is the service's own object.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item, or -1 when none is shown; showTrack sets it only after getItem
	 * returns an item, and the URL, cache and playback lookups all go through it.
	 */
	private int trackIndex = -1;
	/**
	 * Background colour stored by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	private TextView statusView;
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the options menu
	 * has been built, so every use checks them.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareItem = false;
	/**
	 * Cached view; onStop clears it and updateSeekBar always looks it up again, while getSeekBar
	 * only looks it up when it is null.
	 */
	private SeekBar seekBar;
	private  TextView currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Play mode for the play button and context item 15; onStart replaces this default with
	 * PodcastPreferences.getDefaultPlayMode. In playEpisode STREAM plays an uncached remote item
	 * directly, any other mode downloads it first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on every blink tick; the runnable sets the label from the current value before
	 * flipping it.
	 */
	private boolean blinkVisible;

	// Toggles the current-time label on and off.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Without a found time label the ticks do nothing; stopBlinking forces the label back
			// to VISIBLE so it never stays hidden.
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
     * Caches the lookup; callers use the seekBar field directly after a non-null return, which
     * relies on this assignment.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Lets any cache state other than NONE override the playback-derived fallback; without a cache
     * service the fallback is used. Example: a DOWNLOADED file that starts playing shows
     * DOWNLOADED in the status line, not PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(url);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * -1 means no colour was supplied: the text colour of the toolbar theme attribute is used, and
     * if the attribute is missing the previous tintColor stays.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // Every view is null-checked because the layout may lack any of them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Compares each item's visibility with what it should be and invalidates the menu only when
     * something changed, so frequent progress broadcasts do not rebuild it each time. Without a
     * cache service or playlist all three items are hidden. onPrepareOptionsMenu, run after an
     * invalidation, recomputes the same visibility and also requires downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // True only for remote items not yet in the cache; the download and cancel items
            // depend on it.
            boolean remoteNotCached = (item != null && item.isRemote() && !audioCacheService.isCached(url));
            if (downloadItem != null) {
                boolean oldState = downloadItem.isVisible();
                boolean newState = remoteNotCached && canDownload(url);
                if (oldState != newState) {
                    downloadItem.setVisible(newState);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldState = cancelDownloadItem.isVisible();
                // Cancel is offered while the file is QUEUED or DOWNLOADING.
                boolean newState = remoteNotCached && isQueuedOrDownloading(url);
                if (oldState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean oldState = deleteItem.isVisible();
                // Delete is offered only for remote items already in the cache, the opposite of
                // the download item.
                boolean newState = item != null && item.isRemote() && audioCacheService.isCached(getCurrentItemUrl());
                if (oldState != newState) {
                    deleteItem.setVisible(newState);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }
        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Called on Paused, both from the STATE_CHANGED handler and from syncPlaybackState.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only after the time label has been found, so the label can be forced back to VISIBLE.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the empty string when no item is shown; most receiver branches reject empty URL
     * extras before comparing, so an empty extra never matches here.
     */
    private String getCurrentItemUrl() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Rejects null and empty names so a missing FILE extra never counts as the shown track.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl());
    }

    /**
     * Looks the status view up lazily; setStatusState shares the same field.
     */
    private void setStatusMessage(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Handles cache service broadcasts; apart from LOADED, each branch first checks that the URL
     * extra equals the shown track's URL, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    // LOADED is sent with a file name; only the two files selected and preloaded
                    // on connect trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast27502_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // A download of the shown track has started or moved forward, so the download and
                // cancel items may need to swap.
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentItemUrl())) {
                    // A finished or already cached download hides the progress bar, refreshes the
                    // menu (download goes, delete appears) and shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    // Store the downloaded state together with the player's position, if there is one.
                    if (audioCacheService != null && playlist != null) {
                        // -1 means the player is not on this track; only the state is stored then.
                        int currentPosition = -1;
                        // isCurrentTrackPlaying requires a non-null audioService, so getPosition
                        // is reachable only when the service holds this track.
                        if (isCurrentTrackPlaying())
                            currentPosition = audioService.getPosition();
                        if (currentPosition != -1)
                            audioCacheService.setProgressState(url, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setState(url, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the deleted message gives way to the live state:
                            // PLAYING or PAUSED from the player, otherwise the cache state of
                            // whatever track is shown by then.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            setStatusState(audioCacheService.getState(getCurrentItemUrl()));
                                    } else {
                                        if (audioCacheService != null)
                                            setStatusState(audioCacheService.getState(getCurrentItemUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast confirms the deletion while the status line shows the same
                        // event for 4.5 seconds.
                        Toast.makeText(Podcast27502_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // An error text from the cache service is shown inside error_message;
                            // without one the generic ERROR label is used.
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CacheState constant, so senders must use the enum's exact names.
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                            setStatusState(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts: state changes update the buttons, status and blinking, position
     * changes move the seek bar and save the position, and track changes follow the service to its
     * new index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int newPlayerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // Any of these means the change is not about the shown track: another player type,
                // no playlist or item, our playlist's current index elsewhere, or a different
                // item. Example: the service plays track 3 while this screen shows track 5, so the
                // screen shows 0:00 and the play button.
                if (newPlayerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The change concerns another track, so show this one as idle.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopBlinking();
                } else {
                    // Same rule as for CacheState: the STATE extra must be a PlaybackState
                    // constant name.
                    AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(newState);
                    setPlayPauseVisible(newPlaybackState == AudioService.PlaybackState.Playing);
                    if (newPlaybackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        String url = getCurrentItemUrl();
                        // Playing usually shows PLAYING, but a cache state such as DOWNLOADED
                        // takes precedence through resolveCacheState.
                        CacheItem.CacheState state = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                        setStatusState(state);
                    } else if (newPlaybackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (newPlaybackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                // Only remote items that are not cached need buffering.
                                if (audioCacheService == null || !audioCacheService.isCached(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    } else if (newPlaybackState == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the seek bar to 0:00 and shows the cache state, or
                        // nothing when STOPPED is the fallback.
                        resetSeekBar();
                        stopBlinking();
                        String url = getCurrentItemUrl();
                        CacheItem.CacheState state = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                        setStatusState(state);
                    }

                    // goto_current_track depends on the service's index, which may just have moved
                    // to another track.
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Positions for other files are ignored, so the seek bar only follows the shown
                // track.
                if (isCurrentFile(url)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        // Positions share the seek bar's scale, whose max showTrack sets to
                        // item.duration * 1000 and updateSeekBar to the service duration.
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        // Storing each reported position lets restoreSavedPosition and
                        // updateSeekBar show it later, when the track is no longer loaded in the
                        // player.
                        audioCacheService.setProgress(url, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now-playing text.
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 when the extra is missing, and showTrack ignores indexes with no item; the
                // screen follows only while its playlist is the one the service holds.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isServicePlaylistLoaded()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Shows the generic ERROR label only while bound to the service.
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancellation and error broadcasts for the shown track and drives
     * the progress bar and status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
                        // A known total drives the progress bar, which hides itself once progress
                        // reaches the total; with a total of 0 only the downloaded byte count is
                        // shown.
                        if (total > 0L) {
                            String msg = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(msg);
                            // ProgressBar takes int values, so both byte counts pass through the
                            // same conversion before setMax and setProgress.
                            int intProgress = TimeFormatter.toProgressUnits(progress);
                            int intTotal = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intTotal);
                                downloadProgress.setProgress(intProgress);
                                downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String msg = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(msg);
                        }
                        // Progress usually means DOWNLOADING, so the cancel item appears and the
                        // download item goes.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentItemUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        // Failed and cancelled downloads both hide the bar, so a later PROGRESS
                        // broadcast is needed to show it again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * False without a cache service; otherwise false only while the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Example: a file in CANCELLED or ERROR may be downloaded again.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(url);
        return (state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING);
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
     * Without a cache service the status line keeps its previous text.
     */
    private void refreshCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(url);
            setStatusState(state);
        }
    }

    /**
     * A saved position of 0 or less returns the seek bar to the start.
     */
    private void restoreSavedPosition(String url) {
        // Without a cache service nothing changes and the seek bar keeps its value.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Returns without change when the playlist or item is missing, so trackIndex keeps its
     * previous value. Otherwise fills title, position in the list, date, description and artist,
     * then refreshes status, progress bar, duration, saved position, menus and play state, and
     * logs an analytics event.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String text = item.title;
        String description = item.description;
        String date = "";
        // A date DateParser can read is shown relative to now at minute resolution in abbreviated
        // form; an unreadable date is shown as given, and an empty one hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null) {
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(text);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shown 1-based: trackIndex 0 in a 12-item playlist gives x_of_y with 1 and 12.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description is replaced by the no_description text, while an empty one is
            // shown as empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);

        String artist = item.artist != null ? item.artist : "";
        // The artist heading, divider and text appear or disappear together, so a missing artist
        // leaves no empty heading.
        if (artist.length() > 0) {
            if (artistTitle != null)
                artistTitle.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistTitle != null)
                artistTitle.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        refreshCacheStatus(item.uri);
        // The progress bar stays only while the item is DOWNLOADING; further PROGRESS broadcasts
        // fill it in.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // A duration of 0 or less keeps the previous total time and seek bar max. Otherwise the
        // max is duration * 1000, so a duration of 90 gives a max of 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after setMax because ProgressBar clamps setProgress to the current max; a saved
        // position larger than an older max would otherwise be cut.
        restoreSavedPosition(item.uri);
        updateGotoTrackItem();
        updateMenuItems();
        // Comes last so the play state can override the cache status and seek position set above.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        // The event name combines Podcast with the name resolved from analyticsId; the label is
        // the episode title.
        FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", text);
    }

    /**
     * When the service is bound but on another track, shows play and stops blinking; when it is on
     * this track, mirrors its state the way the STATE_CHANGED handler does. Without a service
     * nothing changes.
     */
    private void syncPlaybackState() {
        if (audioService != null && !isCurrentTrackPlaying()) {
            setPlayPauseVisible(false);
            stopBlinking();
        } else if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisible(isPlaying);
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState status;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                String url = getCurrentItemUrl();
                status = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                setStatusState(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
                setStatusState(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                String url = getCurrentItemUrl();
                status = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                setStatusState(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Only remote items that are not cached need buffering.
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }


    /**
     * True when this screen's playlist and the service's are the same list, whichever track each
     * is on.
     */
    private boolean isServicePlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows goto_current_track only while the service holds this playlist on a track other than
     * the shown one, and invalidates the menu only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldState = gotoTrackItem.isVisible();
            // Visible only while the service plays another track of this playlist.
            boolean newState = (audioService != null && trackIndex != -1) && isServicePlaylistLoaded() && !isCurrentTrack();
            if (oldState != newState) {
                gotoTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist at trackIndex, in any playback state;
     * callers that need playing or paused test that separately.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Compares with the playlist's own current index, which equals the service's once both share
     * one Playlist object.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * NONE without a cache service, the same default resolveCacheState starts from.
     */
    private CacheItem.CacheState getCacheState(String url) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(url);
        }
        return state;
    }

    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Chooses how to start the shown item: local files and assets play directly, cached remote
     * files play from the cache, uncached remote files stream in STREAM mode, and otherwise a
     * download is requested. The playlist goes to the service first so TRACK_INDEX in the intent
     * refers to it; each play path saves the seek bar position and sends it as SEEK_TO.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Local files and assets need neither the cache nor storage checks, so they are sent to
        // the player at once.
        if (item.isLocalFile() || item.isAsset()) {
            Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, position);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAndBindAudio(playIntent);
            return;
        }
        // Items that are not remote have no further way to play here.
        if (item.isAsset() || !item.isRemote()) {
            return;
        }
        // Every remaining path needs the cache service, to check isCached and to save the
        // position.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isCached(item.uri)) {
            Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // STREAMING is shown when the service is already streaming this file; otherwise a
            // cached file shows PLAYING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBindAudio(playIntent);
            return;
        }
        if (playerType == PlayerType.STREAM) {
            Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // Shows PLAYING when the service already plays this file from the cache, otherwise
            // STREAMING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBindAudio(playIntent);
            return;
        }
        // Neither cached nor streamed: a download is requested when canDownload allows it and
        // external storage is available; when canDownload is false nothing happens.
        if (canDownload(item.uri)) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    // The position is saved before the download so restoreSavedPosition and
                    // updateSeekBar can show it later for this URL.
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.download(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * startService delivers the intent; the bind happens only when not yet bound, and when already
     * bound updateSeekBar refreshes at once because no onServiceConnected will follow.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows exactly one of play and pause and gives the surrounding buttons view the matching
     * listener, so a tap anywhere on it does what the visible icon shows.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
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
     * Also sets the time label to 0:00, so the bar and the label never disagree after a reset.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Acts only when the service holds this playlist at this track; the cache state is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Inflates the episode controls, wires the play and pause clicks and context menus, resolves
     * the analytics id, restores or reads the track index, loads the banner and applies the
     * initial colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27502_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // If the ViewStub still exists, we have not yet inflated it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once; the -1 start value marks it as not yet resolved.
        if (analyticsId == -1) {
            analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast27502");
        }

        // A restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it after loading the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(KEY_TRACK);
            if (playlist != null) {
                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }
        // With a playlist but no restored track, the intent's TRACK_INDEX chooses the episode,
        // after the playlist is reloaded from Podcast27502_PlaylistManager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27502_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, content);

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Trigger initial application of custom toolbar colors.
        applyToolbarColor(-1);
    }

    /**
     * Shared with setPlayPauseVisible, which assigns it to the buttons view while playback is
     * stopped or paused.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the playerType field, so the play-mode preference decides between streaming and
            // downloading.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast27502");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }


    /**
     * Builds the long-press menu from the current cache and playback state; the ids 11 to 19 are
     * handled in onContextItemSelected. Without a cache service or playlist only the header is
     * set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote files not yet cached get download, cancel and stream entries; cached or local
            // files get the play entries in the else branch.
            boolean remoteNotCached = (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentItemUrl()));
            if (remoteNotCached) {
                if (downloadsEnabled && canDownload(getCurrentItemUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentItemUrl();
                boolean isAvailable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getState(url);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    isAvailable = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED;
                }
                if (isAvailable) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the seek bar field exists and is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file, in either branch above.
            if (audioCacheService.isCached(getCurrentItemUrl())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id already present in the menu, so each entry appears once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * Cases that break (11 with an item, 14 and 15) reach the play analytics event after the
     * switch; the other cases return true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents with the same request code and an equal
                        // intent are shared.
                        int requestCode = RequestCodes.next();
                        PendingIntent audioIntent = Podcast27502.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentItemUrl(), false, true, audioIntent);
                        } else {
                            // Without a bound cache service the request goes as a DOWNLOAD intent
                            // with AUTOPLAY true and the play PendingIntent, and startService
                            // starts the service if it is not running.
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", audioIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            }
            case 14: {
                // Stream
                playEpisode(PlayerType.STREAM);
                break;
            }
            case 15: {
                // Play
                playEpisode(playerType);
                break;
            }
            case 16: {
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop
                if (isServicePlaylistLoaded()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Rewind
                if (isServicePlaylistLoaded()) {
                    // Seeks the player to 0 and clears the saved position of the playlist's
                    // current item; the seek bar is reset only while it shows that track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast27502");
        return true;
    }

    /**
     * Captures the menu items so updateMenuItems and onPrepareOptionsMenu can toggle them; the
     * share item is kept only when showShareItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reuses this screen for another episode: the old playlist stays if the manager has none
     * loaded, and an intent without TRACK_INDEX changes nothing on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast27502_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Recomputes menu visibility each time the menu is prepared. Example: service on track 2 of
     * the same playlist while track 4 is shown makes goto_current_track visible; current index -1
     * or 4 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentItem = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isLoaded && currentItem != -1 && currentItem != trackIndex);
            }
        }

        // Download, cancel and delete require downloadsEnabled as well as a bound cache service
        // and a playlist.
        boolean cacheEnabled = (downloadsEnabled && audioCacheService != null && playlist != null);

        if (cacheEnabled) {
            String url = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remoteNotCached = (item != null && item.isRemote() && !audioCacheService.isCached(url));
            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentItemUrl()));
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

    /**
     * Each action uses the bound service when it can and otherwise sends an intent; stop and
     * rewind only act while the service holds this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            // Jumps to the track the playlist marks as current; an index of -1 or a missing
            // playlist shows a toast instead.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop: {
                if (isServicePlaylistLoaded()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isServicePlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Builds a text from title, artist, album and date with the item URL. Example: title
            // T, artist A, no album and a readable date D give T (A, D) followed by a space and
            // the URL.
            case R.id.share: {
                String shareText = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String text = currentItem.title;
                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAuthor || hasAlbum || hasDate) {
                            text += " (";
                            if (hasAuthor) {
                                text += author;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        shareText = text + currentItem.uri;
                    }
                    // With a playlist the shared text is the one built above, empty when no item
                    // is shown; without a playlist the activity title is used.
                    subject = shareText;
                }
                String link = subject;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is placed into the listening_to string and offered to any app that
                // accepts text/plain.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
                startActivity(intent);
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves -1 when no track is shown, which onCreate treats as nothing to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(KEY_TRACK, trackIndex);
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds both services, registers
     * the three receivers and refreshes the seek bar; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast27502_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A track already shown before the stop is shown again so its status and position are
            // fresh; otherwise the intent chooses it.
            if (this.trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on every start, so a changed preference applies when the screen comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding alone creates the playback service with BIND_AUTO_CREATE; the START intent
        // carries player type 2 like the PLAY intents.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // startService keeps the cache service running beyond this binding, and BIND_IMPORTANT
            // raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast27502_cache.dat");
        }

        // Playback broadcasts go through LocalBroadcastManager, so only senders in this process
        // reach this receiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Set current play time and length
        updateSeekBar();
    }

    /**
     * Always looks the seek bar up again, since onStop clears the field. When the service has
     * prepared the shown track, position and duration come from the player and a one-second
     * refresh starts while playing; otherwise the position saved in the cache is shown. Also
     * installs the touch listener and sets play/pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = audioService.currentIndex == trackIndex;
            boolean showSeekBar = isCurrentPlaylist && isCurrentTrack;
            if (audioService.isPrepared() && showSeekBar) {
                // setMax comes before setProgress so the position is not clamped by an older max.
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
                    // progressUpdater reposts itself each second while the player keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Not loaded in the player: show the position saved in the cache, if any.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    int position = audioCacheService.getProgress(audioItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item only the bar is reset; the time label keeps
                    // its text.
                    seekBar.setProgress(0);
                }
            }
            // Reacts only to touches: the player seeks only when it holds this track, but the
            // position is always saved, and playEpisode later reads it through getSeekPosition as
            // the SEEK_TO start point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentTrack = audioService.currentIndex == trackIndex;
                        boolean showSeekBar = isCurrentPlaylist && isCurrentTrack;
                        if (showSeekBar)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentItemUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = audioService.isPlaying();
            // Pause shows only while the player is playing the shown track.
            setPlayPauseVisible(isPlaying && showSeekBar);
        }
    }

    // Refreshes the seek bar every second while the current track plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // In the paused state the runnable updates once and does not repost; a STATE_CHANGED
            // to Playing calls updateSeekBar, which starts the loop again.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = audioService.currentIndex == trackIndex;
                boolean showSeekBar = isCurrentPlaylist && isCurrentTrack;
                if (showSeekBar) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Used by the cancel item in both menus; false without a cache service.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(url);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True only for a running download, not a queued one.
     */
    private boolean isDownloading(String url) {
        // False without a cache service, like the other state helpers.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(url);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Saves the cache through requestSave, then unbinds both services, unregisters all three
     * receivers and drops the cached views, so onStart must rebind and re-register. Unbinding also
     * runs when a bind was only requested, since bindService already registered the connection.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Forces the time label visible so the screen does not come back with it hidden mid-blink.
        stopBlinking();
        // Cleared so the next lookups find the views again after a restart.
        statusView = null;
        seekBar = null;
    }

    /**
     * Paints the controls and header with the swatch background unless it is -1, and tints icons
     * and texts with textColor; a textColor of -1 falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type string reported for analytics; the play events from this screen use the same
        // Podcast Episode category.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27502_activity_title);
    }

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
        // Layout inflated for this screen; the ViewStub filled in onCreate lives in it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static parentChecker shared by every instance of this screen, with the material
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one ParentChecker serves all instances of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
