/*
 * Shows one episode of a podcast playlist and controls its playback, streaming, downloading and
 * cache state through two bound services. onStart loads the shared playlist, shows the chosen
 * track, binds the audio service and the cache service, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them again. The connection callbacks
 * reconcile this screen's playlist with the one the audio service holds. The receivers then keep
 * the status line, seek bar, play/pause buttons and menu items in step with playback, download and
 * cache events for the shown file. Fields such as trackIndex, playlist and the two service
 * references are shared by all of these paths, and getCurrentFile() is the key every event is
 * matched against.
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

public class Podcast12327_Episode extends MivorioActivity {
    /**
     * Static, so every instance of this screen shares it. It gates the download, cancel and delete
     * options items in onPrepareOptionsMenu and the two download items of the context menu, on top
     * of the per-track cache checks.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by all instances; it is used only by isParentReachable, which asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate resolves it once; showTrack turns it into a name that becomes part
	 * of the analytics category.
	 */
	int analyticsId = -1;
    /**
     * Can be swapped for the audio service's own instance in onServiceConnected when both describe
     * the same list, so its current index and state then follow the service.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown yet. It is set by showTrack and by restoring saved state, and
     * getCurrentFile(), menus and every broadcast check key on it.
     */
    private int trackIndex = -1;
    private boolean shareAvailable = false;
    /**
     * Starts as STREAM and is replaced by the stored preference in each onStart; the play button
     * and the plain play context item pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs on the thread that created the activity; it delays the status restore after a
     * deleted-file broadcast.
     */
    private final Handler handler = new Handler();
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    /**
     * audioBinding is set when bindService is called and audioBound once a live service arrives;
     * onStop unbinds when either is set, so a bind that has not connected yet is released too.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Null whenever the cache service is not bound. Most cache helpers check it and fall back to
     * NONE, hidden menu items or an explicit intent to the service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Null until onCreateOptionsMenu looks them up; updateDownloadMenu, updateGotoItem and
     * onPrepareOptionsMenu toggle their visibility directly.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    /**
     * ARGB tint for the play/pause icons and the time, status, track and date text.
     * applyToolbarColor replaces it with the theme's text color or with a toolbar swatch color.
     */
    private int toolbarTint = 0xdfffffff;
    private int contentColor;

    // Whether the current time is shown on the next blink
    private boolean blinkVisible;

    // Events

    private PlayClickListener playClick = new PlayClickListener();
    /**
     * Both listeners are single instances, so updatePlayButtons can swap the button-area click
     * handler between them without allocating.
     */
    private PauseClickListener pauseClick = new PauseClickListener();

    /**
     * Connection to the audio service. On connect it adopts or pushes a playlist, so this screen
     * and the service agree on which list is playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out a reference that can yield null; in that case the method
            // returns before audioBound is set, so the screen acts as if unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;
            // Reads duration and position from the service as soon as it is available, and
            // restarts the one-second progress updates if it is playing.
            refreshSeekBar();

            // Reconciliation: for the same list, the service's instance is adopted. A different
            // list is replaced only when the service is idle, meaning not preparing, playing or
            // paused. An empty service list is always replaced. A busy service keeps its own list.
            if (playlist != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                    } else if (newList.state != AudioService.PlaybackState.Preparing && newList.state != AudioService.PlaybackState.Playing &&
                            newList.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        // Type 2 marks a playlist pushed by this kind of screen. The STATE_CHANGED
                        // handler and the adopt branch below require type 2 before they treat the
                        // service's list as theirs.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on whether the lists match, so the options
                // menu is prepared again.
                supportInvalidateOptionsMenu();

                // When the service is paused on exactly the shown track, the current-time blink
                // resumes; onStop stopped it, and this restores it after a restart.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null && track.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // No playlist has been loaded yet. The service's list is adopted only if this
                // screen type pushed it (type 2) and the activity class name equals its recorded
                // name or contains its fragment. Its current track is then shown.
                Playlist items = audioService.getPlaylist();
                if (items != null && items.size() > 0 && audioService.playerType == 2) {
                    String className = Podcast12327_Episode.this.getClass().getName();
                    if (className.equals(items.className) || className.contains(items.classNameFragment)) {
                        playlist = items;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears both fields so every audioService null check falls back to the unbound
            // behavior until the next bind.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it loads the cache files and refreshes status,
     * stored progress and download menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is selected before this podcast's own file is preloaded.
                // LOADED broadcasts for either name later refresh the download menu in the cache
                // receiver.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast12327_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheStatus(track.uri);
                        // True when the audio service is not on this exact track. Only then is the
                        // stored progress shown, because refreshSeekBar already shows the live
                        // position when the service is on it.
                        boolean different = playlist == null || audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentIndex != trackIndex);
                        if (different) {
                            showCachedProgress(track.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible and then flips it: visible, invisible, visible,
     * and so on. It does nothing until timeCurrent has been looked up.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrent != null) {
                        timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while it is playing. It writes the live position only when
     * the service is on this playlist and index.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // True when the service plays another list or another index. In that case the bar
                // is left alone, so it keeps showing the shown track's own stored position.
                boolean different = playlist == null || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.currentIndex != trackIndex);
                if (!different) {
                    int position = audioService.getPosition();
                    // A non-positive position shows 0:00 instead of formatting it.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The chain re-posts itself only while playing. A pause or stop ends it, and
                // refreshSeekBar posts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Subclasses

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every branch matches the broadcast's URI or file against getCurrentFile(). Events for
         * other episodes are ignored, and the empty string returned when nothing is shown never
         * matches because empty extras are rejected first.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Either of the two files loaded in cacheConnection finishing its load can change
            // cached states, so the menu is re-evaluated.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast12327_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the shown file has started, so the menu is refreshed: the download
                // item hides and cancel can show.
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The file is now cached, either freshly or because it already was. The progress
                // bar hides, the menu switches to delete, and DOWNLOADED is stored in the cache.
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        hideDownloadProgress();
                        updateDownloadMenu();

                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            String uri = from;
                            CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                            // When the audio service is on this track, the current position is
                            // stored together with the DOWNLOADED state. Otherwise, -1 marks that no
                            // position is known and only the state is stored.
                            int progress = isPlayingCurrent() ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                cacheService.setProgressState(uri, progress, state);
                            } else {
                                cacheService.setState(uri, state);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                // The "deleted" message stays for 4500 ms. The delayed runnable then replaces it
                // with the real state, and the toast confirms the deletion.
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Priority for the restored status: playing, then paused, then
                                    // whatever the cache reports for the file now shown. The shown
                                    // file may have changed during the delay.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getState(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast12327_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and lets the menu offer download
                // again.
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        // A non-empty error text is shown inside the error template; without it,
                        // the generic ERROR label is shown.
                        String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This branch keys on the FILE extra rather than FROM_URI and shows whatever state
                // the cache reports for the shown file.
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (statusString != null) {
                            // valueOf needs the exact name of a CacheState constant; any other
                            // string throws IllegalArgumentException.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            showCacheStatus(status);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors download progress, cancellation and errors for the shown file onto the status line
     * and the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
    			if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
	    				long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
	    				long max = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        // A known total gives an "x of y" message and a determinate bar. An
                        // unknown total (0) gives only the byte count so far.
                        if (max > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same conversion, so progress and max
                            // stay comparable. Once the converted progress reaches the converted
                            // total, the bar hides.
                            int barProgress = TimeFormatter.toProgressUnits(progress);
                            int barMax = TimeFormatter.toProgressUnits(max);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(barMax);
                                downloadProgress.setProgress(barProgress);
                                downloadProgress.setVisibility(barProgress < barMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    String file = getCurrentFile();
                    if (from.equals(file)) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service. STATE_CHANGED updates buttons, blink and status; POSITION_CHANGED
     * moves the bar; TRACK_CHANGED follows the service to another track; ERROR shows the error
     * label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem current = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // The state applies to this screen only if the service's type is 2, the playlist's
                // current index is the shown track and the broadcast item is that same item.
                // Otherwise the controls are reset below.
                boolean matchesTrack = (type == 2) && (playlist != null) && (current != null) && (playlist.getCurrentIndex() == trackIndex) && current.isSameAs(playlist.getCurrentItem());
                if (matchesTrack) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // PLAYING is only a starting value; every branch that reaches showCacheStatus
                    // overwrites it.
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        status = CacheItem.CacheState.PLAYING;
                        // A cache state other than NONE, such as DOWNLOADED or STREAMING, is shown
                        // in place of plain PLAYING.
                        status = resolveCacheState(getCurrentFile(), status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        status = CacheItem.CacheState.STOPPED;
                        status = resolveCacheState(getCurrentFile(), status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing returns before showCacheStatus, so the buffering message shown
                        // for a remote, uncached track is not overwritten. A local or cached track
                        // keeps its previous status.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote()) {
                                boolean isCached = (cacheService != null && cacheService.isCached(track.uri));
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        // Any other playback state leaves the buttons updated but changes neither
                        // the status line nor the blink.
                        return;
                    }

                    showCacheStatus(status);

                    // Once playback runs, the goto-current-track item may need to hide or show.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Another player type, list or track is playing, so this screen shows a
                    // stopped state for its own track.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file move the bar. The same position is stored in
                // the cache, so it survives a restart and feeds the next play's SEEK_TO.
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                boolean isCurrentFile = isCurrentFile(file);
                if (isCurrentFile) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index gives -1, which only switches the screen while this playlist is
                // the service's playlist.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track of this playlist, so the
                // screen always shows what is playing.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound, whatever file the error concerns.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Looks the bar up lazily, because onStop clears the field and the view can come back after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache state wins unless it is NONE. For example, DOWNLOADED with default PLAYING yields
     * DOWNLOADED, while NONE with default STOPPED yields STOPPED. With no cache service bound, the
     * default is always returned.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState realState = (cacheService != null) ? cacheService.getState(file) : CacheItem.CacheState.NONE;
        CacheItem.CacheState status = (realState != CacheItem.CacheState.NONE) ? realState : defaultState;
        return status;
    }

    /**
     * Starts playback of the shown track in the user's preferred mode and logs a play event for
     * this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);

            // Track event
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12327");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pausing only acts when the service is on this exact track; pausePlayback checks
            // that.
            pausePlayback();
        }
    }

    // Methods

    private void showCacheStatus(CacheItem.CacheState status) {
        // STOPPED and READY clear the status line; every other state shows its label. It shares
        // statusText with setStatusMessage, and the last caller wins.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Play order: push this playlist into the service first. Local, error or live items then play
     * directly. Invalid or non-downloadable items do nothing. Cached items play from the cache. In
     * STREAM mode the item plays without caching. Otherwise a download is started. Every play path
     * writes the current bar position to the cache first, so playback resumes where the bar shows.
     */
    private void startPlayback(PlayerType playerType) {
        // Needs a playlist and a valid shown index. The list is handed to the service and marked
        // active before any intent, so the TRACK_INDEX in the intent refers to this list. When
        // unbound, only the intent carries the request.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
        } else {
            return;
        }

        // A null item at a valid index stops the call without any message.
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }

        // Items in the error state and live streams take the same direct-play path as local items.
        boolean isLocal = track.isLocalFile() || track.isAsset() || track.type.isLiveStream();
        if (isLocal) {
            String uri = track.uri;
            // All play intents carry the index, player type 2 and the bar's position, so playback
            // starts where the bar shows. For example, a bar at 30000 sends SEEK_TO 30000.
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);

            if (cacheService != null) {
                cacheService.setProgress(uri, seekPos);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            // Starts the service and binds to it if needed, so the seek bar starts following it.
            startAudioService(intent);
            return;
        }

        // Live streams already returned above, so this stops items that are neither local nor
        // remote.
        boolean streamOnly = (track.type.isLiveStream() || !track.isRemote());
        if (streamOnly) {
            return;
        }

        // Without the cache service none of the remaining paths can run, and a toast reports it
        // instead.
        if (cacheService != null) {
            boolean isCached = cacheService.isCached(track.uri);
            if (isCached) {
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);

                cacheService.setProgress(track.uri, seekPos);
                // The label is STREAMING when the service reports streaming for this same file,
                // and PLAYING otherwise.
                boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
                return;
            }

            // Stream mode plays the remote file without downloading. The label is PLAYING if the
            // service is playing this file from the cache, and STREAMING otherwise.
            if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);

                cacheService.setProgress(track.uri, seekPos);
                boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();
                showCacheStatus(streaming ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
                return;
            }

            // Download mode: a download starts only if the cache state permits it. For example, no
            // download starts while the file is QUEUED or DOWNLOADING. The position is stored
            // first, so playback can resume there later.
            boolean canDownload = canDownload(track.uri);
            if (canDownload) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        cacheService.setProgress(track.uri, getSeekPosition());
                        boolean ok = cacheService.download(uri, true);
                        // A false result from the cache service is only reported with a toast; no
                        // state is changed here.
                        if (!ok) {
                            Toast.makeText(Podcast12327_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast12327_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }

        } else {
            Toast.makeText(Podcast12327_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The service is started so it keeps playing after onStop unbinds. If not bound yet, it is
     * bound and onServiceConnected refreshes the bar; if bound, the bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Shows exactly one of play or pause. The button area's click listener is swapped to the
     * opposite action, so a tap always toggles.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Taps on the button area toggle play/pause
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClick : playClick);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Downloads are allowed in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For
     * example, CANCELLED or ERROR permit a retry. Unbound gives false.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(file);
        boolean canDownload = (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
        return canDownload;
    }

    /**
     * Renders the item at index: text fields, cache status, duration, stored progress, menus and
     * live playback state, then logs a view event. An index with no item changes nothing, and
     * trackIndex keeps its old value.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                // Set first, because getCurrentFile and every helper called later read it.
                trackIndex = index;
                String title = track.title;
                String description = track.description;

                String dateText = "";
                String date = track.date;
                if (date != null && date.length() > 0) {
                    // A parseable date becomes a relative span with minute resolution and
                    // abbreviated units. An unparseable one is shown as its raw text.
                    Date dateval = DateParser.parse(date);
                    Date now = new Date();
                    if (dateval != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(dateval.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                // An empty artist hides the artist heading, line and text below.
                String artist = track.artist != null ? track.artist : "";
                TextView trackText = (TextView)findViewById(R.id.track_text);
                // Indices are zero-based, so index 0 of a 5-item list shows as position 1 of 5.
                if (trackIndex != -1 && playlist != null) {
                    String trackDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackDisplay);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                // An empty or missing date hides the date view rather than leaving a blank line.
                if (dateText == null || dateText.length() == 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no-description text; an empty one is shown as
                    // it is.
                    String text = (description != null) ? description : getString(R.string.no_description);
                    descriptionTextView.setText(text);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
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

                // The status line first shows the cache state. The download bar stays only while
                // the file is DOWNLOADING, so a bar left over from the previous track disappears.
                updateCacheStatus(track.uri);
                if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The bar's range is the duration times 1000; for example, 90 gives 90000. A
                // duration of 0 or less leaves the previous total and range in place.
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // Stored progress overrides the bar, or resets it to 0:00 when none is stored.
                // syncPlaybackState then corrects it if the service is on this track.
                showCachedProgress(track.uri);

                updateGotoItem();
                updateDownloadMenu();

                syncPlaybackState();

                // Track event
                getActivityTitleForAnalytics();
                // The category combines the fixed type with the name resolved for analyticsId, and
                // the event carries the track title.
                int id = analyticsId;
                String idName = ActivityIdResolver.getName(this, id);
                String appType = "Podcast" + " (" + idName + ")";
                FirebaseTracker.logEvent(appType, "Show Track", title);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever index it is on; isPlayingCurrent
     * also requires the index to match.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares against the playlist's own current index, which follows the service only after
     * onServiceConnected has adopted the service's instance.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Null or empty never matches, so broadcasts without a file are ignored even when nothing is
     * shown.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Writes free text to the same view showCacheStatus uses, for messages such as buffering,
     * deleted, errors and download progress.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * The bar's progress is the start position for every play and download request; without a bar
     * it is 0.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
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
     * A stored progress above 0 is shown on the bar and clock; 0 or less resets both. Nothing
     * changes while the cache service is unbound.
     */
    private void showCachedProgress(String uri) {
        if (cacheService != null) {
            int cachedProgress = cacheService.getProgress(uri);
            if (cachedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedProgress);
                    setCurrentTime(TimeFormatter.formatTime(cachedProgress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * The item shows only when bound, a track is shown, this playlist is playing and the
     * playlist's current index differs from the shown one. The menu is rebuilt only when
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean show = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Used for the cancel items: true only while the file is QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(file);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getState(file);
        boolean download = (status == CacheItem.CacheState.DOWNLOADING);
        return download;
    }

    /**
     * Returns "" when no playlist is loaded or the index has no item. Callers comparing broadcast
     * URIs therefore match nothing.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            return (current != null) ? current.uri : "";
        }
        return "";
    }

    /**
     * NONE while unbound, so callers can compare states without a null check.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getState(uri);
            return cacheState;
        } else {
            return CacheItem.CacheState.NONE;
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
     * Recomputes download, cancel and delete visibility and invalidates the menu only if one of
     * them changed. For a remote, uncached file in state NONE, download shows and delete hides.
     * For a cached file, download and cancel hide and delete shows.
     */
    private void updateDownloadMenu() {
        boolean needsUpdate = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            // Only a remote track that is not yet cached can be downloaded or cancelled. Local
            // items never show these items.
            boolean canDownload = track != null && track.isRemote() && !cacheService.isCached(file);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                boolean downloadResolved = canDownload && canDownload(file);
                if (downloadVisible != downloadResolved) {
                    downloadItem.setVisible(downloadResolved);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                boolean cancelDownloadResolved = canDownload && isQueuedOrDownloading(file);
                if (cancelVisible != cancelDownloadResolved) {
                    cancelDownloadItem.setVisible(cancelDownloadResolved);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean deleteResolved = track != null && track.isRemote() && cacheService.isCached(file);
                if (deleteVisible != deleteResolved) {
                    deleteItem.setVisible(deleteResolved);
                    needsUpdate = true;
                }
            }
        } else {
            // Unbound or without a playlist, all three items are hidden, and the menu is rebuilt
            // only if one of them was visible.
            boolean changed = false;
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

            needsUpdate = changed;
        }

        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Acts only when the service is on this exact playlist and index. PAUSED is written to the
     * cache before the pause intent, so the cache state matches by the time the service
     * broadcasts.
     */
    private void pausePlayback() {
        boolean current = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
        if (current) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * True only when the service holds this playlist and its index equals the shown track.
     */
    private boolean isPlayingCurrent() {
        boolean current = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
        return current;
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its previous text.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getState(uri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Starts the blink timer, which makes the current-time text flash while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops blinking and leaves the current time visible
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily and silently skips the update if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Applies the service's current state to the controls. It mirrors the STATE_CHANGED handling
     * but reads the state directly, and is used after showTrack switches tracks.
     */
    private void syncPlaybackState() {
        if (audioService != null && !isPlayingCurrent()) {
            // Another track is not this screen's to show as playing
            updatePlayButtons(false);
            stopBlinking();
        } else if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);

            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                status = CacheItem.CacheState.PLAYING;
                status = resolveCacheState(getCurrentFile(), status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = CacheItem.CacheState.STOPPED;
                status = resolveCacheState(getCurrentFile(), status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote()) {
                        boolean isCached = (cacheService != null && cacheService.isCached(track.uri));
                        if (!isCached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }

            showCacheStatus(status);
        }
    }

    /**
     * Puts the bar at 0 and the clock at 0:00 but leaves the maximum and total time unchanged.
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

    private void refreshSeekBar() {
        // Always looks the bar up again, because onStop cleared the field and the view may be new
        // after a restart.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                final boolean current = samePlaylist && (audioService.currentIndex == trackIndex);

                // Live values are used only when the service is prepared and on this exact track.
                // Otherwise the stored cache progress or 0 is shown.
                if (audioService.isPrepared() && current) {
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
					// The total uses the service's duration, which overrides the value set from
					// the item's duration in showTrack.
					setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The stored progress of the shown item is used here, so a track that is not
                    // playing still shows where it was left.
                    AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
                    if (cacheService != null && track != null) {
                        int position = cacheService.getProgress(track.uri);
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

                // Only user drags are handled. They seek the service only when it is on this
                // track, but the position is always shown and stored in the cache, so a later play
                // starts from it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean current = samePlaylist && (audioService.currentIndex == trackIndex);
                            if (current) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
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

                // The pause button shows only when the service is playing this exact track.
                boolean visible = audioService.isPlaying() && current;
                updatePlayButtons(visible);
            }
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so the same id is never listed
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    // Events

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from here.
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Podcast12327_activity_title);
	}

    /**
     * Inflates the options menu and keeps references to the toggled items. The share item is
     * pinned to the action bar with its icon when sharing is available, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareAvailable) {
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
	protected void setContentView() {
        // The base class calls this hook to set the episode layout.
        setContentView(R.layout.audio_episode_main);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart registers the receivers and onStop
        // unregisters them.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12327_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the button area get long-press context menus. The play and pause buttons
        // also get their tap listeners here, while the button area's tap listener is set later by
        // updatePlayButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClick);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; the -1 guard keeps an already resolved id.
        if (analyticsId == -1) {
            analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast12327");
        }

        // Restores the shown index saved in onSaveInstanceState; onStart shows it once the
        // playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Without a restored index, the index in the launching intent is used together with the
        // manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12327_PlaylistManager.getPlaylist();
                showTrack(trackIndexFromIntent);
            }
        }

		// Ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

        // Volume keys change the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the theme's toolbar text color instead of an explicit color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int contentColor, int toolbarColor) {
        // -1 means no content color was found, so the background colors are left unchanged.
        if (contentColor != -1) {
            this.contentColor = contentColor;

            LinearLayout lower = (LinearLayout)findViewById(R.id.music_controls);
            if (lower != null) {
                lower.setBackgroundColor(this.contentColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.contentColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    private void applyToolbarColor(int color) {
        // The theme attribute's text color becomes the tint. If the attribute does not resolve
        // (0), the previous tint is kept.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
            }
        } else {
            this.toolbarTint = color;
        }

        // Play and pause icons are tinted with SRC_IN, so only their shapes take the tint; the
        // text views get it as their text color.
        ImageView plr = (ImageView)findViewById(R.id.play);
        if (plr != null) {
            plr.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        plr = (ImageView)findViewById(R.id.pause);
        if (plr != null) {
            plr.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTint);
        }
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(toolbarTint);
        }
        time = (TextView)findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(toolbarTint);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the controls. Items depend on cache state and on whether
        // the service is on this track, and ids 11 to 19 are handled in onContextItemSelected.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, only the header title is shown.
        if (cacheService == null || playlist == null) {
            return;
        }

        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // A remote file that is not cached offers download, cancel and stream options. Any
            // other item gets plain play controls in the else branch.
            if (track != null && track.isRemote() && !cacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean canStream = canStream(getCurrentFile());
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be playing this exact track; stop also accepts
                // paused.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Playback of items that are not downloaded on demand
                if (audioService == null) {
                    // Unbound, isPlayingCurrent() is false, so the condition is true and play is
                    // offered without touching the service.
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

            // Rewind is offered once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // A cached file can be deleted from here, whichever branch applied above.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Returns false for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, and true for
     * anything else. For example, NONE, QUEUED, CANCELLED or ERROR permit streaming.
     */
    private boolean canStream(String uri) {
        boolean canStream = false;
        CacheItem.CacheState state = (cacheService != null) ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING ||
                state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ||
                state == CacheItem.CacheState.PAUSED ) {
            canStream = false;
        } else {
            canStream = true;
        }
        return canStream;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Cases that break, such as 11 with a track and cases 14 and 15, fall through to the play
        // analytics event below. Every case that returns skips it.
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Each pending intent gets a fresh request code, so a new play intent does
                        // not collide with an earlier one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast12327.getPlayPendingIntent(
                                Podcast12327_Episode.this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null) {
                            // When bound, the cache service downloads and autoplays through the
                            // pending intent. When unbound, the same request goes as a DOWNLOAD
                            // intent with the autoplay extras.
                            cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: {
                // Forces stream mode regardless of the saved preference.
                startPlayback(PlayerType.STREAM);
                break;
            }
            case 15: {
                startPlayback(playMode);
                break;
            }
            case 16: {
                // Checked again because the state may have changed since the menu was built.
                boolean canPause = isPlayingCurrent();
                if (canPause) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track.
                boolean canStop = isPlaylistPlaying();
                if (canStop) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                if (isPlaylistPlaying()) {
                    // The service's current item is rewound and its stored progress reset, but the
                    // shown bar is reset only if that item is the shown track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Track event
        getActivityTitleForAnalytics();
        // Play events from the context menu use the fixed type and podcast name.
        final String typeName = "Podcast Episode";
        final String name = "Podcast12327";
        FirebaseTracker.logEvent(typeName, "Play", name);

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the shown index is saved; onCreate restores it under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is starting. */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is loaded from the manager on each start if not already held. The shown
        // index, or else the intent's index, is rendered before binding, so the first service
        // callbacks find a track.
        if (playlist == null) {
            playlist = Podcast12327_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            int trackIndexToPlay = -1;
            if (trackIndex != -1) {
                trackIndexToPlay = trackIndex;

                showTrack(trackIndexToPlay);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndexToPlay = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexToPlay != -1) {
                        showTrack(trackIndexToPlay);
                    }
                }
            }
        }

        // Re-read on each start, so a preference changed on the preferences screen takes effect
        // when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag is raised before the bind, so a second start or an onStop before
        // connection does not bind twice or skip unbinding.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Context appContext = getApplicationContext();
            Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, appContext, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives this binding. If already
        // bound, the cache files are selected and preloaded again as on connect.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Context appContext = getApplicationContext();
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, appContext, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast12327_cache.dat");
        }

        // Each receiver is created and registered once per start. onStop unregisters it and clears
        // the field, so the next start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Shows the stored or live position right away; it is repeated once the audio service
        // connects.
        refreshSeekBar();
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

        // The cache save is requested while the service reference is still set, because it is
        // cleared just below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding also covers a bind still in flight, and clearing the references makes every
        // later null check take the unbound path.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so views are looked up again after a restart; getSeekBar, refreshSeekBar and the
        // status helpers re-find them lazily.
        statusText = null;
        seekBar = null;

        // Started again on connect when the service is paused on this track.
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Menus

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto shows only when this playlist is the service's and its current index is set and
        // differs from the shown track.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // With downloads disabled, the cache service unbound or no playlist, all three cache items
        // are hidden; otherwise the same rules as updateDownloadMenu apply.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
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
            String file = getCurrentFile();

            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isRemote() && !cacheService.isCached(file);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Intent to be used for the next Activity
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // Stop is sent only while the service holds this playlist.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.rewind:
                // Same as the rewind context item: the service's current item is rewound, and the
                // bar is reset only when it is the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index, or reports that there is no current track
                // or no playlist.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(Podcast12327_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast12327_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // Builds the text to share. Without a playlist the window title is the subject;
                // with one, the subject is the title with its details in parentheses followed by
                // the URI.
                String description = "";
                String subject = getTitle().toString();

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String audioTitle = track.title;

                        String artist = track.artist;
                        String album = track.album;
                        String year = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;
                        // For example, title "Ep", artist "A" and album "B" with no date give "Ep
                        // (A, B)". A date that fails to parse is left out, but the parentheses
                        // stay.
                        if (hasArtist || hasAlbum || hasYear) {
                            audioTitle += " (";
                            if (hasArtist) {
                                audioTitle += artist;
                                if (hasAlbum) {
                                    audioTitle += ", " + album;
                                }
                                if (hasYear) {
                                    Date yearDate = DateParser.parse(year);
                                    if (yearDate != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                audioTitle += album;
                                if (hasYear) {
                                    Date yearDate = DateParser.parse(year);
                                    if (yearDate != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasYear) {
                                Date yearDate = DateParser.parse(year);
                                if (yearDate != null) {
                                    audioTitle += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            audioTitle += ")";
                        }

                        description = audioTitle + " " + track.uri;
                    }
                    subject = description;
                }

                // Shares plain text through a chooser-less SEND intent, which startActivity
                // launches below.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
            // Delete goes through the bound service, or as a DELETE intent when unbound; the
            // DELETED broadcast then updates the screen.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Plain download without autoplay, by direct call when bound or by intent otherwise.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; when unbound, the item does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.preferences:
                // Opens the preferences screen; the new play mode is read in the next onStart.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only the share and preferences cases reach here, each with its intent set.
        startActivity(intent);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent becomes the activity's intent, so a later onStart reads its index.
            // The manager's current playlist replaces the held one, and the given track is shown.
            setIntent(intent);

            // Update currently-playing playlist
            Playlist intentList = Podcast12327_PlaylistManager.getPlaylist();
            if (intentList != null) {
                playlist = intentList;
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
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout once the base class signals the delayed ad
        // load.
        super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
    }

}
