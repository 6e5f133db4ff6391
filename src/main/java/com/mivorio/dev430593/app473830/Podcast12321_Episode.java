/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and menus for downloading, deleting and sharing the episode. onStart loads the
 * playlist and binds an audio playback service and an audio cache service, then registers three
 * local broadcast receivers; onStop unbinds both and unregisters all three. The shown index
 * `trackIndex` is the key for nearly everything: `getCurrentFileUrl` maps it to the item's URI,
 * and each receiver drops broadcasts whose URL or item does not match it. Playback and download
 * commands go out as service-start intents or direct calls on the bound services. The cache
 * service keeps a state and a seek position per URL, so status and progress can be restored when
 * the screen comes back.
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

public class Podcast12321_Episode extends MivorioActivity {

    /**
     * Key under which `trackIndex` is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_TAG_TRACK = "Track";

    /**
     * Set only when onToolbarSwatchReady receives a color other than 0xFFFFFFFF; that method
     * paints it onto the controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Color that applyTint puts on the buttons and texts. It holds this initial value until
     * applyTint replaces it with the toolbar theme's text color or with the tint it was given.
     */
    private int textTint = 0xDFFFFFFF;
    /**
     * Static, so every instance of this screen shares it. It gates the download and
     * download-and-play context entries, and while it is false onPrepareOptionsMenu hides the
     * download, cancel and delete options.
     */
    private static boolean downloadsEnabled = false;

    /**
     * -1 means not yet resolved. onCreate resolves it once, and showTrack puts the resolved name
     * into its analytics event.
     */
    int analyticsId = -1;
    /**
     * Playlist index of the shown episode, or -1 when none is chosen. showTrack sets it only for
     * an index whose item exists; onCreate can also restore it from saved state.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
     * the item.
     */
    private boolean shareEnabled = false;

    /**
     * Episode list being shown. When the service already plays an equal playlist, this is swapped
     * for the service's instance so that its current index reflects real playback.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Toggled on each blinker tick, so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Set in the cache connection callback. `cacheBinding` is set when the bind is requested, so
     * onStart does not ask twice. onStop unbinds when either flag is set and clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Same pair of flags as the cache ones, for the playback service. `serviceBound` also goes
     * false in onServiceDisconnected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * View lookups cached on first use. onStop clears `seekBar` and `statusText`, so their next
     * lookup runs again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private TextView statusText;
    /**
     * Filled in onCreateOptionsMenu and null before the menu exists; every method that changes
     * their visibility checks for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Starts as STREAM, and onStart overwrites it with the preferred mode. The play button and the
     * plain play context entry pass it to playTrack.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container of the two buttons. updateControls swaps its click listener, so a tap on it plays
     * or pauses to match the button being shown.
     */
    private View buttonsView;

