/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download, cancel,
 * delete and share it. The playlist comes from Podcast27501_PlaylistManager or from the audio
 * service. The track shown is held in trackIndex, and nearly every helper compares it with the
 * service's current index. onStart binds the audio and cache services and registers three local
 * broadcast receivers; onStop undoes all of it. Until the bindings complete, audioService and
 * cacheService are null and the helpers skip their work, so the UI is redrawn again from the
 * connection callbacks and from the broadcasts.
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
 * Detail page built on MivorioActivity's toolbar, analytics and parent hooks. The overrides near
 * the end supply the layout, the titles and the colours those hooks use.
 */
public class Podcast27501_Episode extends MivorioActivity {

    /**
     * Static, so it is shared by every instance of this page. When false, onCreateContextMenu adds
     * no download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsAllowed;

    /**
     * Stays -1 until onCreate resolves it from the page's class name. showTrack uses it to build
     * the analytics label.
     */
    int pageId = -1;

    /**
     * Static and shared by every instance; only isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Playback broadcasts from the audio service, received through LocalBroadcastManager while the
     * activity is started. Each action is matched against the track shown here, so updates for
     * other tracks or playlists only reset this page's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The UI follows the new state only when the service plays for player type 2 (the type
            // this page sets on the service), on this playlist's current index, and that index is
            // the track shown. Any other combination falls to the final else branch, which shows
            // the not-playing look.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for a null or unknown name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);

                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        // If the cache holds a state for this URI, such as DOWNLOADED or
                        // STREAMING, it is shown. Only NONE is replaced, here by PLAYING.
                        CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                        updateStatus(cacheState);
                        // The shown track may have become the current one, so the "go to current
                        // track" item may need hiding.
                        updateGotoTrackItem();
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatus(CacheItem.CacheState.PAUSED);
                    } else if (newState != AudioService.PlaybackState.Stopped){
                        if (newState == AudioService.PlaybackState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem playItem = playlist.getItem(trackIndex);
                                if (playItem != null && playItem.isRemote()) {
                                    boolean cached = (cacheService != null && cacheService.isCached(playItem.uri));
                                    if (!cached) {
                                        //
                                        //  Indicate to the user that the file is buffering
                                        //
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    } else {
                        // Stopped: the bar goes back to 0:00, and the status shows the cache
                        // state, or blank when the cache has none, because updateStatus blanks
                        // STOPPED.
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                        updateStatus(cacheState);
                    }
                } else {
                    // Another track or playlist changed state, so this page shows a reset bar, the
                    // play button and a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry the file URI, not an index. isCurrentUri rejects null and
                // empty values, so a broadcast without the extra is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (isCurrentUri(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    // The bar is looked up lazily, and its unit is whatever the service sends in
                    // SEEK_POSITION. The text is formatted from that same value.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // The position is saved in the cache, so restoreCachedProgress and
                    // updateSeekBar can put the bar back here later.
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //  Nothing to update for the now playing text.
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which showTrack ignores because the playlist has no
                // item there. A change to the already shown index, or of another playlist, is
                // skipped.
                int itemIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                if (itemIndex != trackIndex && isPlaylistActive()) {
                    showTrack(itemIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Service errors are shown only while bound; after onStop, audioService is null.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Broadcasts from AudioCacheService about the download and cache state of files. Except for
     * LOADED, each branch acts only when the broadcast URI is the URI of the track shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two cache files this page selects and preloads on connect trigger a
                // menu refresh, because only their state feeds the download, cancel and delete
                // items.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27501_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // A download of the shown file has started, so the download item hides and the
                // cancel item can appear.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Both a finished download and a file already in the cache end with a hidden
                    // progress bar, the DOWNLOADED status and the refreshed menu.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 remains when the audio service is not on this track. The state is then
                        // stored without a position; otherwise the current playback position is
                        // stored with DOWNLOADED.
                        int position = -1;
                        if (isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgressState(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {

                    // The "deleted" message replaces the status for 4500 ms. After that, the
                    // runnable below puts back the playback state or, failing that, the cache
                    // state.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The delay runs on the activity's handler, so the runnable can run after
                        // onStop. It rechecks audioService and cacheService, which onStop sets to
                        // null.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //
                                //	If the file is being played back, restore the original
                                //	status.  Otherwise, show the cache state.
                                //
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatus(cacheService.getState(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatus(cacheService.getState(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once and does not wait for the delayed status restore.
                    Toast.makeText(Podcast27501_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The cancelled status stays until the next status broadcast or showTrack.
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                    // A non-empty message goes into the error_message format. A null or empty one
                    // falls back to the ERROR label from updateStatus.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // STATUS is a CacheState constant name. A missing extra is ignored, and an
                    // unknown name makes valueOf throw.
                    String value = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (value != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(value);
                        updateStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Byte-level download progress from FileDownloader. Of the actions registered in onStart, it
     * handles PROGRESS, CANCELLED and ERROR, each only for the URI of the track shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long totalProgress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // A total of 0, or a missing TOTAL_BYTES extra, means the size is unknown.
                    // Only the byte count is then shown, and the progress bar is left as it is.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(context, totalProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        //
                        //  Scale the byte counts to fit the ProgressBar.
                        //
                        int formattedProgress = TimeFormatter.toProgressUnits(totalProgress);
                        int formattedTotal = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // Max and progress both pass through toProgressUnits, so they share one
                            // unit. The bar hides itself once progress reaches the total.
                            downloadProgress.setMax(formattedTotal);
                            downloadProgress.setProgress(formattedProgress);
                            downloadProgress.setVisibility(formattedProgress < formattedTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String message = TimeFormatter.formatProgress(context, totalProgress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    // Refreshes the menu on each progress broadcast, so the cancel item becomes
                    // visible as soon as the cache reports DOWNLOADING.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Tapping play (or the buttons panel while stopped) uses playbackMode, the default play mode
     * read from preferences in onStart, and then logs an analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast27501");
        }
    }

    /**
     * Pausing only happens when the service is on this playlist and this track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The bound service, or null before onServiceConnected, after onServiceDisconnected and after
     * onStop.
     */
    private AudioService audioService;
    /**
     * Either the manager's current playlist or the service's own instance. onServiceConnected
     * swaps in the service's instance when both are the same playlist, so the current index is
     * read from one shared object.
     */
    private Playlist playlist;
    /**
     * Found lazily by setCurrentTime. BlinkRunner, startBlinking and stopBlinking only act once it
     * has been found.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private View buttonsView;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These four menu references are captured in onCreateOptionsMenu and stay null until the
     * options menu exists, so every user checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    /**
     * False by default, so onCreateOptionsMenu removes the share item unless something sets this
     * first.
     */
    private boolean shareEnabled = false;
    /**
     * Background colour taken from the toolbar swatch and painted onto the controls and header
     * panels.
     */
    private int toolbarColor;
    /**
     * ARGB colour for the control icons and texts. It is used until a theme or swatch colour
     * replaces it in applyToolbarColor.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * Created with the activity, so it posts to the thread that created it. Only the delayed
     * status restore after a deletion uses it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    /**
     * Tints the play and pause icons and colours the status, time, track and date texts. An
     * argument of -1 means "take the text colour of the toolbar theme". If the theme attribute is
     * not set, the previous toolbarIconColor is kept, so the views are repainted with the old
     * colour.
     */
    private void applyToolbarColor(int iconColor) {
        if (iconColor == -1) {
            //
            //  Use the color from the toolbar theme, if one is set.
            //
            int toolbarThemeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarThemeResourceId));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        // These locals shadow the playButton and statusText fields, so the views are looked up
        // again each time and the fields are left as they are.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(toolbarIconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarIconColor);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(toolbarIconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarIconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Runs when the audio service binding completes. It reconciles this page's playlist with the
     * one the service holds, then redraws the seek bar and buttons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder holds a reference to the service that can come back null. In that case
            // the connection is left unmarked, so audioServiceBound stays false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Called before the playlist is reconciled, so the first redraw compares against
            // whatever playlist the service held at binding time.
            updateSeekBar();

