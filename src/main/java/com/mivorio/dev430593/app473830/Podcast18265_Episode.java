/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel
 * or delete it, while keeping a seek bar and a status line in step with a bound audio service and
 * a bound audio cache service. onStart loads the playlist, shows the track, binds both services
 * and registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters,
 * so the service references are set by the connections and cleared again in onStop. The connection
 * callbacks reconcile the activity's playlist with the service's, and each receiver drops
 * broadcasts whose uri is not the shown episode's before touching any view. trackIndex and
 * playlist are the shared key: getCurrentFile, isCurrentlyPlaying, both menus and every receiver
 * derive from them. Seek positions are in milliseconds and are mirrored into the cache service per
 * uri, so they can be restored when no player is on the track.
 */
package com.mivorio.dev430593.app473830;

import com.mivorio.dev430593.app473830.AudioService.PlaybackState;
import com.mivorio.dev430593.app473830.CacheItem.CacheState;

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
 * Detail screen built on MivorioActivity; the protected overrides below answer that base class's
 * questions about toolbar, window colour, parent navigation and analytics labels.
 */
public class Podcast18265_Episode extends MivorioActivity {

    /**
     * Play, pause and the surrounding buttons container are looked up lazily by onCreate and
     * updatePlayButtons, so any of them may stay null if the layout lacks the view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // The same literal is passed as the first argument to FirebaseTracker.logEvent by the play
        // listener and by onContextItemSelected.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Read from resources on every call, so it follows the current locale.
        return getString(R.string.Podcast18265_activity_title);
    }


    /**
     * -1 means the podcast code has not been resolved yet; onCreate resolves it once and showTrack
     * turns it into a name for the logged event.
     */
    int podcastCode = -1;

    /**
     * Static, so every instance of this activity shares it; it gates the Download entries of the
     * context menu and all three download items in onPrepareOptionsMenu.
     */
    private static boolean showDownloadActions;
    /**
     * These three items come from onCreateOptionsMenu and stay null until the options menu has
     * been created, which is why every user checks them for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the progress receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Shown only while the service plays this playlist but is on another track, letting the user
     * jump to that track.
     */
    private MenuItem gotoCurrentItem;

    /**
     * May be replaced by the service's own instance when both describe the same playlist, so that
     * getCurrentIndex follows the service.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown; it is set by showTrack once the playlist has an item at the
     * index, or restored from the saved state in onCreate.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShare = false;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * STREAM until onStart replaces it with the preference value; the play button and the context
     * menu's Play entry both use it, while Stream forces STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created with the activity on its main thread, so the delayed status restore after a delete
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection; onStart
     * checks both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Same pair of flags for the cache service connection.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;

    /**
     * Colour applied to the play, pause, time, status, track and date views; applyControlColor
     * replaces it when a theme or swatch colour is available.
     */
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Kept after onToolbarSwatchReady paints the controls and header backgrounds.
     */
    private int toolbarSwatchColor;

