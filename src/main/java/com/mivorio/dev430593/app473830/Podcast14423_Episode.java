/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it, keeping the screen in step with two background services. onStart loads the
 * playlist from Podcast14423_PlaylistManager, picks the track from the saved index or the
 * TRACK_INDEX extra, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers.
 * showTrack fills the views for trackIndex, and the receivers then update the status text, seek
 * bar, buttons and menu items for events whose URL matches getCurrentUrl() or whose track is this
 * one. Playing goes through playEpisode, which chooses between direct playback, cached playback,
 * streaming or downloading first. Either service can be unbound when a method runs, so most
 * helpers check audioService, audioCacheService and playlist for null first.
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
 * Overrides MivorioActivity hooks (setContentView, onToolbarSwatchReady, the analytics getters and
 * the parent checks) and adds the episode screen's own lifecycle, menus and receivers on top.
 */
public class Podcast14423_Episode extends MivorioActivity  {

    /** Context menu item ids */
    private static final int OPTION_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids 11 to 19 are passed to addMenuItem and matched in onContextItemSelected;
     * each must stay distinct, because addMenuItem skips an id that is already in the menu.
     */
    private static final int OPTION_DOWNLOAD = 12;
    private static final int OPTION_CANCEL_DOWNLOAD = 13;
    private static final int OPTION_STREAM = 14;
    private static final int OPTION_PLAY = 15;
    private static final int OPTION_PAUSE = 16;
    private static final int OPTION_STOP = 17;
    private static final int OPTION_REWIND = 18;
    /**
     * The rewind item only appears while the seek bar is past zero, so its handler can assume
     * there is a position to go back from.
     */
    private static final int OPTION_DELETE = 19;

    /** Is download enabled flag */
    private static boolean downloadEnabled;

    /** Activity helper. */
    private static final MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /** Audio service reference */
    private AudioService audioService;
    /** Is service bound flag */
    private boolean serviceBound;
    /** Is service binding flag */
    private boolean serviceBinding;

    /** Audio cache service reference */
    private AudioCacheService audioCacheService;
    /** Is service bound flag */
    private boolean audioCacheBound;
    /** Is audio cache service binding flag */
    private boolean audioCacheBinding;

    /** Playlist */
    private Playlist playlist;
    /** Podcast activity id */
    int podcastId = -1;
    /** Track index */
    private int trackIndex = -1;
    /** Share is enabled flag */
    private boolean shareEnabled = false;

    /** Player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Handler */
    private final Handler handler = new Handler();
	
	/** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;
    /** Broadcast receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and onStop
     * unregisters it and sets it back to null, so a null field marks a receiver that is not
     * registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /** Current time text view */
    private TextView currentTimeText;

    /** Total time text view */
    private TextView totalTimeText;

    /** Seek bar */
    private SeekBar seekBar;

    /** Blink visibility flag */
    private boolean statusVisible;

    /** Download progress bar */
    private ProgressBar downloadProgress;

    /** Status text */
    private TextView statusText;

    /** Foreground color of the playback controls */
    private int accentColor = 0xDFFFFFFF;

    /** Menu items */
    private MenuItem gotoTrackItem;
    /**
     * These menu references are set in onCreateOptionsMenu and stay null until the options menu
     * has been created; updateMenuItems, updateGotoTrackVisibility and onPrepareOptionsMenu skip
     * any that are still null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** Play button */
    private ImageButton playButton;
    /** Buttons view */
    private View buttonsView;
    /** Toolbar color */
    private int toolbarColor;