            Playlist serviceList;
            if (playlist != null) {
                //
                //  Hand this playlist to the service, unless the service is busy with another one.
                //
                serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Same playlist: the page adopts the service's instance, so its current index
                    // and state are the ones the service updates.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        // A different playlist is replaced only while the service is not
                        // preparing, playing or paused, so opening this page does not cut into
                        // other audio.
                        if (serviceList.state != AudioService.PlaybackState.Preparing &&
                                serviceList.state != AudioService.PlaybackState.Playing &&
                                serviceList.state != AudioService.PlaybackState.Paused) {

                            audioService.setPlaylist(playlist);
                            // Player type 2 tags the service as driven by this page type. The
                            // receiver and the class-name check further down test for it.
                            audioService.playerType = 2;
                        }
                    }
                } else {    //  The audio service does not yet have a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Makes onPrepareOptionsMenu run again, so the "go to current track" item reflects
                // the playlist just chosen.
                supportInvalidateOptionsMenu();
                //
                //  If the shown track is the paused one, show the paused state.
                //
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Opened without a playlist, for example from a notification: the service's list
                // is adopted only if it was set up by this page type, judged by player type 2 and
                // by the class name being equal to, or containing, the names stored on the list.
                serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 &&
                        audioService.playerType == 2) {
                    String thisClass = Podcast27501_Episode.this.getClass().getName();
                    if (thisClass.equals(serviceList.className) ||
                            thisClass.contains(serviceList.classNameFragment)) {

                        playlist = serviceList;
                        // Shows the track the service is on, which sets trackIndex and runs the
                        // full UI refresh.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, onStart sees audioServiceBound false. It binds again only if
            // audioBindPending is also false.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Lazy lookup, so callers can test the return value for null before using the seekBar field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Gives the cache's state unless it is NONE or the cache is not bound. For example, with
     * cacheService null and a fallback of PLAYING, the result is PLAYING; if the cache reports
     * DOWNLOADED, the result is DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String uri,
                                                    CacheItem.CacheState statusIfNotFound) {
        CacheItem.CacheState state = (cacheService != null) ?
                cacheService.getState(uri) : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : statusIfNotFound;
    }

    /**
     * Starts the service, so it keeps running after unbinding, and binds it if no binding exists
     * yet. audioBindPending marks the bind as requested, so onStart does not request a second one
     * before the connection callback arrives.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * cacheServiceBound is set by the connection callback. cacheBindRequested is set as soon as
     * bindService is called. onStart needs both to avoid double binding.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private boolean audioServiceBound;
    private boolean audioBindPending;
    private AudioCacheService cacheService;
    /**
     * Replaced in onStart by the user's default play mode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Adds an entry only if the id is not in the menu yet, so an id added by more than one branch
     * appears once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textResource) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, 0, textResource);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its own label. The view is
     * looked up lazily because onStop clears the field.
     */
    private void updateStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * True only when bound and the service's playlist is the same as this page's, whichever track
     * is playing.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False while the cache is unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING counts as downloadable, including NONE, ERROR and CANCELLED.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(uri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(uri);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares only the playlist's current index with the shown track and does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Starts the shown track in the given mode. Local, bundled and live-stream items go straight
     * to the audio service. Otherwise only downloadable, non-streamable items are handled: a
     * cached file plays from the cache, STREAM mode streams it, and any other mode queues a
     * download. Any other item, or an index outside the playlist, starts nothing.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            //
            //  Hand our playlist to the service, so it does not play another one.
            //
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, bundled assets and live streams skip the cache and go straight to
                // the final else branch.
                if (!item.isLocalFile() && !item.isAsset() && !item.type.isLiveStream()) {
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            boolean cached = cacheService.isCached(item.uri);
                            //
                            //  If the file has been downloaded, play it locally.  Otherwise, stream
                            //  or download it depending on the play mode.
                            //
                            if (cached) {
                                Intent intentAudio = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                // The position comes from the seek bar, so a position the user
                                // dragged to, or one restored from the cache, is where playback
                                // starts. It is also saved for the file.
                                int seekPosition = getSeekPosition();
                                intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                //
                                //  If the service is streaming the file at the moment, indicate that in the status.
                                //
                                CacheItem.CacheState currentState =
                                        (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
                                                audioService.isStreaming()) ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;

                                updateStatus(currentState);
                                startAudioService(intentAudio);
                            } else if (playerType == PlayerType.STREAM) {
                                Intent intentAudio = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                CacheItem.CacheState currentState =
                                        (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
                                                audioService.isPlayingFromCache()) ?
                                                CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;

                                updateStatus(currentState);
                                startAudioService(intentAudio);
                            } else {
                                // Any other mode downloads instead of playing. A file already
                                // queued, downloading or downloaded is not queued again. The seek
                                // position is stored first, so a later play resumes from it.
                                if (isDownloadable(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            cacheService.setProgress(item.uri, getSeekPosition());
                                            // A false return means the cache service did not
                                            // accept the download, which the user sees as a toast.
                                            if (!cacheService.download(uri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote item but the cache is not bound, so nothing starts.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intentAudio = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intentAudio.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }

                    updateStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intentAudio);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons panel's click listener follows the
     * same state, so tapping the panel while playing pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * Redraws the bar from the service when it is prepared and on this track; otherwise from the
     * position saved in the cache. The field is always looked up again here, and nothing happens
     * before the service is bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isPlayingCurrentTrack = isPlaylistActive && audioService.currentIndex == trackIndex;
            boolean isPrepared = audioService.isPrepared();

            if (isPrepared && isPlayingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Without a known duration, the total shows 0:00.
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh; progressUpdater keeps rescheduling itself
                    // while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not on this track: the bar shows the saved position for the shown file, or 0:00
                // when none is saved or the cache is unbound.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (cacheService != null && (item != null)) {
                    int seekTo = cacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatTime(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call, so it always reads the current fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. On the active track they seek the service; on
                    // any other track they only move the text and the saved position, which
                    // playEpisode later passes as SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (isPlaylistActive) {
                            if (audioService.currentIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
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
            // The pause button shows only when the service is playing this track; otherwise the
            // play button shows.
            boolean isPlaying = audioService.isPlaying();
            boolean isPlayingThis = isPlaying && isPlayingCurrentTrack;
            updatePlayPauseButtons(isPlayingThis);
        }
    }

    /**
     * The bar is looked up lazily and hidden with GONE, so it takes no space.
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
     * True for QUEUED or DOWNLOADING; this decides whether the cancel entries appear.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * -1 means no track shown. It is saved under "Track" in onSaveInstanceState and read back in
     * onCreate.
     */
    private int trackIndex = -1;

    /**
     * Makes index the shown track and redraws everything that depends on it. If the playlist has
     * no item there (getItem gives null), trackIndex and the UI stay as they were, so -1 or an
     * out-of-range index from a broadcast is harmless.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String pubDate = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date is shown relative to now, with a minimum resolution of
                    // 60000 ms (one minute) and abbreviated wording. An unparseable one is shown
                    // as its raw string.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shows a one-based position, for example index 2 of a 10-item playlist passes
                    // 3 and 10 to the x_of_y format.
                    String status = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(status);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string; an empty one is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                // The artist heading, rule and text are shown or hidden together, depending on
                // whether there is a non-empty artist.
                String artist = item.artist != null ? item.artist : "";
                if (artist != null && artist.length() > 0) {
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

                // The status starts from the cache state; syncWithAudioService further down
                // replaces it if the service is on this track.
                refreshCacheStatus(item.uri);

                // The download bar stays visible only while the cache reports this file as
                // DOWNLOADING, so FileDownloader progress can keep updating it.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The seek bar's max is the duration times 1000; an item duration of 90 gives a
                // max of 90000. Items with no duration leave the previous max and total text in
                // place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The restore runs before syncWithAudioService, so when the service is on this
                // track its live position replaces the saved one.
                restoreCachedProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncWithAudioService();

                //
                //  Log the shown track for analytics purposes.
                //
                getActivityTitleForAnalytics();
                // The event label includes the page name resolved from pageId, and the value is
                // the episode title.
                FirebaseTracker.logEvent("Podcast (" +
                        ActivityIdResolver.getName(this, pageId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * NONE also stands for "cache not bound".
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        return cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Leaves the status text as it is while the cache is unbound.
     */
    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(uri);
            updateStatus(state);
        }
    }

    /**
     * Gives the empty string when no track is shown, so every URI comparison against broadcasts
     * fails and the receivers ignore them.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Null and empty URIs never match, even when no track is shown and getCurrentUri is also
     * empty.
     */
    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * True when the service is on this playlist and on the shown index, whether playing, paused or
     * stopped; callers check isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        return isPlaylistActive() && audioService.currentIndex == trackIndex;
    }

    /**
     * Acts only when the service is on this playlist and on the shown track. PAUSED is written to
     * the cache before the PAUSE command is sent, so the stored state is already set when the
     * service reports back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()));
            if (active && audioService.currentIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Toggled by each BlinkRunner run, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * One blink step for BlinkTimer. It does nothing until currentTimeText has been found.
     */
    final class BlinkRunner implements Runnable {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * 0 when the seek bar is not in the layout.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * A saved progress of 0 returns the bar to the start.
     */
    private void restoreCachedProgress(String uri) {
        // Does nothing while the cache is unbound; onServiceConnected of the cache calls it again
        // once bound.
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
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
     * The item is visible when the service is on this playlist but on a track other than the one
     * shown. The menu is invalidated only when visibility actually changes, to avoid needless menu
     * rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean needsUpdate = false;
            boolean newVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack());
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                needsUpdate = true;
            }
            if (needsUpdate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state and invalidates the
     * menu only when one of them changed. Invalidating reruns onPrepareOptionsMenu, which sets the
     * same items again and also requires downloadsAllowed.
     */
    private void updateMenuItems() {
        boolean needsUpdate = false;

        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel make sense only for a remote item that is not cached yet; delete
            // needs the opposite, a remote item that is cached.
            boolean currentUriValid = (item != null && item.isRemote() &&
                    !cacheService.isCached(currentUri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = currentUriValid && isDownloadable(currentUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = currentUriValid && isQueuedOrDownloading(currentUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needsUpdate = true;
                }
            }
        } else {
            // Without the cache or a playlist, nothing can be downloaded or deleted, so all three
            // items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }
        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazy lookup. This is also where currentTimeText first becomes non-null, which blinking
     * needs.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Applies the same state-to-UI mapping as STATE_CHANGED, taken from the service's current
     * state. When the service is not on this track, the page gets the not-playing look.
     */
    private void syncWithAudioService() {
        // Service bound but on another track or playlist: the not-playing look.
        if (audioService != null && !isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            startBlinking();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                updateStatus(cacheState);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                updateStatus(CacheItem.CacheState.PAUSED);
            } else if (state != AudioService.PlaybackState.Stopped) {
                if (state == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    //
                    //  Determine if the item preparing has to be fetched or is already cached.
                    //
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            boolean cached = (cacheService != null && cacheService.isCached(item.uri));
                            if (!cached) {
                                //
                                //  Indicate to the user that the file is buffering
                                //
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            } else {
                resetProgress();
                startBlinking();
                CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                updateStatus(cacheState);
            }
        }
    }

    /**
     * Puts the bar at 0 and the text at 0:00, using the seekBar field and looking it up if needed.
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

    /**
     * The time text is always left visible, so stopping never leaves it hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until currentTimeText has been found by setCurrentTime. The text starts
     * visible, and the timer toggles it from there.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the bar from the service and reschedules itself after 1000 ms only while the
     * service is playing. A paused service gets one last update, and the chain stops once the
     * service stops or is unbound.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

                // Other tracks' positions are not drawn, but the chain keeps running while the
                // service plays them.
                if (playlistActive && audioService.currentIndex == trackIndex) {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Drives BlinkRunner, which toggles the current-time text. startBlinking and stopBlinking
     * start and stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunner());
    /**
     * Created once, so updatePlayPauseButtons swaps between the same two listener instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27501_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The activity is finished before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu; the numeric ids match the ones
     * passed to addMenuItem. Only download-and-play, stream and play leave the switch with break
     * and reach the analytics event at the end; the other ids return early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 11:
                //
                //  Start the download and set the service up to play it when completed.
                //
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play gets a fresh request code, so its pending intent
                        // does not replace one created for another download.
                        int playIntentCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast27501.buildPlayPendingIntent(
                                this, playlist, trackIndex,
                                audioItem.title, playIntentCode);
                        // When the cache is bound, it is called directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY and the pending intent starts the service, which
                        // can play the file once it is downloaded.
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                    } else {
                        // No item at the shown index: handled, but nothing is started or logged.
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case 12:
                if (cacheService != null) {
                    // Download only, without autoplay; bound and unbound paths pass the same false
                    // flag.
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:	//	Stream
                playEpisode(PlayerType.STREAM);
                break;
            case 15:	//	Play
                playEpisode(playbackMode);
                break;
            case 16:	//	Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:	//	Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:	//	Rewind
                //
                //  Set the position of the active playlist's track back to 0.
                //
                if (isPlaylistActive()) {
                    // Rewinds whichever track the service is on in this playlist. The shown bar is
                    // reset only if that track is the one shown.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    // Deletion is reported back through the cache's DELETED broadcast, which
                    // drives the status and the toast.
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        //
        //  Log the play for analytics purposes.
        //
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast27501");

        return true;
    }

    /**
     * Inflates the episode controls into the stub, wires the play and pause buttons and registers
     * them and the panel for the long-press menu. Tracks already known are shown; the services are
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27501_activity_title);
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the stub's own id on the inflated view, so the controls can still be
            // found as music_controls.
            stubView.setInflatedId(View.NO_ID);

            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }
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
        if (pageId == -1) {
            pageId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast27501");
        }
        if (savedInstanceState != null) {
            // Restores the shown index saved in onSaveInstanceState. onStart shows it once the
            // playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the trackIndex field; showTrack sets the field only if the
                // index exists in the playlist.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27501_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this page is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the icon colour from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state; it stays empty (header
     * only) while the cache is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Remote and not cached: offers download, cancel and stream entries as the cache state
            // allows, plus pause and stop when the service is on this track.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
                if (downloadsAllowed && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                boolean canPlay = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(uri);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canPlay = (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED);
                }
                if (canPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Cached or local item with a bound service: Play unless this track is playing,
                // and Pause or Stop when the service is on this track.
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
            // Rewind appears only when the bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * onPrepareOptionsMenu show and hide.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        // The base class's three-argument variant completes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer before the activity goes away.
     */
    @Override
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Reused instance: takes the manager's current playlist if there is one, then shows the
     * requested track. An intent without TRACK_INDEX keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast27501_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Options menu actions. Download, cancel and delete act on the shown track's URI, while rewind
     * and stop act on whatever the service is doing with this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:   // Goto Current Track
                // Stays 0 when the jump succeeds; otherwise it holds the string resource for the
                // toast.
                int messageId = 0;

                if (playlist != null) {
                    // The current index is read from the playlist, so it is only the service's
                    // index when the service's playlist object was adopted.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                if (messageId != 0) {
                    Toast.makeText(this, messageId,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri" from whatever parts are present, for
            // example title T with artist A, no album and a parseable date gives "T (A, <date>)
            // <uri>". An unparseable date is left out, and the text is passed to the listening_to
            // format.
            case R.id.share: {
                String playingText = "";

                String title = getTitle().toString();
                String listeningTo = title;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String description = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            description += " (";
                            if (hasArtist) {
                                description += artist;
                                if (hasAlbum) {
                                    description += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        description += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                description += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        description += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    description += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            description += ")";
                        }
                        description += " ";
                        playingText = description + audioItem.uri;
                    }
                    // With a playlist present, the page title is replaced even when there is no
                    // item at the shown index, in which case the shared text is built from the
                    // empty string.
                    listeningTo = playingText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                startActivity(shareIntent);
            }
            return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every menu invalidation and sets item visibility outright, unlike updateMenuItems,
     * which only flips items that changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //
        //  Show the "go to current track" item only if this playlist is active, it has a current
        //  track, and that track is not the one shown on the page.
        //
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean goToCurrentItemVisible = (active && currentIndex != -1 && currentIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(goToCurrentItemVisible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // With downloads not allowed, the cache unbound or no playlist, all three download-related
        // items are hidden.
        if (downloadsAllowed && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean currentUriValid = item != null && item.isRemote();
            if (currentUriValid) {
                currentUriValid = !cacheService.isCached(currentUri);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(currentUriValid && isDownloadable(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(currentUriValid && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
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

    /**
     * Saves the shown index so a recreated activity reopens on the same track.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: the playlist and track are shown first, then the services are bound, the
     * receivers registered and the bar drawn. Cache-dependent parts are redrawn again when the
     * cache connection completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast27501_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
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

        // Read on every start, so a change made in PodcastPreferences takes effect when returning
        // to this page.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting the service; playEpisode starts it with startService when
        // playback begins.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it outlives this page's binding, for
        // example for running downloads.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast27501_cache.dat");
            }
        }
        // Each receiver is registered only if it is not already, and onStop unregisters it and
        // sets it to null, so each start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
            }
        }

        // Redraws the bar and buttons if the audio service is still bound from earlier; otherwise
        // the connection callback does it.
        updateSeekBar();
    }

    /**
     * Asks the cache to save before unbinding, then drops both bindings and all receivers. The
     * pending flags are cleared too, so the next onStart binds afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioServiceBound || audioBindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These cached views are cleared, so the next lookups find them again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Runs when the cache binding completes. It selects the cache files, redraws the status and
     * menu, and restores the saved position unless the audio service is on this track, whose live
     * position takes precedence.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) iBinder;
            // The service reference can be null; the binding is still marked, but nothing else is
            // done.
            cacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast27501_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on the shown
                        // track.
                        boolean isSameList = (audioService != null &&  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex);
                        if (!isSameList) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onStart binds again only if cacheBindRequested has also been cleared by onStop.
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A titleColor of -1 means no swatch colour, so the panels keep their backgrounds. The body
     * text colour goes to applyToolbarColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            //  Apply the background color to the music controls panel (if it exists).
            LinearLayout playbackPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackPanel != null) {
                playbackPanel.setBackgroundColor(toolbarColor);
            }
            //  Apply the background color to the episode header panel (if it exists).
            LinearLayout headerPanel = (LinearLayout) findViewById(R.id.episode_header);
            if (headerPanel != null) {
                headerPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }
}