    /**
     * One shared instance, so updatePlayButtons can swap it in and out of the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays the shown track in the preferred mode, then logs a Play event.
            playItem(playMode);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18265");
        }
    }

    /**
     * Shared instance for the same swap, used while the track is playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback only acts when the service is on this track.
            pausePlayback();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with this activity as context.
        return parentChecker.isReachable(this, "material");
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Runs when the audio service binds: it refreshes the seek bar, then either hands the
     * activity's playlist to the service, adopts the service's equal playlist, or, when the
     * activity has none, adopts the service's playlist if it belongs to this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference that can yield null; in that case
            // the connection is left unmarked and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Update the seekbar
            updateSeekBar();

            // Sync with activity's playlist
            if (playlist != null) {
                // An empty or missing service playlist is simply replaced; playerType 2 is the tag
                // the STATE_CHANGED receiver and the adoption check below compare against.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is empty, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {

                    // Sharing the service's instance keeps the current index in step; for example
                    // if the service advanced to track 4, playlist.getCurrentIndex() now returns 4
                    // here too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist, use the service's instance
                        playlist = servicePlaylist;
                    } else {
                        // has a different playlist

                        // if service not currently playing, overwrite its playlist
                        if (servicePlaylist.state != PlaybackState.Preparing
                                && servicePlaylist.state != PlaybackState.Playing
                                && servicePlaylist.state != PlaybackState.Paused) {

                            // Reached only when the service is idle on another playlist, so a
                            // playlist that is preparing, playing or paused elsewhere is never
                            // replaced.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;

                        }
                    }
                }

                // Rebuilds the options menu so the go-to-current item reflects the reconciled
                // playlist.
                supportInvalidateOptionsMenu();

                // Blink the current time while this track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == PlaybackState.Paused) {
                    // Blinking starts only when the playlist's current index is this track, the
                    // service is paused, and its item matches ours, mirroring the Paused branch of
                    // the state receiver.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }

                // Returning here keeps the adoption path below for the case where the activity had
                // no playlist of its own.
                return;
            }

            // No activity playlist, so see if the service has one we can use
            Playlist servicePlaylist = audioService.getPlaylist();

            // Only a non-empty playlist tagged with player type 2 may be adopted.
            if (servicePlaylist == null || servicePlaylist.size() <= 0 || audioService.playerType != 2) {
                // No, doesn't have a suitable playlist, just return
                return;
            }

            // Does the active playlist contain this activity?
            String activityClassName = getClass().getName();
            // The service playlist records which screen created it, either by full class name or
            // by a fragment of it; a match means it is this podcast's playlist.
            if (activityClassName.equals(servicePlaylist.className)
                    || activityClassName.contains(servicePlaylist.classNameFragment)) {
                // Yes, so set this activity to the same playlist
                playlist = servicePlaylist;
                // showTrack also sets trackIndex, so the screen opens on the track the service is
                // at.
                showTrack(playlist.getCurrentIndex());
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every service-dependent check fall back to its
            // disconnected branch.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds: it selects the cache files, then shows the stored status
     * and, unless the player is on this track, the stored position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before the null check, so onStop unbinds it whichever way the reference
            // resolves.
            audioCacheBound = true;

            if (cacheService != null) {
                // The shared cache file and this podcast's file are the two names the LOADED
                // broadcast is matched against.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast18265_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Update status, progress, etc
                        String filename = audioItem.uri;
                        // Status comes from the cache's state for the episode's uri.
                        updateStatus(filename);

                        // When the service is on this exact track, the seek bar is driven by
                        // updateSeekBar and the position broadcasts instead, so the stored value
                        // is not restored over it.
                        boolean syncPlayer = false;
                        if (audioService != null) {
                            // Only restore the progress if the player is not active
                            syncPlayer = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex;
                        }

                        if (!syncPlayer) {
                            restoreProgress(filename);
                        }
                    }
                    // Download, cancel and delete items can only be decided once the cache service
                    // is present.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Sends the play intent to the service every time, but binds only when no connection exists;
     * an existing connection just has its seek bar refreshed.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then syncs
            // the UI.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seekbar
            updateSeekBar();
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; stopBlink ends the
     * ticks and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {

                if (captionVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                // Toggled after each tick so the next one does the opposite.
                captionVisible = !captionVisible;
            }
        }
    });
    /**
     * Which visibility the next blink tick applies.
     */
    private boolean captionVisible;

