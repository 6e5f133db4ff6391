/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, elapsed and
 * total time, a download status line and menu entries for downloading, cancelling, deleting,
 * rewinding and stopping. onStart finds the playlist and track, binds to the audio player service
 * and the audio cache service, and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. The service callbacks, broadcasts
 * and click handlers feed a shared set of UI updaters. Those updaters compare the service's
 * playlist and index with trackIndex to choose between the player's live position and the position
 * stored in the cache. Playback is started by intents sent to the audio service, and downloads go
 * through the cache service or its intents.
 */
package com.mivorio.dev430593.app473830;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Extends the app's base activity and overrides its hooks for analytics names, parent
 * reachability, toolbar colours and the content layout; the base class decides when those hooks
 * are called.
 */
public class Podcast22505_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from the component name; loadTrack passes it to
     * ActivityIdResolver.getName to label its analytics event.
     */
    int componentId = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ParentChecker sharedTheme = new ParentChecker();

    /**
     * Can be swapped for the audio service's own Playlist instance when isSamePlaylist matches, so
     * that index changes the service makes are seen here as well.
     */
    private Playlist                    playlist;
    /**
     * Index of the episode on screen, -1 until loadTrack accepts an index; it is saved under
     * "Track" and can differ from playlist.getCurrentIndex(), which is the track the player runs.
     */
    private int                         trackIndex = -1;
    private boolean                     showShareAction = false;

    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    private View                        buttonsView;
    private SeekBar                     seekBar;
    private TextView                    currentTimeText;
    private TextView                    totalTimeText;
    private TextView                    statusText;

    /**
     * Holds the visibility to apply on the next blink tick; the runnable inverts it after each
     * use, so consecutive ticks alternate visible and invisible.
     */
    private boolean                     statusBlinkVisible;
    /**
     * Blinks the elapsed-time label while this track is not actively playing here; stopStatusBlink
     * forces the label back to visible so it never stays hidden after the timer stops.
     */
    private BlinkTimer                  statusBlink = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Static, so its value is shared by all instances; it gates the download entries in
     * onPrepareOptionsMenu and in the context menu.
     */
    private static boolean              downloadsEnabled;

    private ProgressBar                 downloadProgress;

    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, which is why every updater null-checks them.
     */
    private MenuItem                    goToCurrentTrackItem;
    private MenuItem                    downloadItem;
    private MenuItem                    cancelDownloadItem;
    private MenuItem                    deleteItem;

    /**
     * audioService is non-null only between onServiceConnected and onServiceDisconnected or
     * onStop, so every use is guarded.
     */
    private AudioService                audioService;
    /**
     * Set only once the binder yields a live service; startAndBindAudioService uses it to decide
     * between binding and refreshing the seek bar directly.
     */
    private boolean                     audioServiceConnected;
    /**
     * Set as soon as bindService is requested, before any callback arrives, so onStart does not
     * bind twice and onStop still unbinds a request that has not connected yet.
     */
    private boolean                     audioServiceBinding;

    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks
     * keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver        audioServiceReceiver;
    private FileDownloaderReceiver      fileDownloaderReceiver;
    private AudioCacheServiceReceiver   audioCacheServiceReceiver;

    /**
     * Same two-flag scheme as the audio service: bind requested versus actually connected, both
     * reset in onStop.
     */
    private boolean                     cacheServiceBindRequested;
    private boolean                     cacheServiceBound;
    private AudioCacheService           audioCacheService;

    private int                         toolbarColor;
    /**
     * Current tint for the control icons and labels; applyToolbarTint replaces it and keeps the
     * last value when the theme fallback cannot be resolved.
     */
    private int                         tintColor = 0xdfffffff;

    /**
     * Default play mode for the play button and context entry 15; onStart reloads it from the
     * podcast preferences each time the activity becomes visible.
     */
    private PlayerType                  playerSource = PlayerType.STREAM;

    /**
     * Created without a Looper argument, so it posts to the thread that built the activity; it
     * only runs the delayed status restore after a deletion.
     */
    private final Handler               handler = new Handler();

    private PlayClickListener           playClickListener = new PlayClickListener();
    private PauseClickListener          pauseClickListener = new PauseClickListener();

    private LocalBroadcastManager       localBroadcastManager;

    /**
     * Reconciles this screen's playlist with whatever the audio service is already playing, then
     * refreshes the UI.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if it yields null the callback
            // returns early and audioServiceConnected stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

            audioServiceConnected = true;

            //
            //  Initialize the UI
            //
            updateSeekBar();

            if (playlist != null) {
                //
                //  Connect to the active playlist or reset the playlist
                //  if it has changed
                //
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty or missing player playlist means nothing is running, so this screen's
                // playlist is handed over and the player type is set to 2, the value this screen
                // also sends in its PLAY intents.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's instance lets both sides share current-index and
                    // state changes from now on.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                    } else {
                        // A different playlist that is preparing, playing or paused keeps running;
                        // only a stopped or idle player gets this screen's playlist.
                        if ((activePlaylist.state == AudioService.PlaybackState.Preparing) ||
                                (activePlaylist.state == AudioService.PlaybackState.Playing) ||
                                (activePlaylist.state == AudioService.PlaybackState.Paused)) {
                            // Keep current playlist running and ignore new playlist
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Forces onPrepareOptionsMenu to run again so the go-to-current-track entry
                // reflects the new connection.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the player is paused on the same track shown here, blinking stops so
                    // the paused time stays steadily visible.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        //
                        //  If the current track is paused and is the same as the track we're
                        //  on, reset the status
                        //
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null) {
                                if (currentTrack.isSameAs(audioService.getCurrentItem())) {
                                    stopStatusBlink();
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen takes over the player's playlist only
                // when the player type is 2 and the recorded class name matches this class exactly
                // or contains the stored fragment; it then shows the player's current track.
                final Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() > 0)) {
                    if (audioService.playerType == 2) {
                        //
                        //  If the audio player is running a podcast, make sure it's
                        //  this podcast before we assume ownership of the playlist
                        //
                        String currentName = Podcast22505_Episode.this.getClass().getName();
                        if (currentName.equals(activePlaylist.className) ||
                            currentName.contains(activePlaylist.classNameFragment)) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag and the reference are cleared; audioServiceBinding keeps its
            // value, so onStop still calls unbindService for this connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, loads its cache files and shows the cached state and saved
     * position of the displayed track.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound before the null check, so onStop unbinds even when the binder's
            // reference comes back empty.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                //
                //  Preload the cache
                //
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast22505_cache.dat");

                //
                //  Show current track cache state
                //
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheState(currentItem.uri);
                        // When the player is on this exact track, its live position owns the seek
                        // bar, so the stored cache position is not applied here.
                        boolean ignorePlayerProgress = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentIndex == trackIndex) ignorePlayerProgress = true;
                            }
                        }
                        if (!ignorePlayerProgress) {
                            restoreCacheProgress(currentItem.uri);
                        }
                    }
                    // The cache service is needed to compute download, cancel and delete
                    // visibility, so the menu is refreshed once it arrives.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every cache-dependent helper fall back to its default
            // (NONE, false or hidden items).
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Refreshes the seek bar about once a second by posting itself to the seek bar view again
     * while the player reports playing; it ends when playback pauses or stops, the service goes
     * away, or onStop clears seekBar.
     */
    private Runnable        seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // The position is only written while the player's playlist and index match
                        // this screen; while another track plays, the loop keeps rescheduling
                        // without touching the bar.
                        boolean ignorePlayerProgress = false;
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            if (audioService.currentIndex == trackIndex) ignorePlayerProgress = true;
                        }
                        if (ignorePlayerProgress) {
                            int currentTime = audioService.getPosition();
                            // A zero or negative position is shown as 0 and "0:00" rather than
                            // being passed to the formatter.
                            if (currentTime > 0) {
                                seekBar.setProgress(currentTime);
                                setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekBarUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Lazy lookup; onStop clears seekBar, so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22505_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedTheme.isReachable(this, "material");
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
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Color.WHITE means no usable tint: the tint then falls back to the text colour of the theme
     * named by the toolbar_theme attribute, or keeps the previous value when that attribute
     * resolves to 0. SRC_IN recolours the play and pause icons while keeping their shape; only the
     * time, status, track and date labels are tinted, not the title or description.
     */
    private void applyToolbarTint(int tint) {
        if (tint == Color.WHITE) {
            final int fallbackId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (fallbackId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, fallbackId));
            }
        } else {
            tintColor = tint;
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(tintColor);
        }

        TextView text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        time =  (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorValue, int tint) {
        if (colorValue != Color.WHITE) {
            toolbarColor = colorValue;

            LinearLayout linear =(LinearLayout) findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }

            linear = (LinearLayout) findViewById(R.id.episode_header);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(tint);
    }

    /**
     * Compares only with the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the connected service runs this same playlist, whatever track or playback state it
     * is in.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also requires the service's index to equal trackIndex; it does not check the playback state,
     * so it stays true while that track is paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               (audioService.currentIndex == trackIndex);
    }

    /**
     * Shows the go-to entry only when the player runs this playlist on a different track; for
     * example, trackIndex 2 with current index 5 shows it. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = (audioService != null) && (trackIndex != -1) &&
                    isPlaylistActive() && !isCurrentTrack();
            if (goToCurrentTrackItem.isVisible() != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download shows for a remote, uncached item whose cache state allows a new download; cancel
     * shows while it is queued or downloading; delete shows once it is cached. Without the cache
     * service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if ((audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (currentItem != null) {
                downloadable = currentItem.isRemote() && !audioCacheService.isCached(uri);
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(uri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isQueuedOrDownloading(uri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isCached(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        // Invalidating makes onPrepareOptionsMenu run, and that method recomputes the same three
        // items with the extra downloadsEnabled condition, so its result is what finally appears.
        if (changed) supportInvalidateOptionsMenu();
    }

    /**
     * Both time setters look up their label lazily and do nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Resets only the progress and the elapsed label; the maximum and the total-time text keep
     * their values.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void stopStatusBlink() {
        if (statusBlink != null) {
            statusBlink.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking only starts when the time label exists, because the blink runnable toggles that
     * view.
     */
    private void startStatusBlink() {
        if ((statusBlink != null) && (currentTimeText != null)) {
            statusBlink.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, so comparisons with broadcast
     * URIs cannot match.
     */
    private String getCurrentUri() {
        String uri = "";

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                uri = currentItem.uri;
            }
        }

        return uri;
    }

    private boolean isCurrentFile(final String uri) {
        // Rejects null and empty input first, so an empty current URI never counts as a match.
        return ((uri != null) && (uri.length() > 0)) && uri.equals(getCurrentUri());
    }

    /**
     * Falls back to 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private void setStatusState(final CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows the label the state
            // itself supplies.
            if ((state == CacheItem.CacheState.STOPPED) ||
                (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private CacheItem.CacheState getCacheState(final String location) {
        // NONE is the answer whenever the cache service is not bound.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(location);
        }
        return state;
    }

    /**
     * False without the cache service; otherwise any state other than queued, downloading,
     * downloaded or playing allows a new download, including NONE and PAUSED.
     */
    private boolean isDownloadable(final String location) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState state = audioCacheService.getState(location);
        return (state != CacheItem.CacheState.QUEUED) &&
               (state != CacheItem.CacheState.DOWNLOADING) &&
               (state != CacheItem.CacheState.DOWNLOADED) &&
               (state != CacheItem.CacheState.PLAYING);
    }

    private boolean isDownloading(final String location) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState state = audioCacheService.getState(location);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Drives the cancel entries in both menus; false without the cache service.
     */
    private boolean isQueuedOrDownloading(final String location) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState state = audioCacheService.getState(location);
        return (state == CacheItem.CacheState.QUEUED) ||
               (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The cache's own state wins unless it is NONE; for example, a downloaded file that is playing
     * shows DOWNLOADED, while an unknown one shows the default PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(final String location, final CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(location);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    private void updateCacheState(final String location) {
        // Without the cache service the status line keeps whatever text it already has.
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(location);
            setStatusState(state);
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
     * Only a positive saved position is applied; 0 resets the seek bar.
     */
    private void restoreCacheProgress(final String location) {
        // Also resets when the cache service is unbound or the seek bar cannot be found, so the
        // label then shows "0:00".
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(location);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    return;
                }
            }
        }
        resetSeekBar();
    }

    /**
     * Mirrors the STATE_CHANGED broadcast handling for when loadTrack runs against an already
     * connected service: another track or playlist gives the idle look, while this track follows
     * the player's state. Preparing only shows a buffering message for remote files not yet in the
     * cache.
     */
    private void updatePlaybackUi() {
        if (audioService != null && !isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            startStatusBlink();
        } else if (audioService != null) {
            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            CacheItem.CacheState cacheState;

            //
            //  Update UI using playlist and player progress
            //
            final AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startStatusBlink();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                setStatusState(cacheState);
            } else
            if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                cacheState = CacheItem.CacheState.PAUSED;
                setStatusState(cacheState);
            } else
            if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                setStatusState(cacheState);
            } else
            if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looks the view up again on every call instead of using the cached field, so it works
        // after onStop has cleared seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean ignorePlayerProgress = false;
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                if (audioService.currentIndex == trackIndex) ignorePlayerProgress = true;
            }

            // Player values are used only once the player is prepared and on this track; duration
            // and position share the unit that seekTo takes, and loadTrack multiplies the item
            // duration by 1000 to match it.
            if (audioService.isPrepared() && ignorePlayerProgress) {
                int maxValue = audioService.getDuration();
                seekBar.setMax(maxValue);

                int currentProgress = audioService.getPosition();
                if (currentProgress > 0) {
                    seekBar.setProgress(currentProgress);
                    setCurrentTimeText(TimeFormatter.formatTime(currentProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second updater only while playing; a paused player shows a
                // fixed position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                //
                //  The player isn't on this track, so get progress from the
                //  file cache or reset the seek bar.
                //
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null)) {
                    int savedPosition = audioCacheService.getProgress(item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on each call; only user drags act, seeking the player
            // just when it is on this track, while the dragged position is always stored in the
            // cache so a later play starts from it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean ignorePlayerProgress = false;
                            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                                if (audioService.currentIndex == trackIndex) ignorePlayerProgress = true;
                            }
                            if (ignorePlayerProgress) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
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

            // The pause button appears only when the player is playing this exact track; any other
            // track playing still shows play here.
            boolean playing = false;
            if (audioService.isPlaying()) {
                if (ignorePlayerProgress) playing = true;
            }
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the whole button area gets the listener for
     * the opposite action, so tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(final boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preferred mode, then logs a play analytics event for this podcast.
            playEpisode(playerSource);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast22505");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Acts only when the player is on this playlist and track: the cache entry is marked PAUSED
     * first, then a PAUSE intent goes to the service through startService.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean pause = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentIndex == trackIndex) pause = true;
            }
            if (pause) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void playEpisode(final PlayerType playerType) {
        // setCurrentIndex returning false, presumably for an index it does not accept, stops
        // playback before the service's playlist is touched.
        if (playlist == null) return;
        if (!playlist.setCurrentIndex(trackIndex)) return;

        if (audioService != null) {
            // Unlike onServiceConnected, an explicit play replaces whatever playlist the player is
            // running.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        Intent intent;
        int seekPosition;

        // Local files, assets and live streams play directly; the intent carries the track index,
        // player type 2 and the seek bar position, and the cache also records that position.
        if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAndBindAudioService(intent);
        } else
        if (item.type.isLiveStream()) {
        } else
        if (item.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.isCached(item.uri)) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    // For example, after dragging the bar to 90000, the PLAY intent carries
                    // SEEK_TO 90000 and the cache stores 90000 for this URI.
                    seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                    //
                    //  Store seek position in the cache
                    //
                    audioCacheService.setProgress(item.uri, seekPosition);

                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    // The status reads STREAMING only when the service is already on this file and
                    // reports streaming; otherwise it reads PLAYING.
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
                        if (audioService.isStreaming()) {
                            state = CacheItem.CacheState.STREAMING;
                        }
                    }
                    setStatusState(state);
                    startAndBindAudioService(intent);
                } else {
                    if (playerType == PlayerType.STREAM) {
                        //
                        //  Don't cache this file. Just stream it from the
                        //  network.
                        //
                        intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                        //
                        //  Store seek position in the cache
                        //
                        audioCacheService.setProgress(item.uri, seekPosition);

                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                        // A file that the player is not already on, or that it is not playing from
                        // cache, is labelled STREAMING.
                        if ((audioService == null) || (!isCurrentFile(audioService.getCurrentItem().uri))) {
                            state = CacheItem.CacheState.STREAMING;
                        } else if (!audioService.isPlayingFromCache()) {
                            state = CacheItem.CacheState.STREAMING;
                        }
                        setStatusState(state);
                        startAndBindAudioService(intent);
                    } else {
                        // In download mode the saved position is stored first and the download
                        // starts with the autoplay flag true; nothing happens when the cache state
                        // rules out a new download, and a toast explains missing external storage
                        // or a refused download.
                        if (isDownloadable(item.uri)) {
                            //
                            //  Download the file into the cache and play it
                            //  when the download is complete.
                            //
                            String location = item.uri;
                            if ((location != null) && (location.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    boolean downloading = audioCacheService.download(location, true);
                                    if (!downloading) {
                                        Toast.makeText(Podcast22505_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast22505_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // A remote item cannot be played or downloaded without the bound cache service.
                Toast.makeText(Podcast22505_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * startService keeps the player running after this screen unbinds; binding happens only when
     * not yet connected, because an existing connection will not call onServiceConnected again, so
     * the seek bar is refreshed directly instead.
     */
    private void startAndBindAudioService(final Intent intent) {
        //
        //  Start up the audio player and bind with it
        //
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * An index with no item leaves trackIndex and every view unchanged; otherwise the text views,
     * cache status, seek bar, menu entries and playback controls are rebuilt for the new track,
     * and an analytics event is logged.
     */
    private void loadTrack(final int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                //
                //  Set the name
                //
                String title = item.title;
                String description = item.description;

                String dateStr = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parsable date becomes a relative span with abbreviated units and months,
                    // measured in minutes at the finest; an unparsable one is shown as the raw
                    // string.
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                                                      now.getTime(),
                                                                      DateUtils.MINUTE_IN_MILLIS,
                                                                      DateUtils.FORMAT_ABBREV_RELATIVE
                                                                      | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The format gets a 1-based position and the playlist size; trackIndex 0 in a
                    // list of 12 passes 1 and 12.
                    String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((dateStr != null) && (dateStr.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no-description text, but an empty one
                    // is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                String artist = item.artist != null ? item.artist : "";
                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown or hidden together, depending on
                // a non-empty artist.
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateCacheState(item.uri);
                final CacheItem.CacheState state = getCacheState(item.uri);
                // The download progress bar stays visible only while this item is downloading; the
                // downloader broadcasts update it from there.
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration that is not positive leaves the total-time text and the seek bar
                // maximum as the previous track left them.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreCacheProgress(item.uri);

                updateGoToTrackItem();
                updateMenuItems();

                // Without a connected service the play and pause buttons keep their last state
                // until a connection or broadcast updates them.
                if (audioService != null) {
                    updatePlaybackUi();
                }

                getActivityTitleForAnalytics();
                final String componentName = ActivityIdResolver.getName(this, componentId);
                FirebaseTracker.logEvent("Podcast (" + componentName + ")", "Show Track", title);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22505_activity_title);

        // Inflates the episode controls into the stub; NO_ID lets the inflated root keep its own
        // id from the layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for context menus makes a long press on play, pause or the button area
            // open the menu built in onCreateContextMenu.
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

        if (componentId == -1) {
            componentId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast22505");
        }

        // Restores the displayed track; when playlist is still null at this point, onStart loads
        // the track instead, using the restored trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                if (getIntent() != null) {
                    // TRACK_INDEX selects the episode, and the playlist is taken from the playlist
                    // manager before loading it.
                    int index = getIntent().getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast22505_PlaylistManager.getCurrentPlaylist();
                    loadTrack(index);
                }
            }
        }

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts with the theme's text colour, since white selects the fallback in
        // applyToolbarTint; a later swatch callback may replace it.
        applyToolbarTint(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is promoted to an always-visible action with its icon when sharing is
        // enabled; otherwise it is removed from the menu.
        if (showShareAction) {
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

        // Delegates to the base class's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // Share, preferences and the fall-through default end by breaking to startActivity or
        // delegating to the base class; every other case handles its own work and returns true.
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // The window title is used only when there is no playlist; with a playlist but no
                // item at trackIndex, the subject becomes the empty shareText.
                String subject = getTitle().toString();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateString = currentItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (dateString != null) && (dateString.length() > 0);

                        // Builds "title (artist, album, date) uri", leaving out missing parts; for
                        // example a title, an artist and a parsable date give "title (artist,
                        // formatted date) uri".
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else
                            if (hasAlbum) {
                                title += album;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else
                            if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += currentItem.uri;
                        shareText = title;
                    }
                    subject = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed subject is placed into the listening_to string and sent as plain
                // text through the system share chooser flow started below.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current track, or explains with a toast when there
                    // is none or no playlist.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts the
                // service with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Deletion follows the same pattern: a direct call when bound, otherwise a DELETE
            // intent.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Seeks the player to 0 and clears the stored position of the playlist's current
                // item, which is the track the player runs, not necessarily the one shown; the bar
                // only resets when that is this track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.stop:
                // STOP goes to the service only when it runs this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Skips an id that is already present, so no entry appears twice.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int title) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(0, itemId, 0, title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu keeps only its header.
        if ((audioCacheService == null) || (playlist == null)) return;

        // The ids 11 to 19 added below are handled by onContextItemSelected.
        final AudioItem currentItem = playlist.getItem(trackIndex);
        boolean downloadable = false;
        if (currentItem != null) {
            downloadable = currentItem.isRemote() && !audioCacheService.isCached(getCurrentUri());
        }

        // For a remote, uncached item the menu offers download entries when allowed, cancel while
        // queued or downloading, stream unless the cache state is streaming, downloading,
        // downloaded, playing or paused, and pause or stop when the player is on this track.
        if (downloadable) {
            if (Podcast22505_Episode.downloadsEnabled) {
                if (isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            String location = getCurrentUri();
            CacheItem.CacheState cacheState = getCacheState(location);
            final boolean addPlay = (cacheState != CacheItem.CacheState.STREAMING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheState != CacheItem.CacheState.PLAYING) &&
                    (cacheState != CacheItem.CacheState.PAUSED);

            if (addPlay) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isCurrentTrackPlaying is false, so the condition short-circuits to
            // true and Play is added without touching audioService.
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

        // Rewind is offered whenever the bar shows a position past 0, whether it came from the
        // player or from the cache.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears for any cached item, in either branch above.
        if (audioCacheService.isCached(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Cases that return true skip the analytics event; only 11 with an item, 14 and 15 break
        // to the play event at the end.
        switch (item.getItemId()) {
            case 11:
            {
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code from RequestCodes.next() keeps this autoplay
                        // PendingIntent from being matched with one created earlier.
                        final int requestCode = RequestCodes.next();
                        PendingIntent autoplay = Podcast22505.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The PendingIntent is handed over so that the cache can start
                            // playback of this track when the download finishes.
                            audioCacheService.downloadFile(getCurrentUri(), false, true, autoplay);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        // This break is reached only when an item exists; otherwise the block
                        // falls through to return true without logging.
                        break;
                    }
                }
            }
            return true;

            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14:
                // Entry 14 always streams, whatever the preferred mode; entry 15 uses the
                // preference.
                playEpisode(PlayerType.STREAM);
                break;

            case 15:
                playEpisode(playerSource);
                break;

            case 16:
                // Pausing is attempted only when the player is on this track; pausePlayback checks
                // the same condition again.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Same behaviour as the rewind options item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast22505");
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner again once the base class signals the delayed ad load.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the intent makes later getIntent calls, such as in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);

            // The manager's playlist replaces the current one when it has one; without a
            // TRACK_INDEX the displayed track stays as it was.
            Playlist activePlaylist = Podcast22505_PlaylistManager.getCurrentPlaylist();
            if (activePlaylist != null) {
                playlist = activePlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity is torn down.
        stopStatusBlink();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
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
        // trackIndex is saved so that onCreate and onStart can show the same episode after
        // recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only when the service runs this playlist on a valid track other than the one
        // displayed.
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(active && (currentTrack != -1) && (currentTrack != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download entries also require downloadsEnabled; otherwise this repeats the visibility
        // rules of updateMenuItems.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (currentItem != null) {
                downloadable = currentItem.isRemote() && !audioCacheService.isCached(uri);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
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
    public void onStart() {
        super.onStart();

        // Keeps an existing playlist and only asks the playlist manager when none is set yet.
        if (playlist == null) {
            playlist = Podcast22505_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, restored or from an earlier start, wins over the intent's
            // TRACK_INDEX, so returning to the screen keeps the same episode.
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
            } else
            if (getIntent() != null) {
                index = getIntent().getIntExtra("TRACK_INDEX", -1);
            }
            if (index != -1) {
                loadTrack(index);
            }
        }

        playerSource = PodcastPreferences.getDefaultPlayMode(this);

        // The player service is bound without being started, so BIND_AUTO_CREATE creates it; the
        // START intent carries player type 2.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after this screen
        // unbinds; if it is already bound, its cache files are reloaded instead.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            //
            //  Preload the cache
            //
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast22505_cache.dat");
        }

        {
            // Player broadcasts drive the playback controls; NOW_PLAYING_TEXT_CHANGED is
            // registered but left unhandled in the receiver.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (audioServiceReceiver == null) {
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        {
            // Downloader broadcasts supply byte progress, cancellation and errors for the current
            // URI.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (fileDownloaderReceiver == null) {
                fileDownloaderReceiver = new FileDownloaderReceiver();
                if (fileDownloaderReceiver != null) {
                    localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
                }
            }
        }

        {
            // Cache broadcasts report loaded files, download completion, deletion, cancellation,
            // errors and status changes.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (audioCacheServiceReceiver == null) {
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                if (audioCacheServiceReceiver != null) {
                    localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
                }
            }
        }

        // Refreshes the seek bar after the views and receivers are in place; with no service yet,
        // it does nothing until onServiceConnected runs.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Also unbinds a bind still in progress, then clears both flags so the next onStart binds
        // again.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        // Dropping these view references makes the lazy lookups find fresh views, and a null
        // seekBar ends the seekBarUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling.
        finish();

        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the episode layout through the base class's parameterless content hook.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Only events whose FROM_URI equals the displayed item's URI change the status line, the
     * progress bar or the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadingLocation = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((downloadingLocation != null) && (downloadingLocation.length() > 0)) {
                    String uri = getCurrentUri();
                    if (downloadingLocation.equals(uri)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);

                        // With a known total, both byte counts pass through toProgressUnits to fit
                        // the int range of ProgressBar, and the bar hides once progress reaches
                        // the total; an unknown total shows only the bytes received.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
                                downloadProgress.setProgress(TimeFormatter.toProgressUnits(progressBytes));
                                downloadProgress.setVisibility(TimeFormatter.toProgressUnits(progressBytes) < TimeFormatter.toProgressUnits(totalBytes) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String canceledLocation = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((canceledLocation != null) && (canceledLocation.length() > 0)) {
                    String uri = getCurrentUri();
                    if (canceledLocation.equals(uri)) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorLocation = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((errorLocation != null) && (errorLocation.length() > 0)) {
                    String uri = getCurrentUri();
                    if (errorLocation.equals(uri)) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            // A non-empty error message from the downloader is shown; otherwise
                            // the generic ERROR state label appears.
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //
            //  Handle events from the audio cache service
            //
            final String action = intent.getAction();
            // Either cache file finishing its load can change what is cached, so the menu is
            // recomputed.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if ((filename != null) &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast22505_cache.dat"))) {
                    updateMenuItems();
                }
            } else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((location != null) && (location.length() > 0)) {
                    String uri = getCurrentUri();
                    if (location.equals(uri)) {
                        updateMenuItems();
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((location != null) && (location.length() > 0)) {
                    String uri = getCurrentUri();
                    if (location.equals(uri)) {
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        //
                        //  Store the downloaded state together with the
                        //  current playback position, if there is one.
                        //
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                // -1 stands for "no player on this track". The entry is then
                                // marked downloaded without storing a position.
                                int progress = -1;
                                // isCurrentTrackPlaying does not check the playback state, so a
                                // paused or stopped player on this track also supplies its
                                // position.
                                if (isCurrentTrackPlaying()) {
                                    progress = audioService.getPosition();
                                }
                                if (progress != -1) {
                                    audioCacheService.setProgressState(location, progress, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setState(location, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((location != null) && (location.length() > 0)) {
                    String uri = getCurrentUri();
                    if (location.equals(uri)) {
                        // The deleted message stays for 4500 ms, after which the status returns to
                        // playing, paused or the cache state; getCurrentUri is read when the
                        // runnable runs, so a track switched meanwhile shows its own state.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else {
                                            if (audioService.isPaused()) {
                                                setStatusState(CacheItem.CacheState.PAUSED);
                                            } else {
                                                if (audioCacheService != null) {
                                                    setStatusState(audioCacheService.getState(getCurrentUri()));
                                                }
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown at once, independent of the delayed status restore.
                        Toast.makeText(Podcast22505_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((location != null) && (location.length() > 0)) {
                    String uri = getCurrentUri();
                    if (location.equals(uri)) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String location = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((location != null) && (location.length() > 0)) {
                    String uri = getCurrentUri();
                    if (location.equals(uri)) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            // valueOf throws IllegalArgumentException for any text that is not a
                            // CacheState constant name.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);

                            setStatusState(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the controls in step with the player; state updates apply only when the player reports
     * the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //
            //  Handle events from the audio service
            //
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                final int type = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem =
                        (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                //
                //  Only show the state if the active player is a podcast player
                //  and it is playing the track shown in this view.
                //
                if ((type == 2) &&
                    (playlist != null) &&
                    (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    currentItem.isSameAs(playlist.getCurrentItem())) {
                    // A null or unknown state name makes valueOf throw, so the service must send a
                    // PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startStatusBlink();
                        cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatusState(cacheState);
                    } else
                    if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                        setStatusState(cacheState);
                    } else
                    if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatusState(cacheState);
                    } else
                    if (state == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Preparing returns early, so the go-to entry is left for a later Playing
                        // event.
                        return;
                    }

                    // Here the current index equals trackIndex, so this update can only hide the
                    // go-to entry.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            } else
            if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Only the displayed file's position is applied; it also goes to the cache so the
                // position survives leaving the screen.
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else
            if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else
            if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field; when the player moves to another track of
                // this playlist, the screen follows it.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast22505_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else
            if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // ERROR is shown only while connected to the service, and then regardless of which
                // track failed.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