    /** Pauses playback when clicked. */
    final class PauseClickListener implements View.OnClickListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onClick(View view) {
            // pausePlayback does nothing unless the service's current track is the one shown here,
            // so a click while another episode plays has no effect.
            pausePlayback();
        }
    };
    /** Pause button */
    private ImageButton pauseButton;
    /** Starts playback when clicked. */
    final class PlayClickListener implements View.OnClickListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onClick(View view) {
            // Uses the playerType read from preferences in onStart, so the default play mode
            // decides between streaming and downloading for a remote file that is not cached.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            // The play event is logged on every click, whether or not playEpisode started
            // anything, because playEpisode reports no result.
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast14423");
        }
    };
    /** Play click listener */
    private PlayClickListener playClickListener = new PlayClickListener();
    /** PAUSE click listener */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * A service event receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts from AudioService; the actions match the filter built in
            // onStart, and NOW_PLAYING_TEXT_CHANGED is accepted but has no effect here.
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // State changes only drive the controls when the player type extra is 2 (the value
                // this activity gives the service), a playlist is loaded, the playlist's current
                // index is the shown track and the broadcast item matches that track. Any other
                // state change falls to the else branch below.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && (playlist.getCurrentIndex() == trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                    // PlaybackState constant.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(playbackState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // cacheState stays null in the Preparing branch, so the status text is not
                    // overwritten and any buffering message set there stays visible.
                    CacheItem.CacheState cacheState = null;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        String url = getCurrentUrl();
                        // The cache's own state wins when it has one; getCacheState falls back to
                        // PLAYING only when the cache reports NONE or is unbound. For example, a
                        // downloaded file that is playing shows the DOWNLOADED label.
                        cacheState = getCacheState(url, CacheItem.CacheState.PLAYING);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        // Paused always shows the PAUSED label, whatever the cache holds for the
                        // file.
                        cacheState = CacheItem.CacheState.PAUSED;

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();

                        String url = getCurrentUrl();
                        cacheState = getCacheState(url, CacheItem.CacheState.STOPPED);

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote()) {
                                // Buffering is announced only for remote items that are not
                                // cached; with no bound cache service the item counts as not
                                // cached.
                                if ((audioCacheService == null) || !audioCacheService.isCached(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (cacheState != null) {
                        setStatusState(cacheState);
                    }

                    // The goto-track menu item is re-evaluated only when playback is running.
                    if (AudioService.PlaybackState.valueOf(playbackState) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }

                } else {
                    // A state change for another player type, playlist or track resets this screen
                    // to its idle look: seek bar at zero, play button shown and the time text
                    // blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }

            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Position updates are applied only when the FILE extra equals the shown episode's
                // URL; isSameFile also rejects null and empty values.
                if (isSameFile(url)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // getSeekBar() has just filled the seekBar field, which is why the field
                        // is used directly here.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        // The position is also stored in the cache, so restoreCacheProgress and
                        // updateSeekBar can return to it after the activity restarts.
                        audioCacheService.setProgress(url, position);
                    }
                }

            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the trackIndex field; the field is reached through
                // Podcast14423_Episode.this on the next line.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // The screen follows a track change only while the service plays this playlist;
                // showTrack ignores an index for which the playlist returns no item.
                if (trackIndex != Podcast14423_Episode.this.trackIndex && isPlayingPlaylist()) {
                    showTrack(trackIndex);
                }

            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * A download event receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles FileDownloader broadcasts; the filter in onStart also includes DOWNLOADED,
            // which matches none of these branches and so changes nothing.
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                // getCurrentUrl() returns an empty string when no track is shown, and the length
                // check stops an empty FROM_URI extra from matching it.
                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    long progress =
                            intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalSize =
                            intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // With a known total the status reads as "x of y" and the progress bar is
                    // updated; with a total of 0 only the downloaded amount is shown and the bar
                    // is left as it is.
                    if (totalSize > 0) {
                        String message = TimeFormatter.formatProgress(context, progress, totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        // ProgressBar takes int values, so both long byte counts go through the
                        // same TimeFormatter helper before being set as max and progress.
                        int progressValue = TimeFormatter.toProgressUnits(progress);
                        int totalValue = TimeFormatter.toProgressUnits(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides itself once progress reaches the total, for example
                            // when progress equals totalValue on the last update.
                            downloadProgress.setVisibility(
                                    (progressValue < totalValue) ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        String message = TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    // Download, cancel and delete visibility can change as a download moves on, so
                    // the menu is re-checked on every progress event.
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                    // A non-empty ERROR_MESSAGE extra is shown inside the error_message string;
                    // otherwise the generic ERROR label of the cache state is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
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
     * An audio cache event receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheService broadcasts for the shown episode, keeping the status line
            // and menu items in step with the cache entry for getCurrentUrl().
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // LOADED only matters for the two cache files this activity selects and preloads
                // when the cache service connects and in onStart.
                if ((file != null) && (file.equals("audio_cache.dat") ||
                        file.equals("Podcast14423_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (url != null && (url.length() > 0) && url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    // The current playback position is stored with the DOWNLOADED state so playing
                    // the local copy resumes there. With no bound audio service, or one on another
                    // track, the position is -1, and only the state is stored.
                    if ((audioCacheService != null) && (playlist != null)) {
                        // isCurrentlyPlaying() is true only with a non-null audioService whose
                        // current index is this track, so getPosition is called only on a bound
                        // service playing this episode.
                        int currentPosition = isCurrentlyPlaying() ?
                                audioService.getPosition() : -1;

                        if (currentPosition != -1) {
                            audioCacheService.setProgressState(url, currentPosition,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(url, CacheItem.CacheState.DOWNLOADED);
                        }

                    }
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    // The deleted message replaces the status for 4500 ms, after which the
                    // runnable restores a label from the current playback or cache state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Switch back to playing etc status after a few seconds
                    if (handler != null) {
                        // The runnable can run after onStop has cleared both service fields; in
                        // that case it sets no status and only updates the menu items.
                        handler.postDelayed(new Runnable() {

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public final void run() {
                                // Restore order: PLAYING if the service is playing, PAUSED if it
                                // is paused, otherwise whatever state the cache reports for the
                                // shown URL.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(
                                            audioCacheService.getState(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(
                                        audioCacheService.getState(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown straight away, while the status text switches back after
                    // the delay.
                    Toast.makeText(Podcast14423_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }

            } else if (("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    // Unlike the FileDownloader CANCELLED branch, the download progress bar is not
                    // hidden here.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");

                if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()))) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if STATUS is not the name of a CacheState constant; a
                        // missing extra is already filtered out by the null check.
                        CacheItem.CacheState state =
                                CacheItem.CacheState.valueOf(status);

                        setStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /** Service connection */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder carries a reference to the service; if it yields null the connection is
            // left unmarked and nothing else runs.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceReference.get());
            if (audioService == null) {
                return;
            }

            // serviceBinding is not cleared here; onStop clears both flags together when it
            // unbinds.
            serviceBound = true;

            // The seek bar is synced before the playlist reconciliation below, so it compares the
            // service with this activity's playlist as it was before the service connected.
            updateSeekBar();

            // Reconciles the two playlists: an empty service takes this one; a matching service
            // playlist replaces the local instance, so both share one current index; a different
            // one is replaced only while it is not preparing, playing or paused, so running
            // playback is never interrupted.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this activity sends in its PLAY and START
                    // intents and checks for in state broadcasts.
                    audioService.playerType = 2;

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                } else {
                    if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The options menu is rebuilt because onPrepareOptionsMenu decides goto-track
                // visibility from whether the playlists match.
                supportInvalidateOptionsMenu();

                // If the shown track is the service's paused item, blinking stops so the current
                // time stays steadily visible.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }

            } else {
                // With no playlist of its own, the activity adopts the service's playlist and
                // shows its current track only when the service uses player type 2 and the
                // playlist was set by this activity class.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                        (audioService.playerType == 2)) {

                    // Same activity?
                    String thisClassName = Podcast14423_Episode.this.getClass().getName();
                    // A playlist matches by exact class name or when this class name contains the
                    // playlist's recorded name fragment.
                    if (thisClassName.equals(servicePlaylist.className) || thisClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound state and the reference are cleared; serviceBinding keeps its value
            // until onStop.
            serviceBound = false;
            audioService = null;
        }

    };

    /** Service connection */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioCacheBound becomes true even when the reference yields null, and each use below
            // checks audioCacheService itself.
            audioCacheService = ((AudioCacheService) binder.serviceReference.get());
            audioCacheBound = true;

            if (audioCacheService != null) {
                // The main cache file is selected first and the podcast's own cache file is then
                // preloaded; onStart repeats the same pair when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");

                audioCacheService.preload("Podcast14423_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status label is taken from the cache entry for the shown track.
                        refreshCacheStatus(item.uri);

                        // When the service is already playing this track, the seek position comes
                        // from the service through updateSeekBar; the cached position is restored
                        // only for a track that is not playing.
                        boolean isPlayingFile = false;
                        if ((audioService != null) && playlist.isSamePlaylist(
                                audioService.getPlaylist())) {
                            if (audioService.currentIndex == trackIndex) {
                                isPlayingFile = true;
                            }
                        }

                        if (!isPlayingFile) {
                            restoreCacheProgress(item.uri);
                        }
                    }

                    // Menu items depend on the cache service, so they are refreshed now that it is
                    // available.
                    updateMenuItems();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }

    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            // The broadcast manager must exist before onStart registers the receivers through it.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        setToolbarTitle(R.string.Podcast14423_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The playback controls are inflated from episode_controls into the stub; NO_ID keeps the
        // id the inflated layout declares instead of giving it the stub's inflated id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View playbackControlsView = stub.inflate();
            if (playbackControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Views are looked up only while their fields are null; the same lazy lookup is repeated
        // in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play and pause buttons and the buttons view all open the same context menu built
            // in onCreateContextMenu on a long press.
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
        if (podcastId == -1) {
            // The podcast id is resolved once and used to name the analytics category in
            // showTrack.
            podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast14423");
        }
        // The saved "Track" value is the one written in onSaveInstanceState; onStart shows it once
        // the playlist has been loaded.
        if (savedInstanceState != null) {
            // Retrieve the track index
            trackIndex = savedInstanceState.getInt("Track");

            // Setup last track
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the trackIndex field; showTrack stores it in the field only
                // if the playlist has an item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14423_PlaylistManager.getLastPlaylist();
                showTrack(trackIndex);
            }
        }
        {
            // A banner ad is requested into contentAdLayout here and again in onDelayedAdLoad.
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.loadBanner(this, adLayout);
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff tells applyToolbarColor to take the text color of the toolbar theme, until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarColor(0xffffffff);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14423_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handle the selected context menu item.
     *
     * @param item The selected menu item
     *
     * @return True if the selection has been handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Cases that break out of the switch (download-and-play with a found item, stream and
        // play) fall through to the play analytics event after it; cases that return skip logging.
        switch (item.getItemId()) {

        case OPTION_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // A fresh request code keeps this PendingIntent from being merged with an
                    // earlier one that has an equal intent and the same code.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast14423.playPendingIntent(this, playlist, trackIndex,
                            audioItem.title, requestCode);
                    if (audioCacheService != null) {
                        // With the cache service bound the play intent goes straight to
                        // downloadFile; otherwise the same request is sent as a DOWNLOAD action
                        // with autoplay extras, which starts the service.
                        audioCacheService.downloadFile(getCurrentUrl(), false, true, playIntent);
                        break;
                    }
                    // No service, so send the intent
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                    break;
                }
            }
            // Reached only when there is no playlist or no item for trackIndex; nothing is
            // downloaded and no event is logged.
            return true;

        case OPTION_DOWNLOAD:
            // A bound service is asked directly; otherwise a DOWNLOAD intent with autoplay off
            // starts the service with the request.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUrl(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
            startService(intent);
            return true;

        case OPTION_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
                // Cancelling needs a bound cache service; without one the item does nothing.
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            return true;

        case OPTION_STREAM:
            // Streams regardless of the default play mode preference.
            playEpisode(PlayerType.STREAM);
            break;

        case OPTION_PLAY:
            playEpisode(playerType);
            break;

        case OPTION_PAUSE:
            if (isCurrentlyPlaying()) {
                pausePlayback();
            }
            return true;

        case OPTION_STOP:
            if (isPlayingPlaylist()) {
                // STOP is delivered as a start-service intent carrying the stop action, rather
                // than by calling the bound service.
                intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            }
            return true;

        case OPTION_REWIND:
            if (isPlayingPlaylist()) {
                // Rewind moves the service to 0 and stores 0 for the playlist's current item in
                // the cache; the seek bar is reset only when the service's current track is the
                // one shown.
                audioService.seekTo(0);

                // Also update the cache
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if ((getSeekBar() != null) && isCurrentlyPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    return true;
                }
            }
            return true;

        case OPTION_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentUrl());
                return true;
            }
            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
            startService(intent);
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast14423");
        return true;
    }

    /**
     * Override onCreateContextMenu so that we can provide a custom context menu that supports the
     * audio cache so that we can download remote episodes etc.
     *
     * @param menu The context menu
     * @param view Item of target view
     * @param menuInfo Context information
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the current cache and playback state, so its items can
        // differ every time it opens.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a bound cache service or a playlist, the menu shows only its header title.
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote files not yet cached get the download, cancel and stream options; local or
            // cached files get play-style options only.
            if ((audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isCached(getCurrentUrl())) {
                // It's a remote file and not in the cache yet
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    // So we can download
                    addMenuItem(menu, OPTION_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    // Both download options require the downloadEnabled flag and a cache state
                    // that canDownload allows.
                    addMenuItem(menu, OPTION_DOWNLOAD,
                        R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentUrl())) {
                    // It's queued or downloading, so it can be cancelled
                    addMenuItem(menu, OPTION_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getState(url);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; for example NONE, QUEUED or ERROR still allow
                    // it.
                    canStream = (state != CacheItem.CacheState.STREAMING)
                            && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED)
                            && (state != CacheItem.CacheState.PLAYING)
                            && (state != CacheItem.CacheState.PAUSED);
                }
                if (canStream) {
                    // It can be streamed
                    addMenuItem(menu, OPTION_STREAM,
                            R.string.audio_context_menu_stream);
                }
                // Pause and stop are offered only when the service's current track is this one;
                // pause also needs it to be playing.
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    // Show the pause item
                    addMenuItem(menu, OPTION_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // Show the stop item
                    addMenuItem(menu, OPTION_STOP, R.string.audio_context_menu_stop);
                }

            } else {
                // It's either a local file or downloaded remotely
                if (audioService == null) {
                    // With no service, isCurrentlyPlaying() is false, so this condition is true
                    // and play is added without reaching audioService.isPlaying().
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, OPTION_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, OPTION_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentlyPlaying() && audioService.isPlaying()) {
                        // Show the pause item
                        addMenuItem(menu, OPTION_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Show the stop item
                        addMenuItem(menu, OPTION_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the seek bar is past zero, including a position restored
            // from the cache before anything plays.
            if (seekBar != null) {
                // Should we add the rewind option?
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, OPTION_REWIND, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is offered for any cached file, local-looking or remote.
            if (audioCacheService.isCached(getCurrentUrl())) {
                // Downloaded
                addMenuItem(menu, OPTION_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Create the activity's options menu.
     *
     * @param menu The menu
     * 
     * @return True for success, false to prevent menu items from showing
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ok;

        MenuInflater inflater = getMenuInflater();
        // Item references are kept so later updates can toggle visibility without searching the
        // menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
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

        ok = super.onCreateOptionsMenu(inflater, menu, true);

        return ok;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        // The ad banner is requested again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.loadBanner(this, adLayout);
        }
    }

    /**
     * Clean up resources.
     */
    @Override
    public void onDestroy()
    {
        // The blinker is stopped before destruction so its timer stops toggling the time text.
        stopBlink();
        super.onDestroy();
    }

    /**
     * Called when the activity is re-launched from the notification. 
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent() calls, such as in onStart, read this intent's
            // TRACK_INDEX.
            setIntent(intent);

            // The last playlist replaces the current one only if the manager has one; a null
            // result keeps the existing playlist.
            Playlist lastPlaylist = Podcast14423_PlaylistManager.getLastPlaylist();
            if (lastPlaylist != null) {
                playlist = lastPlaylist;
            }
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1) {
                showTrack(i);
            }
        }
    }

    /**
     * Handle selecting the current activity.
     * 
     * @param item The selected menu item
     * 
     * @return If true, the selection has been handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;

        case R.id.download:
            // Same request as the context menu's download item: the bound service is used when
            // present, otherwise a DOWNLOAD intent starts the service.
            if (audioCacheService != null) {
                // Use the service. This will cause the event to be broadcasted
                audioCacheService.download(getCurrentUrl(), false);

            } else {
                // No service, so send the intent
                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);

                startService(intent);
            }
            return true;

        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            return true;

        case R.id.stop:
            if (isPlayingPlaylist()) {
                intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.rewind:
            // Same rewind steps as the context menu item: service to 0, cache progress to 0 and
            // the seek bar reset only for the playing track.
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);

                // Also update the cache
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
                    if (isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;

        case R.id.delete:
            if (audioCacheService != null) {
                // Use the service. This will cause the event to be broadcasted
                audioCacheService.deleteCachedFile(getCurrentUrl());

            } else {
                // No service, so send the intent
                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUrl());

                startService(intent);
            }
            return true;

        case R.id.share: {
            // If a playlist is loaded but has no item at trackIndex, text becomes this empty
            // string instead of the activity title.
            String shareText = "";
            String text = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String title = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String pubDate = audioItem.date;
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                    // Details go in parentheses after the title: with artist, album and a parsable
                    // date the result is "Title (Artist, Album, Mar 3, 2020)"; with album only
                    // "Title (Album)"; with only a date that does not parse it becomes "Title ()".
                    if (hasArtist || hasAlbum || hasDate) {
                        String details = title + " (";
                        if (hasArtist) {
                            details = details + artist;
                            if (hasAlbum) {
                                details = details + ", " + album;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            details = details + album;
                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                details = details + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title = details + ")";
                    }
                    // The item URI follows the title, separated by a space.
                    shareText = title + " " + audioItem.uri;
                }
                text = shareText;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The final text is placed into the listening_to string and sent through a plain text
            // share chooser intent.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
            startActivity(intent);
            return true;
        }

        case R.id.goto_current_track: {
            int msgId;
            if (playlist != null) {
                // An index of -1 means the playlist has no current track, which leads to the
                // no_current_track toast.
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    showTrack(index);
                    return true;
                }
                msgId = R.string.no_current_track;
            } else {
                msgId = R.string.error_no_playlist;
            }
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            return true;
        }

        default:
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed()
    {
	    finish();
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Handle preparing the menu. The options may vary according to the
     * state of the current track.
     * 
     * @param menu The options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-track is visible only when this playlist is the service's playlist, it has a
        // current index and that index differs from the shown track.
        if (gotoTrackItem != null) {
            // Don't bother if there's no current track
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist && (currentTrack != -1) && (currentTrack != trackIndex));

            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // downloadEnabled is static, so every instance of this activity shares one setting.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // This local boolean shares its name with the canDownload method; Java still resolves
            // canDownload(url) on the next lines as the method call.
            boolean canDownload = (audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isCached(url);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueued(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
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
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The index is saved under "Track", the key onCreate reads back.
        super.onSaveInstanceState(outState);

        // Save the track index
        outState.putInt("Track", trackIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        {
            // The playlist comes from Podcast14423_PlaylistManager only when none is held yet, so
            // a playlist adopted from the service survives a stop and start.
            if (playlist == null) {
                playlist = Podcast14423_PlaylistManager.getLastPlaylist();
            }

        }
        {
            // Setup last track
            if (playlist != null) {
                // An index already held wins over the launch intent's TRACK_INDEX; with neither,
                // -1 is left and no track is shown.
                int trackIndex = -1;
                if (this.trackIndex != -1) {
                    trackIndex = this.trackIndex;
                    showTrack(trackIndex);
                } else {
                    Intent intent = getIntent();
                    if (intent != null) {
                        trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                        if (trackIndex != -1) {
                            showTrack(trackIndex);
                        }
                    }
                }
            }
        }
        // Set the default play mode
        {
            // The default play mode is read again on each start, so preference changes apply on
            // return to the screen.
            playerType = PodcastPreferences.getDefaultPlayMode(this);
        }
        // Initialise the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialise the audio cache
        if (!audioCacheBound && !audioCacheBinding) {
            // First start the service if necessary
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);

            // Now bind it
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);

        } else {
            // With the cache already bound, the file selection and preload are repeated as in the
            // connection callback.
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectFile("audio_cache.dat");

                    audioCacheService.preload("Podcast14423_cache.dat");
                }
            }
        }
        // Register audio receiver
        if (audioReceiver == null) {
            // The category must stay in step with the broadcasts sent; local broadcasts still have
            // to pass this filter's action and category checks.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register the file downloader receiver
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

        // Register the audio cache related event receiver
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Update the seek bar
        updateSeekBar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        // Request that the cache is saved
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind the service
        if (serviceBound || serviceBinding) {
            // Unbinding also runs while a bind is still pending, and the flags are cleared so the
            // next onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Unbind the cache
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Disconnect audio receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // statusText and seekBar are cleared so they are looked up again after a restart; the
        // other cached views are kept.
        statusText = null;
        seekBar = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A white background is treated as no swatch and leaves the controls and header colors
        // unchanged; the foreground color is applied in either case.
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;
            {
                LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
                if (controlsLayout != null) {
                    controlsLayout.setBackgroundColor(toolbarColor);
                }
                LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
                if (headerLayout != null) {
                    headerLayout.setBackgroundColor(toolbarColor);
                }
            }
        }
        applyToolbarColor(fgColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub, seek bar, status and text views used
        // throughout this class.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Apply a suitable color to the track and info text.
     * 
     * @param fgColor Foreground color, or -1 to use the toolbar theme's color
     */
    private void applyToolbarColor(int fgColor) {
        // 0xffffffff is the int value -1, the sentinel for using the toolbar theme's text color.
        // If the theme attribute resolves to 0, accentColor keeps its previous value, which starts
        // as 0xDFFFFFFF.
        if (fgColor == 0xffffffff) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, attr));
                accentColor = fgColor;
            }
        } else {
            accentColor = fgColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's color with accentColor while keeping the icon's own alpha
            // shape.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Check whether the current track can be downloaded. We check the status of the
     * cache item to determine this, rather than any locally stored info.
     * 
     * @return True if it can be downloaded
     */
    private boolean canDownload(String fromUri) {
        boolean canDownload = true;

        if (audioCacheService == null) {
            canDownload = false;

        } else {
            // Download is refused for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and also
            // whenever no cache service is bound; states such as NONE, PAUSED, STREAMING or ERROR
            // allow it.
            CacheItem.CacheState state = audioCacheService.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED) {
                canDownload = false;
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                canDownload = false;
            } else if (state == CacheItem.CacheState.DOWNLOADED) {
                canDownload = false;
            } else if (state == CacheItem.CacheState.PLAYING) {
                canDownload = false;
            }
        }

        return canDownload;
    }

    /**
     * Play the current track.
     * 
     * @param playerType Flag indicating how the track should be handled
     */
    private void playEpisode(PlayerType playerType) {

        // Nothing happens unless trackIndex is a valid index into the loaded playlist.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // Update the active playlist and player type in the current service
            if (audioService != null) {
                // This playlist is pushed to the service and marked active before any PLAY intent,
                // so the TRACK_INDEX in that intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, assets and live streams are played straight away, with no cache
                // lookup.
                if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    // The seek position is read from the seek bar, which may hold a position
                    // restored from the cache, so playback resumes there.
                    int seek = getSeekProgress();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seek);
                    // Make sure the cache knows about the latest position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seek);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);

                } else if (item.type.isLiveStream() || !item.isRemote()) {
                    // Nothing to do for now (external URLs)

                } else {
                    // Reached only for remote items that are not live streams; those need the
                    // cache service to decide between cached playback, streaming and downloading.
                    if (audioCacheService != null) {
                        int progress = 0;
                        // A cached file plays from the cache whatever the play mode preference
                        // says.
                        if (audioCacheService.isCached(item.uri)) {
                            // We have it
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            progress = getSeekProgress();
                            // Make sure the cache knows about the latest position
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(item.uri, progress);

                            // The label is STREAMING only when the service is already streaming
                            // this same file; otherwise PLAYING.
                            CacheItem.CacheState state =
                                    (((audioService != null) && isSameFile(
                                    audioService.getCurrentItem().uri)) &&
                                    audioService.isStreaming()) ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            setStatusState(state);

                            startAudioService(intent);

                        } else if (playerType == PlayerType.STREAM) {
                            // Stream it
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // Streaming is the reverse case: the label is PLAYING only when the
                            // service already plays this file from the cache.
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            progress = getSeekProgress();
                            // Make sure the cache knows about the latest position
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(item.uri, progress);
                            CacheItem.CacheState state = (((audioService != null) &&
                                    isSameFile(audioService.getCurrentItem().uri)) &&
                                    audioService.isPlayingFromCache()) ?
                                            CacheItem.CacheState.PLAYING :
                                            CacheItem.CacheState.STREAMING;
                            setStatusState(state);

                            startAudioService(intent);

                        } else if (canDownload(item.uri)) {
                            // Download-first runs only when the play mode is not streaming and
                            // canDownload allows it; a file that is already queued or downloading
                            // leaves this method doing nothing.
                            String url = item.uri;
                            // Download first
                            if ((url != null) && (url.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Save the current position
                                    int progressValue = getSeekProgress();
                                    // The current seek position is stored before the download
                                    // starts, so playback after the download can resume from it.
                                    audioCacheService.setProgress(item.uri, progressValue);

                                    // Use the service, as this will cause the broadcast event to be sent
                                    boolean downloading = audioCacheService.download(url, true);
                                    if (!downloading) {
                                        Toast.makeText(Podcast14423_Episode.this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(Podcast14423_Episode.this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Decide which to show, the play or pause button.
     * 
     * @param showPause Flag indicating whether to show the pause button
     */
    private void updatePlayPauseButtons(boolean showPause) {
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
            // The buttons area acts as one toggle: its click listener pauses while the pause
            // button is shown and plays otherwise.
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show the details for the specified track.
     * 
     * @param trackIndex The track index
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            // An index with no item leaves everything unchanged, including the trackIndex field.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;

                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date dt = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (dt != null) {
                        // A parsable date becomes a relative span such as "3 days ago"; one that
                        // does not parse is shown as stored.
                        date = DateUtils.getRelativeTimeSpanString(
                                dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

                    } else {
                        date = audioItem.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position is shown 1-based: index 0 in a playlist of 12 displays the
                    // values 1 and 12 in the x_of_y string.
                    String status = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
                    if (textView != null) {
                        textView.setText(status);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if ((date == null) || (date.length() <= 0)) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                {
                    textView = (TextView) findViewById(R.id.description_text);
                    if (textView != null) {
                        // A null description is replaced by no_description; an empty one is shown
                        // as empty.
                        if (description == null) {
                            description = getString(R.string.no_description);
                        }
                        textView.setText(description);
                    }
                }

                // Hide or show the artist section
                boolean showArtist = false;
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The artist section, heading and line included, is hidden when the artist is null
                // or empty.
                final String artist = audioItem.artist != null ? audioItem.artist : "";
                if (artist.length() > 0) {
                    showArtist = true;
                }

                if (!showArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                // Set the status message according to the cache status
                refreshCacheStatus(audioItem.uri);

                // The progress bar stays visible only while this file's cache state is
                // DOWNLOADING.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // Not downloading so hide the progress
                    hideDownloadProgress();
                }

                if (audioItem.duration > 0) {
                    String durationStr = TimeFormatter.formatDuration(audioItem.duration);
                    setTotalTime(durationStr);
                    if (getSeekBar() != null) {
                        // The item duration is scaled by 1000 for the seek bar maximum, so a
                        // duration of 1800 gives a maximum of 1,800,000.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Try to restore last cache progress for this track
                restoreCacheProgress(audioItem.uri);
                // Goto-track visibility, menu items and playback controls are all re-synced
                // because the shown track has changed.
                updateGotoTrackVisibility();

                // Make sure that the current episode's file info etc is reflected in the menu items
                updateMenuItems();

                // Make sure the current position etc is visible
                syncWithService();
                getActivityTitleForAnalytics();
                // The analytics category includes the podcast name resolved from podcastId, and
                // the event label is the episode title.
                FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Helper method for context menus.
     *
     * @param menu The context menu
     * @param itemId The item id
     * @param titleId The title string resource
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // The same id can be requested twice, for example pause from both branches of
        // onCreateContextMenu, so existing ids are skipped to avoid duplicate items.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Get the cache state for the specified file URI.
     * 
     * @param fromUri The file URI
     * @param defaultState The state to use if not found, e.g. it has been downloaded or is playing
     * 
     * @return The cache state
     */
    private CacheItem.CacheState getCacheState(String fromUri, CacheItem.CacheState defaultState) {
        // NONE from the cache, or no cache service at all, falls back to defaultState; for example
        // an unknown file while playing yields PLAYING.
        CacheItem.CacheState state = (audioCacheService != null) ?
                audioCacheService.getState(fromUri) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }

        return state;
    }

    /**
     * Get the current position in the seek bar.
     * 
     * @return int Position
     */
    private int getSeekProgress() {
        // Returns 0 when no seek bar exists.
        int seek = 0;
        if (getSeekBar() != null) {
            seek = seekBar.getProgress();
        }

        return seek;
    }

     /**
     * Check whether the specified file is currently playing/paused.
     * 
     * @param url The file URI
     * 
     * @return boolean True if the file is currently playing
     */
    private boolean isSameFile(String url) {
        // getCurrentUrl() is empty when no track is shown, and the length check stops an empty URL
        // from matching it.
        boolean yes = ((url != null) && (url.length() > 0) &&
                url.equals(getCurrentUrl()));

        return yes;
    }

    /**
     * Check whether the current track is playing.
     * 
     * @return True if it's playing
     */
    private boolean isCurrentlyPlaying() {
        // Compares the service's own current index, while isCurrentTrack compares the playlist's
        // current index; the two can differ when the local playlist instance is not the service's.
        boolean isCurrentTrack = ((audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentIndex == trackIndex));

        return isCurrentTrack;
    }

    /**
     * Check whether the playlist is active in the audio service.
     * 
     * @return True if the playlist is active
     */
    private boolean isPlayingPlaylist() {
        // True whenever the service has this playlist, whatever its track or playback state.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check whether the current track is active.
     * 
     * @return True if it's the current track
     */
    private boolean isCurrentTrack() {
        boolean isCurrentTrack = (playlist != null) && (playlist.getCurrentIndex() == trackIndex);

        return isCurrentTrack;
    }

    /**
     * Check whether the current track is downloading.
     * 
     * @param fromUri The file URI
     * 
     * @return True if it's downloading
     */
    private boolean isDownloading(String fromUri) {
        boolean downloading = false;

        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fromUri);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                downloading = true;
            }
        }

        return downloading;
    }

    /**
     * Check whether the file is queued or being downloaded.
     * 
     * @param fromUri The file URI
     * 
     * @return True if it's queued or downloading
     */
    private boolean isQueued(String fromUri) {
        // Cancel is possible in both QUEUED and DOWNLOADING, unlike isDownloading, which checks
        // DOWNLOADING only.
        boolean isQueued = false;

        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                isQueued = true;
            }
        }

        return isQueued;
    }

    /**
     * Pause playback.
     */
    private void pausePlayback() {
        // The cache entry is marked PAUSED before the PAUSE intent is sent, and only when the
        // service's current track is the one shown.
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentIndex == trackIndex)) {

            // Mark the cache entry as paused
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Reset the seek bar to pre-play state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even if no seek bar view exists.
        setCurrentTime("0:00");
    }

    /**
     * Restore the cache progress for the active file.
     * 
     * @param fromUri The file URI
     */
    private void restoreCacheProgress(String fromUri) {
        // Zero or negative cache progress resets the seek bar and time text to the start.
        if (audioCacheService != null) {
            // Try to restore last cache progress for this track
            int progress = audioCacheService.getProgress(fromUri);
            // Zero or negative progress returns the seek bar and time to the start.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String timeStr = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeStr);
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Update the status according to the state of the cache item.
     * 
     * @param fromUri The file URI
     */
    private void refreshCacheStatus(String fromUri) {
        // Nothing changes when the cache service is unbound.
        if (audioCacheService != null) {
            CacheItem.CacheState state =
                    audioCacheService.getState(fromUri);
            setStatusState(state);
        }
    }

    /**
     * Start the audio service.
     * 
     * @param intent Intent. If no current service exists, bind to it. Otherwise,
     *        update the seek bar etc.
     */
    private void startAudioService(Intent intent) {
        // The intent is delivered with startService first, so playback is a started service; it is
        // also bound with the same intent if no binding exists yet.
        startService(intent);

        // Sync the seek bar and buttons etc
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            updateSeekBar();
        }
    }

    /**
     * Update the goto track menu item's status. It's only visible if the current
     * track is different from the active track and it's part of a playlist.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean needsRefresh = false;
            boolean oldVisible = gotoTrackItem.isVisible();
            // Visible only with a bound service, a shown track, this playlist in the service and a
            // shown track that is not the playlist's current one.
            boolean visible = ((audioService != null) && (trackIndex != -1) &&
                    isPlayingPlaylist() && !isCurrentTrack());

            // The menu is invalidated only when visibility actually changes.
            if (oldVisible != visible) {
                gotoTrackItem.setVisible(visible);
                needsRefresh = true;
            }
            if (needsRefresh) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set the current time of the active track.
     * 
     * @param timeText The time text
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Set the status text to the specified message.
     * 
     * @param message The message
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
     * Set the status text according to the state.
     * 
     * @param state The cache state
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status line; every other state shows its own label.
            if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY)) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Set the total time of the active track.
     * 
     * @param timeText The time text
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Hide the download progress bar.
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
     * Update the menu item status for the current track.
     */
    private void updateMenuItems() {
        // needsRefresh collects any visibility change so the menu is invalidated at most once per
        // call.
        boolean needsRefresh = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Ignore local files
            boolean canDownload = (audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isCached(url);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                // Download is visible only for a remote, uncached file whose cache state also
                // passes canDownload.
                boolean visible = canDownload && canDownload(url);

                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    needsRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Cancel is visible only for a remote, uncached file that is queued or
                // downloading.
                boolean visible = canDownload && isQueued(url);

                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needsRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = audioCacheService.isCached(getCurrentUrl());

                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    needsRefresh = true;
                }
            }

        } else {
            // With no cache service or playlist, all three download items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needsRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needsRefresh = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needsRefresh = true;
                }
            }
        }
        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sync the buttons, seek bar and status with the audio service's playback state.
     */
    private void syncWithService() {
        // A bound service on another track leaves the play button and blinking time; this track on
        // the service mirrors its playback state.
        if (audioService != null && !isCurrentlyPlaying()) {
            updatePlayPauseButtons(false);
            startBlink();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                cacheState = getCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                cacheState = CacheItem.CacheState.PAUSED;

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                cacheState = getCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);

            } else {
                // Preparing sets at most the buffering message and every state other than playing,
                // paused or stopped returns early, so setStatusState below is skipped.
                if (state == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isRemote()
                                && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusState(cacheState);
        }
    }

    /**
     * Stop updating the status message.
     */
    private void stopBlink() {
        // The time text is made visible whatever state the blinker left it in.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start updating the status message.
     */
    private void startBlink() {
        // Blinking starts only after currentTimeText has been looked up, which setCurrentTime does
        // lazily.
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the seek bar so that it reflects the current state. This method is
     * called when the activity is connected to the audio service.
     */
    private void updateSeekBar() {
        // The seek bar is always looked up again here, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isCurrentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);

            // Service position and duration are used only when the service is prepared and on this
            // track; otherwise the cached position for the track is shown.
            if (audioService.isPrepared() && isCurrentPlaylist && isCurrentTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int progress = audioService.getPosition();
                String timeText;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    timeText = TimeFormatter.formatTime(progress);

                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                // The duration is read again for the total time, which shows "0:00" when it is not
                // positive.
                duration = audioService.getDuration();
                timeText = "0:00";
                if (duration > 0) {
                    timeText = TimeFormatter.formatTime(duration);
                }
                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    // The progress updater is scheduled 1000 ms ahead only while playing, and
                    // reschedules itself from there.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    String timeText;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.formatTime(progress);

                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags are handled, so progress set by the updater or receivers
                    // does not cause a seek.
                    if (fromUser && (audioService != null)) {
                        boolean isCurrentPlaylist = (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist &&
                                (audioService.currentIndex == trackIndex);

                        // The service seeks only for its current track; otherwise the position is
                        // just shown and stored in the cache, and playEpisode starts from it
                        // later.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeText);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button is shown only when the service is playing this track.
            boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Get the URL for the active item, i.e. the current file.
     * 
     * @return The URL
     */
    private String getCurrentUrl() {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        String url = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                url = audioItem.uri;
            }
        }

        return url;
    }

    /**
     * Get the cache item status for the active item (current file).
     * 
     * @param fromUri The file URL
     * 
     * @return The current status/state
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {
        // Returns NONE when the cache service is unbound.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getState(fromUri);
        }

        return status;
    }

    /**
     * Get the seek bar.
     * 
     * @return The SeekBar or null if none exists
     */
    private SeekBar getSeekBar() {
        // Looks the view up only while the field is null; onStop clears the field so the next call
        // finds the view again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Updates the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {
            // Runs every 1000 ms on the seek bar's handler; it keeps updating while paused but
            // reschedules only while playing, so a pause ends the loop after one more tick.
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentPlaylist = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist &&
                        (audioService.currentIndex == trackIndex);

                if (isCurrentTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String timeStr = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeStr);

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
     * Controls the blinking status.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {
            // Each tick toggles the current time between visible and invisible and flips
            // statusVisible, which gives the blinking effect.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Return the parent activity class names.
     *
     * @return The class names
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return the detail activity check.
     *
     * @return True if a detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Return the toolbar check.
     *
     * @return True if has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;

    }

    /**
     * Return the parent reachability check.
     *
     * @return True if the parent is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared ParentChecker with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }
}