    /**
     * Handles the audio service's state, position, track and error broadcasts, ignoring those that
     * do not concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem ai = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // Any state broadcast not about this screen's track resets the controls to idle:
                // wrong player type, no playlist, no item, the playlist's current index differs
                // from trackIndex, or the item differs. For example the service moving to track 3
                // while track 1 is shown resets track 1's controls.
                if (playerType != 2 || playlist == null || ai == null
                        || playlist.getCurrentIndex() != trackIndex
                            || !ai.isSameAs(playlist.getCurrentItem())) {

                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                    return;
                }

                // s must be the exact name of a PlaybackState constant; Enum.valueOf throws for
                // any other string, including null.
                PlaybackState state = PlaybackState.valueOf(s);
                updatePlayButtons(state == PlaybackState.Playing);

                if (state == PlaybackState.Playing)
                {
                    updateSeekBar();
                    stopBlink();

                    String filename = getCurrentFile();
                    // A cache state such as DOWNLOADED wins over the PLAYING label; PLAYING is
                    // shown only when the cache reports NONE or is absent.
                    CacheState cs = resolveCacheState(filename, CacheState.PLAYING);
                    setStatusText(cs);
                }
                else if (state == PlaybackState.Paused) {
                    // A paused track keeps its position visible but blinking until playback
                    // resumes or stops.
                    startBlink();

                    setStatusText(CacheState.PAUSED);
                }
                else if (state == PlaybackState.Stopped) {
                    // Stopped playback moves the seek bar and time back to the start.
                    resetProgress();
                    stopBlink();

                    String filename = getCurrentFile();
                    CacheState cs = resolveCacheState(filename, CacheState.STOPPED);
                    setStatusText(cs);

                }
                else if (state == PlaybackState.Preparing) {
                    stopBlink();

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            // Buffering is shown only for a remote episode that is not cached; a
                            // cached copy plays without it.
                            boolean showBuffering = cacheService == null || !cacheService.isCached(audioItem.uri);
                            if (showBuffering) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // A playing track can change which track the service is on, so the go-to item is
                // rechecked.
                if (PlaybackState.valueOf(s) == PlaybackState.Playing) {
                    updateGotoTrackItem();
                }

            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // The file extra must equal the shown episode's uri; an empty uri never matches.
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                boolean isForCurrentFile = isCurrentFile(filename);
                if (isForCurrentFile) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The position is in milliseconds, the same unit as the seek bar's max.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null) {
                        // Mirrors the position into the cache so it can be restored after the
                        // player leaves this track.
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't care about this on the player activity

            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. The track is only redrawn when the service moved
                // to a different index of this playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast18265_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error is shown only while connected to the service.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts from the file downloader for the
     * shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                // The length check matters because getCurrentFile returns an empty string when no
                // track is shown, which would otherwise match an empty extra.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long bytesLong = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalLong = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);

                    // A known total gives a "downloaded x of y" message plus a progress bar; an
                    // unknown total gives only the byte count as text.
                    if (totalLong > 0) {
                        String progressText = TimeFormatter.formatProgress(context, bytesLong, totalLong,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);

                        // ProgressBar takes ints, so both long byte counts go through the same
                        // conversion before being used as max and progress.
                        int bytes = TimeFormatter.toProgressUnits(bytesLong);
                        int total = TimeFormatter.toProgressUnits(totalLong);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(bytes);
                            // The bar hides itself once the converted progress reaches the total.
                            boolean visible = bytes < total;
                            downloadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    } else {

                        String progressText = TimeFormatter.formatProgress(context, bytesLong,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }

                    // A download in progress can change whether Download or Cancel should be
                    // offered.
                    updateMenuItems();
                }

            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Cancelled downloads show the cancelled label and drop the progress bar.
                    setStatusText(CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }

            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    // A non-empty message is wrapped in the error format string; otherwise the
                    // generic error label is shown.
                    if (message != null && message.length() > 0) {
                        message = context.getString(R.string.error_message, message);
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Returns the cache's state for the file unless it is NONE or the cache is unbound, in which
     * case the given default is used; for example DOWNLOADED comes back as DOWNLOADED, while NONE
     * with default STOPPED gives STOPPED.
     */
    private CacheState resolveCacheState(String filename, CacheState def) {
        CacheState cs = CacheState.NONE;
        if (cacheService != null) {
            cs = cacheService.getState(filename);
        }
        if (cs != CacheState.NONE) {
            return cs;
        }
        return def;
    }