    /**
     * Created with the activity, so it posts to the thread that created the activity. The delayed
     * status restore after a deletion runs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Static and shared by all instances; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Play button action: starts the shown track in the preferred mode, then logs a play event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playerType);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12321");
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pause button action; pausePlayback itself checks that the service is on this track.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the playback service connects. It resolves the service through the binder's
     * reference and returns without marking the service bound when that reference yields null.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Refreshes the seek bar from the service right away, in case it is already playing or
            // paused on this track.
            updateSeekBar();

            // Reconciles playlists. A service with no playlist (or an empty one) receives ours. An
            // equal playlist is adopted from the service. A different one is replaced only when it
            // is not preparing, playing or paused, so audio from another playlist is not cut off.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopts the service's instance so that `getCurrentIndex` and `state` follow
                    // actual playback.
                    if (playlist.isSamePlaylist(currentPlaylist))
                        playlist = currentPlaylist;
                    else {
                        // Reads the state stored on the service's playlist, not the service's own
                        // state.
                        final AudioService.PlaybackState playbackState = currentPlaylist.state;
                        if (playbackState != AudioService.PlaybackState.Preparing &&
                                playbackState != AudioService.PlaybackState.Playing &&
                                playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Rebuilds the options menu so the go-to-track, download and delete items are
                // worked out again now that a service exists.
                supportInvalidateOptionsMenu();
                // onStop stopped the blink, so it restarts here only when the shown track is the
                // playlist's current one and the service is paused on that same item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    final AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own yet, the screen adopts the service's non-empty
                // playlist of player type 2 when that playlist names this screen's class, either
                // exactly or by fragment, and shows its current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null &&
                        currentPlaylist.size() > 0 &&
                        audioService.playerType == 2) {
                    String screenClassName = Podcast12321_Episode.this.getClass().getName();
                    if (screenClassName.equals(currentPlaylist.className) ||
                            screenClassName.contains(currentPlaylist.classNameFragment)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service goes away unexpectedly. Clearing the reference makes every
        // helper that checks `audioService` treat the screen as having no service.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Runs when the cache service connects. It selects the cache files, then brings the status
     * line, the seek bar and the menu in line with the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            if (audioCache != null) {
                // Selects the shared cache file, then preloads this podcast's own file. The LOADED
                // broadcast for either name makes the cache receiver refresh the menu.
                audioCache.selectFile("audio_cache.dat");
                audioCache.preload("Podcast12321_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusForFile(audioItem.uri);
                        // Saved progress is restored only when the service is not on this track;
                        // when it is, the seek bar follows the service's live position instead.
                        boolean isCurrentlyPlaying = false;
                        if (audioService != null) {
                            isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex;
                        }
                        if (!isCurrentlyPlaying) {
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };
    private AudioCacheService audioCache;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Each tick shows or hides the current-time text according to `blinkVisible`, then flips that
     * flag, so the time blinks while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar to the service's position once a second. It reposts itself only while the
     * service is playing, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                // Progress belongs on this screen only when the service plays an equal playlist at
                // the shown index. Otherwise the bar keeps its value, but the loop still reposts
                // while playing.
                boolean isCurrentPlaylist = false;
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
                }
                boolean isCurrentTrack = isCurrentPlaylist &&
                        audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows the start, "0:00".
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
     * Reacts to progress, cancel and error broadcasts from the file downloader. Each branch first
     * compares the broadcast URL with the shown episode's URL and ignores any other file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" status and drives the progress bar. A total
                    // of 0 shows only the bytes received so far and leaves the bar as it is.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same conversion so the bar's ratio matches
                        // the byte ratio. For example, 500 of 1000 bytes keeps the bar visible,
                        // and 1000 of 1000 hides it.
                        final int progress = TimeFormatter.toProgressUnits(progressBytes);
                        final int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar disappears once progress reaches the maximum, that is, when
                            // the download is complete.
                            downloadProgress.setVisibility(progress < max ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    updateStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    final String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error string;
                    // otherwise the ERROR state's own label is shown.
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    else
                        updateStatusState(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to broadcasts from the cache service about loading, downloading, deleting and status
     * changes. Apart from LOADED, every branch matches the broadcast URL against the shown
     * episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Fires only for one of the two cache files this screen selected on connect, and
            // refreshes the menu once cache contents are known.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast12321_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl()))
                    updateMenuItems();
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {

                    hideDownloadProgress();
                    updateMenuItems();

                    // The entry is stored as DOWNLOADED together with the service's current
                    // position when the service is on this track.
                    updateStatusState(CacheItem.CacheState.DOWNLOADED);
                    if (audioCache != null && playlist != null) {
                        // -1 stands for no service on this track. In that case only the state is
                        // passed to the cache.
                        int seekPosition = -1;
                        // isCurrentPlaying is true only with a non-null service, so the
                        // getPosition call cannot run without one.
                        if (isCurrentPlaying())
                            seekPosition = audioService.getPosition();
                        if (seekPosition != -1)
                            audioCache.setProgressState(url, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCache.setState(url, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Priority for the restored status: playing, then paused, then the
                                // cache's own state for the file. Without a service only the cache
                                // state is used, and nothing is restored when neither service is
                                // bound.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCache != null) {
                                        CacheItem.CacheState cacheState = audioCache.getState(
                                                getCurrentFileUrl());
                                        updateStatusState(cacheState);
                                    }
                                } else if (audioCache != null) {
                                    CacheItem.CacheState cacheState = audioCache.getState(
                                            getCurrentFileUrl());
                                    updateStatusState(cacheState);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    Toast.makeText(Podcast12321_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    updateStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    final String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    else
                        updateStatusState(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {

                    final String stateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (stateString != null) {
                        // Enum valueOf needs the exact constant name; the resulting state drives
                        // both the status text and the menu.
                        final CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);

                        updateStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playback service: state changes, position ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The player type extra defaults to 0 when it is missing, which fails the type 2 check
            // below.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // Acts only for player type 2, when the shown track is the playlist's current one
                // and the broadcast item is that same item. Any other case is handled by the reset
                // in the else branch.
                if (playerType == 2 &&
                        playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updateControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // A cache state other than NONE takes precedence, so a downloaded file
                        // that is playing shows its cache label rather than PLAYING.
                        updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCache == null ||
                                            !audioCache.isCached(item.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                    // Once playback starts, the go-to-track item may need to appear or disappear.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // The broadcast concerns another track or another player, so this screen goes
                    // back to its idle look with the play button and zero progress.
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // isCurrentFile rejects null or empty URLs and any file other than the shown one.
                if (isCurrentFile(url)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCache != null) {
                        // Saving each tick lets a later visit restore the position through
                        // restoreDownloadProgress or updateSeekBar.
                        audioCache.setProgress(url, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // The index defaults to -1 when the extra is missing.
                int index = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when it plays this playlist. Nothing is
                // redrawn when that index is already shown.
                if (index != trackIndex && isPlaylistActive())
                    showTrack(index);
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Shows the ERROR label only while the playback service is bound; the broadcast
                // carries no URL to compare.
                if (audioService != null) {
                    updateStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Looks up the bar lazily, so callers can call it first and then use the `seekBar` field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers what the cache knows about the URL. For example, a cache state of DOWNLOADED returns
     * DOWNLOADED, while an unbound cache gives NONE, so `playingState` is returned.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState playingState) {
        CacheItem.CacheState cacheState = (audioCache != null) ? audioCache.getState(url) : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE)
            return cacheState;
        return playingState;
    }

    /**
     * Sets `textTint` and applies it to the play and pause icons and to the time, status, track
     * and date texts.
     */
    private void applyTint(int tint) {
        // The value 0xFFFFFFFF asks for the text color of the toolbar theme attribute. If that
        // attribute does not resolve (0), `textTint` keeps its previous value.
        if (tint == 0xFFFFFFFF) {
            final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                final int themeContext = ThemeUtils.resolveThemeValue(this, toolbarThemeResId);
                textTint = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            textTint = tint;
        }

        // These locals shadow the fields of the same name; each view is found by id again and
        // skipped if missing.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textTint);
        }

        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(textTint);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textTint);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textTint);
        }

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textTint);
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds in
     * onStop. An existing binding only needs a seek bar refresh.
     */
    private void startAndBindService(final Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if the menu has none with that id, so the same id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null)
            menu.add(Menu.NONE, id, 0, resourceId);
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its label.
     */
    private void updateStatusState(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }

    @Override
    protected void onToolbarSwatchReady(int providedColor, int textColor) {
        // 0xFFFFFFFF leaves both backgrounds unchanged; the tint is applied in every case.
        if (providedColor != 0xFFFFFFFF) {
            toolbarColor = providedColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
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
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the broadcast manager, inflates the playback controls and wires the buttons. The
     * playlist itself is loaded in onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12321_activity_title);

        // The stub is replaced by the episode controls layout; NO_ID keeps the inflated root's own
        // id instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is also registered for the context menu, so a long press on any of them
        // opens the episode actions.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance, since -1 marks the unresolved value.
        if (analyticsId == -1)
            analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast12321");

        // With saved state, the restored index is used; showTrack runs here only if a playlist is
        // already set, and otherwise onStart shows the index.
        if (state != null) {
            trackIndex = state.getInt(BUNDLE_TAG_TRACK);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Uses the launching intent's TRACK_INDEX when a playlist exists but no index was
        // restored.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12321_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the toolbar theme's text color; onToolbarSwatchReady can tint again later.
        applyTint(0xFFFFFFFF);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores the new intent so that later reads of getIntent see it. The playlist is replaced only
     * when the manager returns one, and the track changes only for an index other than -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast12321_PlaylistManager.getPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Built only while the cache service is bound and a playlist exists; ids 11 to 19 are handled
     * in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers a remote episode that is not cached yet.
            if (audioItem != null && audioItem.isRemote() &&
                    !audioCache.isCached(getCurrentFileUrl())) {
                if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                // Stream is offered only when the cache does not already report this file as
                // streaming, downloading, downloaded, playing or paused.
                boolean canStream = true;
                String url = getCurrentFileUrl();
                if (audioCache != null) {
                    CacheItem.CacheState cacheState = audioCache.getState(url);
                    if (cacheState == CacheItem.CacheState.STREAMING ||
                            cacheState == CacheItem.CacheState.DOWNLOADING ||
                            cacheState == CacheItem.CacheState.DOWNLOADED ||
                            cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.PAUSED) {
                        canStream = false;
                    }
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentPlaying is false, so the condition short-circuits
                // without touching `audioService` and Play is always added.
                if (audioService == null) {
                    if (!isCurrentPlaying() ||
                            !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentPlaying() ||
                            !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentPlaying() &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar has moved past 0.
            if (seekBar != null &&
                    seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete is offered whenever the cache holds the file, whichever branch ran above.
            if (audioCache.isCached(getCurrentFileUrl()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the items whose visibility changes later, so updateMenuItems and
     * onPrepareOptionsMenu can set them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        } else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logic to enable/disable options/items
        if (goToTrackItem != null) {
            // Go-to-track is visible when the service plays an equal playlist whose current index
            // is set and differs from the shown one. For example, shown index 3 and current index
            // 5 make it visible.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isCurrentPlaylist &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            }
            else
                goToTrackItem.setVisible(false);
        }
        // Download is offered for an uncached remote item in a downloadable state, cancel for a
        // queued or running download, and delete for a cached remote item.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
                    !audioCache.isCached(fileUrl);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable &&
                        isDownloadable(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable &&
                        isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() &&
                        audioCache.isCached(getCurrentFileUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds "title (album, artist, date) uri", leaving out empty parts. For example,
                // title "Ep", album "A" and artist "B" give "Ep (A, B) uri", and with none of the
                // three the result is "Ep uri".
                String msg = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String albumName = audioItem.album;
                        String artist = audioItem.artist;
                        String date = audioItem.date;
                        boolean hasAlbumName = albumName != null && albumName.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAlbumName || hasArtist || hasDate) {
                            String embellishment = episodeTitle;
                            embellishment += " (";
                            if (hasAlbumName) {
                                embellishment += albumName;
                                if (hasArtist)
                                    embellishment += ", " + artist;
                                if (hasDate) {
                                    // A date that DateParser cannot parse is simply left out.
                                    Date musicDate = DateParser.parse(date);
                                    if (musicDate != null) {
                                        embellishment += ", " + DateUtils.formatDateTime(this, musicDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                embellishment += artist;
                                if (hasDate) {
                                    Date musicDate = DateParser.parse(date);
                                    if (musicDate != null) {
                                        embellishment += ", " + DateUtils.formatDateTime(this, musicDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date musicDate = DateParser.parse(date);
                                if (musicDate != null) {
                                    embellishment += DateUtils.formatDateTime(this, musicDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            embellishment += ")";
                            episodeTitle = embellishment;
                        }
                        msg = episodeTitle + " ";
                        msg += audioItem.uri;
                    }
                    // With a playlist, the built message replaces the activity title, and it stays
                    // empty when no item exists at `trackIndex`.
                    title = msg;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            // Stops playback only when the service plays this playlist, so another playlist's
            // audio is left alone.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // isPlaylistActive guarantees the service is bound. Saved progress is reset for the
            // playlist's current item, while the bar resets only when the service is on the shown
            // track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null &&
                            isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Calls the bound cache directly; otherwise the download request goes to the cache
            // service as an intent without autoplay.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound cache; without it the request is dropped.
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUrl());
                } else {
                    final Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
                    startService(serviceIntent);
                }
                return true;
            // Shows the playlist's current track. A current index of -1 gives the no-current-track
            // toast, and a missing playlist gives the no-playlist toast.
            case R.id.goto_current_track:
                int errorId = R.string.no_current_track;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                } else
                    errorId = R.string.error_no_playlist;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cases that return true skip the analytics at the end; cases that break (11 once started, 14
     * and 15) fall through to the play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final String title = audioItem.title;
                        // Each download gets a fresh request code for its notification, together
                        // with a pending intent that plays this track once the file is ready.
                        final int notificationId = RequestCodes.next();
                        final PendingIntent intent = Podcast12321.createPlayPendingIntent(this, playlist, trackIndex,
                                title, notificationId);
                        if (audioCache != null) {
                            audioCache.downloadFile(getCurrentFileUrl(), false, true, intent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        // Reached only when the item exists, so the play event is logged only for
                        // a download-and-play that was actually started.
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUrl(), false);
                } else {
                    final Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
                    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUrl());
                return true;
            case 14:
                // Streams even when the preferred mode is something else.
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerType);
                break;
            // Pauses only when the service is on the shown track.
            case 16:
                if (isCurrentPlaying()) {

                    pausePlayback();

                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Same steps as the rewind option: seek to 0, clear the saved progress of the
                // current item, and reset the bar if the shown track is playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null &&
                            isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Logs a play event for the cases that broke out of the switch.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12321");
        return true;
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

    /**
     * Only the track index is saved; the playlist is reloaded from the manager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(BUNDLE_TAG_TRACK, trackIndex);
    }

    /**
     * Loads the playlist if needed and shows the restored index, or else the intent's index. It
     * then binds both services and registers the receivers that onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get the playlist if we don't have one
        if (playlist == null)
            playlist = Podcast12321_PlaylistManager.getPlaylist();
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1)
                index = trackIndex;
            else {
                final Intent intent = getIntent();
                if (intent != null)
                    index = intent.getIntExtra("TRACK_INDEX", -1);
            }
            if (index != -1)
                showTrack(index);
        }

        // Default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to (and potentially start) the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //Start the cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.selectFile("audio_cache.dat");
            audioCache.preload("Podcast12321_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers it once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Brings the seek bar up to date in case a service is already bound.
        updateSeekBar();
    }

    /**
     * Asks the cache to save, releases both services, even when a bind is still pending, and
     * unregisters the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCache);

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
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

        // Started again on connect when the service is paused on this track.
        stopBlink();

        // These two fields are cleared so that the next lookup finds the views again; the other
        // view fields are kept.
        statusText = null;
        seekBar = null;
    }

    /**
     * Acts only when the service plays an equal playlist at the shown index. The cache is marked
     * PAUSED before the pause command is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex) {
            if (audioCache != null) {
                final String url = getCurrentFileUrl();
                audioCache.setState(url, CacheItem.CacheState.PAUSED);
            }

            final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts the shown track through one of three paths: direct play for local, asset or live
     * items; play for cached or streamed remote items; or a download for remote items in download
     * mode.
     */
    private void playTrack(PlayerType playerType) {

        if (playlist != null &&
                playlist.isValidIndex(trackIndex)) {

            final Intent intent;

            // The service gets this playlist before any PLAY intent, so the track index in that
            // intent refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null)
                return;

            // Local files, assets and live streams play directly, starting at the seek bar
            // position in milliseconds, which is also stored in the cache.
            if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream()) {
                intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                // The start position is the bar's progress, saved to the cache as well. For
                // example, a bar at 30000 starts playback at 30000.
                final int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);
                if (audioCache != null)
                    audioCache.setProgress(audioItem.uri, seekPos);

                updateStatusState(CacheItem.CacheState.PLAYING);
                startAndBindService(intent);
                return;
            }

            if (audioItem.type.isLiveStream())
                return;

            // Remote items need the cache service to decide between cached play, streaming and
            // downloading.
            if (audioItem.isRemote()) {
                if (audioCache == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                // A cached file plays from the cache. The status says STREAMING only if the
                // service is currently streaming this same file.
                boolean isDownloaded = audioCache.isCached(audioItem.uri);

                if (isDownloaded) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    final int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);
                    audioCache.setProgress(audioItem.uri, seekPos);

                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    if (audioService != null) {
                        if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            cacheState = CacheItem.CacheState.STREAMING;
                    }
                    updateStatusState(cacheState);
                    startAndBindService(intent);
                    return;
                }

                // In stream mode the status says PLAYING only if the service is already playing
                // this file from the cache; otherwise it says STREAMING.
                if (playerType == PlayerType.STREAM) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    final int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPos);
                    audioCache.setProgress(audioItem.uri, seekPos);

                    CacheItem.CacheState cacheState;
                    if (audioService != null) {
                        if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                            cacheState = CacheItem.CacheState.PLAYING;
                        else
                            cacheState = CacheItem.CacheState.STREAMING;
                    } else
                        cacheState = CacheItem.CacheState.STREAMING;
                    updateStatusState(cacheState);
                    startAndBindService(intent);
                    return;
                }

                // Download mode stops here, without a message, when the file is already queued,
                // downloading, downloaded or playing.
                if (!isDownloadable(audioItem.uri))
                    return;

                final String fileUrl = audioItem.uri;
                if (fileUrl != null && fileUrl.length() > 0) {
                    // Without external storage no download is started and a toast explains why.
                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final int seekPos = getSeekPosition();
                    audioCache.setProgress(audioItem.uri, seekPos);

                    // Passes true here, while the download entries in both menus pass false; a
                    // false return is reported with a toast.
                    if (!audioCache.download(fileUrl, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                }

                return;
            }
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null)
            seekPos = seekBar.getProgress();
        return seekPos;
    }

    /**
     * Only a saved position above 0 is applied. Zero or less returns the bar to the start.
     */
    private void restoreDownloadProgress(String url) {
        if (audioCache != null) {
            final int savedSeekPos = audioCache.getProgress(url);
            // A saved position above 0 with no seek bar changes nothing.
            if (savedSeekPos > 0 &&
                    getSeekBar() != null) {
                seekBar.setProgress(savedSeekPos);
                setCurrentTime(TimeFormatter.formatTime(savedSeekPos));
            } else if (savedSeekPos <= 0)
                resetProgress();
        }
    }

    /**
     * Returns "" when there is no playlist or item. Since every URL comparison requires a
     * non-empty value, "" never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Compares with the playlist's current index, whereas isCurrentPlaying compares with the
     * service's index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 &&
                url.equals(getCurrentFileUrl());
    }

    /**
     * True when the service is bound and plays a playlist equal to this one, at any index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be at the shown index.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * False without the cache. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING counts; for example NONE gives true and QUEUED gives false.
     */
    private boolean isDownloadable(String url) {
        if (audioCache == null)
            return false;
        CacheItem.CacheState state = audioCache.getState(url);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * True only for a download that is waiting or running, which is when cancel makes sense.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCache == null)
            return false;
        CacheItem.CacheState state = audioCache.getState(url);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String url) {
        if (audioCache == null)
            return false;
        CacheItem.CacheState state = audioCache.getState(url);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Looks up the status view if needed; the text is dropped when the view is missing.
     */
    private void setStatusText(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the item at `index` and makes it the shown track. An index without an item changes
     * nothing, and `trackIndex` is set before the views are filled because the helpers below read
     * it.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                final String title = audioItem.title;
                final String description = audioItem.description;
                String dateOfPost = "";
                // A parsable date becomes a relative span such as minutes or days ago; an
                // unparsable one is shown as written.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null)
                        dateOfPost = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateOfPost = audioItem.date;
                }
                final String artist = audioItem.artist != null ? audioItem.artist : "";

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 &&
                        playlist != null) {

                    // Positions are shown from 1. For example, index 0 in a playlist of 12 formats
                    // as 1 and 12.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());

                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (dateOfPost != null && dateOfPost.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateOfPost);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no-description text.
                    textView.setText(description == null ? getString(R.string.no_description) :
                            description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                // The heading, divider and text for the artist are shown or hidden together.
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Status comes from the cache, and the download bar stays only while this file is
                // downloading.
                updateStatusForFile(audioItem.uri);
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Update the progress bar
                if (audioItem.duration > 0) {
                    final String durationString = TimeFormatter.formatDuration(audioItem.duration);
                    setTotalTime(durationString);

                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }

                restoreDownloadProgress(audioItem.uri);

                updateGoToTrackItem();
                updateMenuItems();

                // Lines up the buttons, blink and status with the service's state for the new
                // track.
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this,
                        analyticsId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Does nothing while the cache service is not bound.
     */
    private void updateStatusForFile(String url) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getState(url);
            updateStatusState(state);
        }
    }

    /**
     * NONE while the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String url) {
        if (audioCache != null) {
            return audioCache.getState(url);
        }
        return CacheItem.CacheState.NONE;
    }

    private void setCurrentTime(String msg) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(msg);
        }
    }

    private void setTotalTime(String msg) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(msg);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling for the current moment, and does nothing without a bound
     * service.
     */
    private void refreshPlaybackState() {
        if (audioService != null && !isCurrentPlaying()) {
            // Another track is not this screen's to show as playing
            updateControls(false);
            stopBlink();
        } else if (audioService != null) {
            // Show the play or pause button
            boolean isCurrentPlaying = audioService.isPlaying();
            updateControls(isCurrentPlaying);

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() &&
                            (audioCache == null ||
                                    !audioCache.isCached(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Moves the bar to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the bar up again on every call. It takes position and duration from the service when
     * the service is prepared on this track, and otherwise from the saved cache progress. The
     * listener is reinstalled on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean infoAvailable = false;
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist &&
                    audioService.currentIndex == trackIndex;
            // Setting the maximum before the progress keeps the position from being clamped to an
            // older, smaller maximum.
            if (audioService.isPrepared() && isCurrentTrack) {
                infoAvailable = true;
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
                    final String durationString = TimeFormatter.formatTime(duration);
                    setTotalTime(durationString);
                } else
                    setTotalTime("0:00");
                // Starts the once-a-second updater only while playing; the updater reposts itself
                // from then on.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            if (!infoAvailable) {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                // Without the cache or the item, the bar simply goes to 0 and the time text is
                // left as it was.
                if (audioCache != null &&
                        audioItem != null) {
                    final int savedSeekPos = audioCache.getProgress(audioItem.uri);
                    if (savedSeekPos > 0) {
                        seekBar.setProgress(savedSeekPos);
                        setCurrentTime(TimeFormatter.formatTime(savedSeekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            // A drag seeks the service only when it is on this track, but always updates the time
            // text and the saved progress, so a later play starts from the dragged position
            // through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean inPlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean inTrack = inPlaylist &&
                                audioService.currentIndex == trackIndex;
                        if (inTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCache != null) {
                            final String url = getCurrentFileUrl();
                            audioCache.setProgress(url, progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar s) {
                }

                public void onStopTrackingTouch(SeekBar s) {
                }
            });

            // Show the pause button only while this track is playing
            boolean isCurrentPlaying = audioService.isPlaying() &&
                    isCurrentTrack;
            updateControls(isCurrentPlaying);
        }
    }

    /**
     * Shows either the play button or the pause button, never both, and points the container's tap
     * at the matching action.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? ImageButton.GONE : ImageButton.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? ImageButton.VISIBLE : ImageButton.GONE);
    }

    /**
     * Leaves the time text visible. It does nothing until the time view has been found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Go-to-track is needed when the service plays this playlist and the shown track is not its
     * current one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean reqVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (visible != reqVisible) {
                goToTrackItem.setVisible(reqVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same download, cancel and delete rules as onPrepareOptionsMenu, but only when a
     * visibility changes. The invalidation then runs onPrepareOptionsMenu, which also applies
     * `downloadsEnabled`.
     */
    private void updateMenuItems() {
        boolean requestRefresh = false;
        if (audioCache == null ||
                playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requestRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requestRefresh = true;
            }
        } else {
            String url = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
                    !audioCache.isCached(url);
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean reqVisible = isDownloadable && isDownloadable(url);
                if (visible != reqVisible) {
                    downloadItem.setVisible(reqVisible);
                    requestRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean reqVisible = isDownloadable && isQueuedOrDownloading(url);
                if (visible != reqVisible) {
                    cancelDownloadItem.setVisible(reqVisible);
                    requestRefresh = true;
                }
            }
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean reqVisible = audioItem != null && audioItem.isRemote() &&
                        audioCache.isCached(getCurrentFileUrl());
                if (visible != reqVisible) {
                    deleteItem.setVisible(reqVisible);
                    requestRefresh = true;
                }
            }
        }

        if (requestRefresh)
            supportInvalidateOptionsMenu();
    }
}