    /**
     * Handles cache service broadcasts: cache file loaded, download started, finished or already
     * cached, deleted, cancelled, failed, and status changes for the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two cache files selected on connect count; a load of any other file
                // leaves the menu alone.
                if (cacheFilename != null &&
                        (cacheFilename.equals("audio_cache.dat")
                        || cacheFilename.equals("Podcast18265_cache.dat"))) {
                    updateMenuItems();
                }

            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A finished or already cached download removes the progress bar and switches
                    // the menu to offer Delete.
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheState.DOWNLOADED);

                    if (fromUri != null && cacheService != null && playlist != null) {
                        // -1 means no player is on this episode. In that case only the state is
                        // stored and any saved position is kept; otherwise the player's position
                        // is stored with the state.
                        int seekPosition = -1;
                        // isCurrentlyPlaying means the service is on this track of the same
                        // playlist, so its current position is stored with the new state.
                        if (isCurrentlyPlaying()) {
                            seekPosition = audioService.getPosition();
                        }

                        if (seekPosition != -1) {
                            cacheService.setProgressState(fromUri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }

            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deletion notice is shown first and replaced 4500 ms later by the real
                    // status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // The delayed status prefers the player's state, playing before
                                // paused, and falls back to the cache's state for the file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentFile()));
                                }

                                // Runs after the status so the Download item can reappear for the
                                // now uncached file.
                                updateMenuItems();

                            }
                        }, 4500);
                    }

                    // The toast also reports the deletion while the status line shows its notice.
                    Toast.makeText(Podcast18265_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                }

            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Cache-side cancellation shows the cancelled label without touching the
                    // progress bar.
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Same message handling as the downloader's error branch.
                    String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        message = context.getString(R.string.error_message, message);
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (statusString != null) {
                        // The status extra must name a CacheState constant exactly, or valueOf
                        // throws.
                        CacheState status = CacheState.valueOf(statusString);

                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows the item at the given index: title, "x of y" position, relative date, description and
     * artist, then status, seek range, stored progress and play buttons. An index with no item
     * leaves the screen and trackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Set before anything else reads it, since getCurrentFile, restoreProgress and
        // syncPlaybackState all go through trackIndex.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;

        // A parsable date becomes a relative time span at minute resolution; an unparsable one is
        // shown as its raw text, and a missing one hides the date view.
        String date = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date dt = DateParser.parse(audioItem.date);
            Date now = new Date();

            if (dt != null) {
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.date;
            }
        }


        TextView tt = (TextView) findViewById(R.id.title_text);
        if (tt != null) {
            tt.setText(title);
        }

        TextView tv = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 0 of a 12-item playlist gives 1 and 12 as the
            // arguments.
            String trackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackCount);
                tv.setVisibility(View.VISIBLE);
            }

        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }


        TextView desc = (TextView) findViewById(R.id.description_text);
        // A null description gets a placeholder text; an empty one is shown as empty.
        if (description == null) {
            description = getString(R.string.no_description);
        }
        if (desc != null) {
            desc.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);

        View artistLine = findViewById(R.id.artist_line);

        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // A null artist is treated as empty, which hides the heading, line and text together.
        String artist = audioItem.artist != null ? audioItem.artist : "";

        if (artist.length() > 0)
        {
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
        }
        else
        {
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

        // Update status, etc
        String filename = audioItem.uri;

        updateStatus(filename);
        // The progress bar stays only while the cache reports DOWNLOADING; the next progress
        // broadcast updates it.
        if (getCacheStatus(filename) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }


        // The duration is in seconds and is scaled to milliseconds to match the positions the
        // service sends: a duration of 90 gives a max of 90000. Stored progress is restored after
        // the max is raised, so it is not clamped.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // Restores the position stored for this uri, or resets to zero when none is stored.
        restoreProgress(filename);

        // Updates the go-to item and the download items for the newly shown track.
        updateGotoTrackItem();
        updateMenuItems();

        // Puts the play buttons, blink and status in line with the service for this track.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The logged category names the podcast resolved from podcastCode, and the label is the
        // track title.
        FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, podcastCode) + ")", "Show Track", title);
    }


    /**
     * Shows exactly one of play or pause and points the surrounding buttons view at the matching
     * listener, so tapping the bar pauses while playing and plays otherwise.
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

    /**
     * Applies the service's current state to the controls, in the same way as a STATE_CHANGED
     * broadcast: a track the service is not on shows play and no blink.
     */
    private void syncPlaybackState() {
        // Without a service connection the controls keep whatever state they have.
        if (audioService == null) {
            return;
        }
        // A track the service is not on is shown as stopped, with no blink.
        if (!isCurrentlyPlaying()) {
            updatePlayButtons(false);
            stopBlink();
            return;
        }

        // isPlaying decides the buttons, while the state below decides seek bar, blink and status.
        updatePlayButtons(audioService.isPlaying());

        PlaybackState ps = audioService.getState();
        if (ps == PlaybackState.Playing) {

            updateSeekBar();

            stopBlink();

            String filename = getCurrentFile();
            CacheState status = resolveCacheState(filename, CacheState.PLAYING);
            setStatusText(status);
        }
        else if (ps == PlaybackState.Paused) {
            startBlink();

            setStatusText(CacheState.PAUSED);
        }
        else if (ps == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();

            String filename = getCurrentFile();
            CacheState status = resolveCacheState(filename, CacheState.STOPPED);
            setStatusText(status);

        }
        else if (ps == PlaybackState.Preparing) {
            stopBlink();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    boolean showBuffering = cacheService == null || !cacheService.isCached(audioItem.uri);
                    if (showBuffering) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Positive stored progress is applied; otherwise the seek bar returns to the start.
     */
    private void restoreProgress(String filename) {
        // Without the cache service nothing is restored and the seek bar is not reset either.
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);
            // Zero or negative means nothing stored, so the bar returns to the start.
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

    private void updateStatus(String filename) {

        // No cache service means the status line is left as it was.
        if (cacheService != null) {
            CacheState cs = cacheService.getState(filename);
            setStatusText(cs);
        }

    }

    /**
     * True only for a non-empty name equal to the shown episode's uri, so an empty current file
     * never matches.
     */
    private boolean isCurrentFile(String filename) {
        String current = getCurrentFile();

        return (filename != null) && (filename.length() > 0) &&
                (filename.equals(current));
    }

    /**
     * Offers a download unless the cache already has the file queued, downloading, downloaded or
     * playing; NONE, for example, allows it. Returns false when the cache is unbound.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheState cs = cacheService.getState(filename);

        boolean canDownload = cs != CacheState.QUEUED &&
                cs != CacheState.DOWNLOADING &&
                cs != CacheState.DOWNLOADED &&
                cs != CacheState.PLAYING;

        return canDownload;
    }

    /**
     * True only for QUEUED or DOWNLOADING, the states in which Cancel Download is offered.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheState cs = cacheService.getState(filename);

        boolean canCancel = cs == CacheState.QUEUED ||
                cs == CacheState.DOWNLOADING;

        return canCancel;
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds the same playlist and its index is the shown track, whether it
     * is playing, paused or stopped.
     */
    private boolean isCurrentlyPlaying() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();

            playing = playlist.isSamePlaylist(p) && audioService.currentIndex == trackIndex;
        }

        return playing;
    }


    /**
     * Asks the cache directly; false while unbound.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getState(filename) == CacheState.DOWNLOADING;
    }

    /**
     * True while the service holds the same playlist as this screen, on any track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * NONE stands in for the state while the cache is unbound.
     */
    private CacheState getCacheStatus(String filename) {
        if (cacheService != null) {
            return cacheService.getState(filename);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Cached lookup; onStop clears it so the next start looks the view up again.
     */
    private SeekBar seekBar;

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Looks the bar up lazily, then hides it.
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
     * Shows the go-to item only when the service is on this playlist at another track, and
     * rebuilds the menu only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != show) {
                gotoCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes visibility of Download, Cancel and Delete from the cache state and rebuilds the
     * menu only on a change; without cache or playlist all three are hidden. A rebuild calls
     * onPrepareOptionsMenu, which applies its own rules to the same items.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);
            // isRemote here means remote and not yet cached, the only case where Download or
            // Cancel can apply.
            boolean isRemote = audioItem != null && audioItem.isRemote() && !cacheService.isCached(filename);

            if (downloadItem != null) {
                boolean show = isRemote && isDownloadable(filename);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean show = isRemote && isQueuedOrDownloading(filename);
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                // Delete applies only to a remote episode that is in the cache.
                boolean show = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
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
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts the shown track: local files, assets and live streams play at once; a cached remote
     * file plays from the cache; otherwise STREAM plays from the network and any other mode starts
     * a download. Each play path stores the current seek position first.
     */
    private void playItem(PlayerType playMode) {
        // An invalid or unset index does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service takes this playlist and is activated before the play intent arrives, so the
        // intent's track index refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // These sources need no cache, so the play intent goes straight to the service.
        if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream()) {
            // File is already on the device, or a live stream played directly
            Intent playerIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

            // Playback starts from the seek bar position, which the user may have dragged while
            // stopped.
            int seekpos = getSeekPosition();
            playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekpos);

            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekpos);
            }

            // PLAYING is shown immediately; broadcasts from the service update it later.
            setStatusText(CacheState.PLAYING);

            startAndBindAudio(playerIntent);

        } else if (audioItem.type.isLiveStream() || !audioItem.isRemote()) {
            // Anything that is neither local, asset, live nor remote is not played.
            return;
        } else {
            // Remote file

            if (cacheService == null) {
                // Can't access the cache, so we can't play this file
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            int seekpos;

            // A cached copy plays even in download mode.
            if (cacheService.isCached(audioItem.uri)) {
                // Already downloaded, so play the cached copy
                Intent playerIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                seekpos = getSeekPosition();
                playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekpos);

                cacheService.setProgress(audioItem.uri, seekpos);

                CacheState cs = CacheState.PLAYING;
                // If the service is already streaming this file, the label says so instead of
                // PLAYING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    cs = CacheState.STREAMING;
                }
                setStatusText(cs);

                startAndBindAudio(playerIntent);
                return;
            }

            // Streaming plays from the network without waiting for the cache.
            if (playMode == PlayerType.STREAM) {
                Intent playerIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                seekpos = getSeekPosition();
                playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekpos);

                cacheService.setProgress(audioItem.uri, seekpos);

                CacheState cs;
                // Inverse of the cached case: if the service is already playing this file from the
                // cache, the label is PLAYING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                    cs = CacheState.PLAYING;
                } else {
                    cs = CacheState.STREAMING;
                }
                setStatusText(cs);

                startAndBindAudio(playerIntent);
            } else {
                // Just download, unless already downloaded, downloading, or streaming
                if (isDownloadable(audioItem.uri)) {
                    // Download mode stores the position first so a later play resumes from it, and
                    // needs external storage; any failure is reported with a toast.
                    String from = audioItem.uri;
                    if (from != null && from.length() > 0) {
                        boolean hasExternal = StorageUtils.isExternalStorageAvailable();

                        if (hasExternal) {
                            seekpos = getSeekPosition();
                            cacheService.setProgress(audioItem.uri, seekpos);

                            if (!cacheService.download(from, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        }
    }

    /**
     * Pauses only when the service is on this track, recording PAUSED in the cache before sending
     * the pause intent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();

            boolean playing = playlist.isSamePlaylist(p) && audioService.currentIndex == trackIndex;

            if (playing) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentFile(), CacheState.PAUSED);
                }

                Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    private void updateSeekBar() {
        // Always looks the bar up again instead of using the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex;
            // With a prepared player on this track, max and progress come from the service in
            // milliseconds; otherwise the stored position for the uri is shown.
            if (audioService.isPrepared() && playing) {
                // The service's duration and position are in milliseconds, which matches
                // formatTime.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {

                // No active player, just show cached seek position
                AudioItem ai = null;
                if (playlist != null) {
                    ai = playlist.getItem(trackIndex);
                }
                if (cacheService != null && ai != null) {
                    int progress = cacheService.getProgress(ai.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no item or no cache the bar goes to zero and the time label is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }


            // The listener is replaced on each call; user drags seek the player only when it is on
            // this track, but always update the time label and stored position, so a drag while
            // stopped sets where play starts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex;
                        if (playing) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // Pause is shown only when the service is playing this track.
            updatePlayButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Refreshes the seek bar from the player once a second; it reposts itself only while playing,
     * so the loop ends on pause or stop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates happen only while playing or paused, and only when the service is on this
            // track.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex;

                if (playing) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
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
     * Adds an item only when its id is not in the menu yet, so repeated calls never duplicate an
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, final int id, final int titleId) {
        MenuItem miFind = menu.findItem(id);
        if (miFind == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Builds the long-press menu for play, pause and the buttons bar: download, cancel and stream
     * entries for an uncached remote episode, play, pause and stop by player state, plus rewind
     * and delete where they apply. The ids 11 to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers remote episodes not yet cached; local or cached ones fall to the
            // play entries below.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
                // Remote file which has not been downloaded yet

                // User context menu option Download
                if (showDownloadActions && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentFile();
                CacheState cs;
                // cs is assigned inside the condition; Stream is offered only when the file is not
                // streaming, downloading, downloaded, playing or paused.
                boolean canStream = cacheService != null
                        && (cs = cacheService.getState(url)) != CacheState.STREAMING
                        && cs != CacheState.DOWNLOADING
                        && cs != CacheState.DOWNLOADED
                        && cs != CacheState.PLAYING
                        && cs != CacheState.PAUSED;

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and Stop are offered only while the service is on this track.
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    // Show menuitem Pause
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // Show menuitem Stop
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Local file or downloaded file, so we can use it immediately, just need Play

                if (audioService == null) {
                    // Not connected to the audio service
                    if (!isCurrentlyPlaying()
                            || !audioService.isPlaying()) {

                        // Show menuitem Play
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Connected to the audio service

                    if (!isCurrentlyPlaying()
                            || !audioService.isPlaying()) {

                        // Show menuitem Play
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }


                    // Connected case: pause needs the track to be playing, stop accepts playing or
                    // paused.
                    if (isCurrentlyPlaying()
                            && audioService.isPlaying()) {
                        // Show menuitem Pause
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentlyPlaying()
                            && (audioService.isPlaying()
                            || audioService.isPaused())) {

                        // Show menuitem Stop
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Show menu item Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered once the cached seek bar has moved past zero.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file, remote or not.
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the chosen context action; actions that return true skip logging, while those that
     * break out of the switch (Download and Play with an item, Stream, Play) fall through to the
     * Play event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent actionIntent;

        switch (item.getItemId()) {
            // The pending intent lets the cache start playback when the download finishes;
            // unbound, the same request is sent as an intent to the cache service.
            case 11:
                // User selected "Download and Play"
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast18265
                                .createPlayPendingIntent(this, playlist, trackIndex, audioItem.title,
                                        requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            actionIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            actionIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            actionIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(actionIntent);
                        }
                        // Breaking out logs the Play event below; the return after the if is
                        // reached only when there is no item.
                        break;
                    }
                }

                return true;

            case 12:
                // User selected "Download"
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    actionIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    actionIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);

                    startService(actionIntent);
                }

                return true;

            case 13:
                // Cancel is only possible through a bound cache service.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case 14:
                // User selected "Stream"
                playItem(PlayerType.STREAM);
                break;
            case 15:
                // User selected "Play"
                playItem(playMode);
                break;
            case 16: // Pause
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }

                return true;

            case 17: // Stop
                // Stop goes to the service whenever it holds this playlist, whichever track it is
                // on.
                if (isPlaylistActive()) {
                    actionIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(actionIntent);
                }

                return true;

            case 18: // Rewind
                // Rewinds the service and clears the stored position of the playlist's current
                // item, which can differ from the shown track; the bar resets only when the
                // service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0); // Skip to start of track

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case 19: // Delete
                // User selected "Delete"
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    actionIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());

                    startService(actionIntent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the breaking cases.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18265");
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Starts blinking the current-time label.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The timer is stopped only when the time label has been found, and the label is forced
     * visible so it never stays hidden mid-blink.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (timeCurrent != null) {
                blinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the seek bar and the time label to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private TextView timeCurrent;
    /**
     * Looks the label up lazily and silently does nothing if it is missing.
     */
    private void setCurrentTime(String t) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(t);
        }
    }

    private TextView timeTotal;
    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTime(String t) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(t);
        }
    }

    /**
     * Cached status view; onStop clears it so the next start looks it up again.
     */
    private TextView statusText;

    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status; every other state shows its label.
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Free text such as buffering, download progress or errors goes straight to the same view.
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
     * -1 means resolve the colour from the toolbar theme; if that attribute is missing, the
     * previous tint stays. Any other value becomes the tint, for example the swatch text colour,
     * and is applied to every control view.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeId));
                toolbarTint = color;
            }
        } else {
            toolbarTint = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(toolbarTint);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(toolbarTint);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(toolbarTint);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(toolbarTint);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services reach this activity through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18265_activity_title);

        // The controls come from a stub inflated with the episode layout; a NO_ID inflated id lets
        // the inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons bar all open the same long-press context menu.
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

        // Resolved only once per instance.
        if (podcastCode == -1) {
            podcastCode = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast18265");
        }

        if (savedInstanceState != null) {
            // The saved index is shown at once if a playlist is present; otherwise onStart shows
            // it after loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Loads the current playlist and shows the index from the launching intent.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18265_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Loads the banner into the content ad layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's toolbar colour until a swatch arrives.
        applyControlColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner when the base class asks for a delayed load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored as the activity's intent so later reads, such as onStart's, see the new
            // extras.
            setIntent(intent);

            // A missing current playlist keeps the old one.
            Playlist currentPlaylist = Podcast18265_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // Without an index the shown track stays.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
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
        // The index is restored in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Restores the track, reads the play mode, binds both services, registers the receivers and
     * refreshes the seek bar, in that order, so the connection callbacks see the shown track.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from an earlier start is reused.
        if (playlist == null) {
            playlist = Podcast18265_PlaylistManager.getCurrentPlaylist();
        }


        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // First start with no saved index uses the launching intent's index.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }

        }

        // Read on every start so preference changes apply on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);


        // Bind to the AudioService
        if (!serviceBound && !serviceBinding) {
            // Set before binding so a second start before the connection arrives does not bind
            // again.
            serviceBinding = true;

            // Bound with the START action and player type 2, the same tag the rest of this
            // activity checks.
            Intent playerIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, and BIND_IMPORTANT asks for the bound service to be kept
            // at this activity's priority.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast18265_cache.dat");
        }

        // Register receivers

        if (audioServiceReceiver == null) {
            // Registered once per start; onStop unregisters and nulls each receiver so the next
            // start registers it again.
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            // CATEGORY_DEFAULT is part of each filter, alongside the actions.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, iFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, iFilter);
            }
        }

        // Has no effect until the audio service is bound; the connection callback calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache to save while the reference is still set, before it is cleared below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds if a bind was requested even if it never connected.
        if (serviceBound || serviceBinding) {
            // Disconnect from the service
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Same unbinding for the cache connection.
        if (audioCacheBound || audioCacheBinding) {
            // Disconnect from the service
            unbindService(cacheConnection);

            audioCacheBound = false;
            audioCacheBinding = false;
            cacheService = null;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered so stopped screens miss no leaks and gain no updates.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Cleared view caches make the next start look the views up again.
        statusText = null;
        seekBar = null;
        // onServiceConnected starts the blink again for a paused track on the next start.
        stopBlink();
    }

    /**
     * Paints the controls and header with the toolbar swatch when one exists (-1 means none) and
     * tints the controls with the text colour, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyControlColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflates the episode menu and keeps references to the items whose visibility changes
        // with playback and cache state.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Find playback-specific items
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        // Find download items
        downloadItem = menu.findItem(R.id.download);
        // Cancel and Delete are toggled by updateMenuItems and onPrepareOptionsMenu.
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned to the action bar with its icon when enabled, and removed otherwise.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class gets the inflater and menu to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets visibility each time the menu is prepared: go-to for another track of the active
     * playlist, and download items only when download actions are enabled and the cache is bound.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update playback-specific items
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Uses the playlist's current index, so when the playlist is the service's
                // instance it follows the service.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playing && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Update download items
        if (showDownloadActions && cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(filename)) {
                isDownloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile()));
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
        Intent toActivity;

        switch (item.getItemId()) {
            // Jumps to the playlist's current track; the toast says whether the playlist or the
            // current track is missing.
            case R.id.goto_current_track: {
                int currentTrackIndex = -1;
                int apiErrorCode = R.string.error_no_playlist;

                if (playlist != null) {
                    apiErrorCode = R.string.no_current_track;

                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);

                        return true;
                    }
                }

                Toast.makeText(this, apiErrorCode, Toast.LENGTH_LONG).show();

                return true;
            }
            // Same rewind as the context menu: service, stored position of the playlist's current
            // item, then the bar if the service is on this track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0); // Skip to start of track

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            // Stop is sent only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;

            // Same download request as the context menu, without autoplay.
            case R.id.download: {
                // User selected "Download"
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    toActivity = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    toActivity.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    toActivity.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);

                    startService(toActivity);
                }

                return true;
            }
            case R.id.cancel_download: {
                // User selected "Cancel Download"
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;
            }
            case R.id.delete: {
                // User selected "Delete"
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    toActivity = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    toActivity.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());

                    startService(toActivity);
                }

                return true;
            }

            // Opens the podcast preferences, whose default play mode onStart reads back.
            case R.id.preferences: {
                toActivity = new Intent(this, PodcastPreferences.class);
                startActivity(toActivity);

                return true;
            }

            case R.id.share: {
                // Builds the shared text as title, then artist, album and formatted date in
                // parentheses where present, then the uri; for example title "Ep 5", artist "Host"
                // and album "Show" give "Ep 5 (Host, Show) " plus the uri when there is no date.
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean haveArtistName = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        if (haveArtistName || haveAlbum || haveDate) {
                            title += " (";

                            Date dt;
                            if (haveArtistName) {
                                title += artist;

                                if (haveAlbum) {
                                    title += ", " + album;
                                }

                                if (haveDate) {
                                    dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            } else if (haveAlbum) {
                                title += album;

                                if (haveDate) {
                                    dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                dt = DateParser.parse(date);
                                if (dt != null) {
                                    title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " " + audioItem.uri;
                    } else {
                        // With a playlist but no item at trackIndex the shared title is empty;
                        // with no playlist it is the activity title.
                        title = "";
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // "Listening to..."
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(shareIntent);

                return true;
            }

            default:
                // Every other item, such as home navigation, is left to the base class.
                return super.onOptionsItemSelected(item);
        }
    }
}
