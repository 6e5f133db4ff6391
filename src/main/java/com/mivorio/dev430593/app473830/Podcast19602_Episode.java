/*
 * An Android screen that shows one podcast episode from a playlist and drives its playback and
 * offline caching. It binds to an AudioService for play, pause, seek and stop, and to an
 * AudioCacheService for download state, stored positions and cached files. Three local broadcast
 * receivers feed service events back into the seek bar, play/pause buttons, status text and menus.
 * The shown episode is held in playlist plus trackIndex, and showTrack, syncWithService,
 * showCacheStatus and updateMenuItems turn that state into views. onStart loads the playlist,
 * binds both services and registers the receivers; onStop saves the cache, unbinds and
 * unregisters, so every service handle may be null between those calls.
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
 * View fields are found lazily with findViewById and some are cleared in onStop. The two service
 * handles are set only by their ServiceConnection callbacks and reset to null on disconnect or
 * stop, so every method checks them before use.
 */
public class Podcast19602_Episode extends MivorioActivity  {

    /**
     * -1 means not yet resolved; onCreate resolves it once and showTrack uses it to name the
     * analytics event.
     */
    int analyticsId = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareAction = false;

    /**
     * Selected in the cache service whenever it connects or the activity restarts; a LOADED
     * broadcast for this name or for cacheFilename refreshes the menu items.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Gates the download, cancel and delete options items in onPrepareOptionsMenu and the two
     * download entries (ids 11 and 12) of the context menu.
     */
    private static boolean downloadAllowed;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * serviceConnected is true only between onServiceConnected and onServiceDisconnected or
     * onStop. serviceBinding is set before bindService so onStart does not bind a second time
     * while a bind is pending.
     */
    private boolean serviceConnected;
    private boolean serviceBinding;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * -1 means no episode is shown. showTrack sets it, and onSaveInstanceState stores it under
     * "Track" so a recreated activity can show the same entry.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Created on the main thread, so delayed status refreshes posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tint for the play/pause icons and the time, status, track and date texts; applyToolbarColor
     * replaces it from the theme or from a swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Reloaded from PodcastPreferences on every onStart; the play button and context entry 15 pass
     * it to playTrack, while entry 14 always streams.
     */
    private PlayerType playSource = PlayerType.STREAM;

    /**
     * Handles the five audio service actions registered in onStart: state, position, now-playing
     * text, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // State changed
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // Acts only when the broadcast comes from player type 2 (the type this screen
                // gives the service) and the service's current item is the shown track. For
                // example, if the service plays track 3 while track 5 is shown, the else branch
                // resets the bar to 0:00, shows the play button and starts blinking.
                if (playerType==2 && playlist!=null && item!=null &&
                        playlist.getCurrentIndex()==trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // stateText must be the exact name of a PlaybackState constant for valueOf to
                    // succeed.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    updatePlayPauseButtons(
                            state==AudioService.PlaybackState.Playing
                    );

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        // A state stored in the cache (such as DOWNLOADED or STREAMING) wins;
                        // PLAYING is shown only when the cache reports NONE or is not bound.
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    }
                    else if (state==AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        // Paused always shows the PAUSED label, whatever state the cache holds for
                        // the file.
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state==AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    }
                    else if (state==AudioService.PlaybackState.Preparing) {
                        // Buffering is reported only for remote items that are not yet cached,
                        // because a cached item plays from local storage.
                        startBlink();
                        if (playlist!=null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem!=null) {
                                if (currentItem.isRemote())
                                {
                                    if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The goto item is refreshed only on Playing, when the playlist's current
                    // index may have moved.
                    if (AudioService.PlaybackState.valueOf(stateText)==AudioService.PlaybackState.Playing)
                    {
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // isCurrentFile rejects null and empty names, so a position for another episode
                // never moves this bar.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar()!=null)
                    {
                        // getSeekBar above has cached the view in seekBar, so the field is used
                        // directly.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    // Storing every reported position in the cache keeps the resume point that
                    // restoreCachedProgress and updateSeekBar show later.
                    if (cacheService!=null) {
                        cacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Ignored
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 is the fallback when the broadcast carries no index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Redraws only when the service moved to a different index of this playlist, so a
                // repeated broadcast does not re-run showTrack and its analytics event.
                if (newTrackIndex!=trackIndex && isServicePlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if (audioService!=null)
                {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Mirrors download progress, cancel and error for the shown file only; broadcasts for other
     * URIs fall through unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri  = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // A positive total means the size is known, so an "x of y" text and a
                    // determinate bar are shown; with max 0 only the bytes so far are reported.
                    if (max > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts pass through the same TimeFormatter conversion before
                        // reaching the int-based ProgressBar.
                        int progressUnits = TimeFormatter.toProgressUnits(progress);
                        int maxUnits = TimeFormatter.toProgressUnits(max);

                        if (downloadProgress==null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress!=null) {
                            downloadProgress.setMax(maxUnits);
                            downloadProgress.setProgress(progressUnits);
                            // The bar hides itself when the units reach the maximum, e.g. 100 of
                            // 100 units gives GONE while 40 of 100 stays VISIBLE.
                            downloadProgress.setVisibility(progressUnits<maxUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshes the options menu so the cancel item tracks the running download.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri  = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri  = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty ERROR_MESSAGE extra is shown in the error_message format;
                    // otherwise the generic ERROR label is used.
                    String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (fileName != null && fileName.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, fileName));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    // The progress bar is hidden on error as well as on cancel, so a failed
                    // download leaves no stale bar.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service events for the shown episode, keeping the status line and the
     * download/cancel/delete menu items in step with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // LOADED carries a cache file name rather than a URI; either of the two names this
                // screen loads means the cached set may have changed.
                if (fileName!=null && (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals(cacheFilename))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // DOWNLOADING only changes menu visibility; the byte progress itself arrives
                // through FileDownloaderReceiver.
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    // Both DOWNLOADED and ALREADY_IN_CACHE end the same way: progress bar hidden,
                    // menu refreshed, DOWNLOADED label shown.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Records DOWNLOADED against the URI. If the audio service is on this track,
                    // its position (anything other than -1) is stored with the state so the
                    // resume point survives.
                    CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    if (cacheService!=null && playlist!=null) {
                        int pos=-1;
                        if (audioService!=null && isPlayingThisTrack()) {
                            pos = audioService.getPosition();
                        }
                        if (pos!=-1) {
                            cacheService.setProgressState(fromUri, pos, state);
                        } else {
                            cacheService.setState(fromUri, state);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile()))
                {
                    // The deleted message is shown at once and replaced 4500 ms later, so the user
                    // sees it before the normal status returns.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler!=null)
                    {
                        // The runnable reads audioService and cacheService when it runs, not when
                        // posted, so it copes with either having been cleared by onStop in the
                        // meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A playing or paused service state takes precedence; only when
                                // the service is neither does the cache's stored state for the
                                // file decide the label.
                                if (audioService!=null)
                                {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else {
                                        if (cacheService!=null) {
                                            CacheItem.CacheState state = cacheService.getState(getCurrentFile());
                                            showCacheStatus(state);
                                        }
                                    }
                                }
                                else {
                                    if (cacheService!=null) {
                                        CacheItem.CacheState state = cacheService.getState(getCurrentFile());
                                        showCacheStatus(state);
                                    }
                                }
                                // Menu items are refreshed after the delay so the delete item
                                // disappears and download can reappear.
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast19602_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (fileName!=null && fileName.length()>0) {
                        setStatusMessage(context.getString(R.string.error_message, fileName));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra rather than FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (fromUri!=null && fromUri.length()>0 && fromUri.equals(getCurrentFile())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (stateName!=null) {
                        CacheItem.CacheState state;
                        // The STATUS extra must be the exact name of a CacheState constant for
                        // valueOf to succeed.
                        state = CacheItem.CacheState.valueOf(stateName);

                        showCacheStatus(state);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * swatchColor -1 is the sentinel for "no swatch": the accent then comes from the text color of
     * the toolbar theme, and if that attribute resolves to 0 the previous accentColor stays.
     * SRC_IN tinting keeps the icons' shapes and replaces their colours with the accent.
     */
    private void applyToolbarColor(int swatchColor) {
        // Without a swatch color, derive the accent color from the toolbar theme
        if (swatchColor == -1) {
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                int themeColor = ThemeUtils.resolveThemeValue(this, toolbarResId);
                accentColor = ThemeUtils.getTextColor(themeColor);
            }
        } else {
            accentColor = swatchColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply accent color to texts
        TextView text;
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * The controls bar and header get the swatch as background only when one exists; textColor is
     * always passed on, and applyToolbarColor treats -1 as a request to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * startService keeps the service running beyond this binding. When already connected the seek
     * bar is refreshed here; otherwise onServiceConnected does it once the bind completes.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Decides how the shown track is played. Local, on-disk and live-stream items play at once. A
     * downloadable remote item plays from the cache if it is there. Otherwise it streams when
     * STREAM is asked for, or else a download is queued. The seek bar position is used as the
     * start point and stored as the cached progress.
     */
    private void playTrack(PlayerType playerType) {

        // Does nothing unless trackIndex addresses an item of the playlist.
        if (playlist!=null && playlist.isValidIndex(trackIndex)) {
            // Hands the playlist to the service and sets player type 2, the value the
            // STATE_CHANGED handler and onServiceConnected check for.
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem!=null) {
                // Local, on-disk and live-stream items skip every cache check below, even when
                // cacheService is null.
                if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.type.isLiveStream()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the start point and the stored progress, e.g.
                    // a bar at 90000 sends SEEK_TO 90000 and saves 90000 for the uri.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.uri, seekTo);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(currentItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(currentItem.uri, seekTo);
                            // A cached file normally shows PLAYING; STREAMING is shown only when
                            // the service is already streaming this same uri.
                            CacheItem.CacheState state = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            showCacheStatus(state);
                            startAudioService(intent);
                        } else {
                            if (playerType == PlayerType.STREAM)
                            {
                                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(currentItem.uri, seekTo);
                                // The reverse of the cached case: an uncached stream shows
                                // STREAMING unless the service reports it is already playing this
                                // uri from the cache.
                                CacheItem.CacheState state = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING: CacheItem.CacheState.STREAMING);
                                showCacheStatus(state);
                                startAudioService(intent);
                            }
                            else {
                                // canDownload refuses queued, downloading, downloaded and playing
                                // files, so repeated taps do not queue the same uri twice.
                                if (canDownload(currentItem.uri)) {
                                    String url = currentItem.uri;
                                    if (url != null && url.length() > 0) {

                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            cacheService.setProgress(currentItem.uri, getSeekPosition());
                                            // A false return means the cache service did not start
                                            // the download; the user gets a toast and no state is
                                            // changed here.
                                            if (!cacheService.download(url, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service even for streaming, so without it
                        // only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons view gets the matching
     * click listener, so tapping anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton==null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton==null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView==null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView!=null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton!=null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton!=null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays with the preferred mode in playSource and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            playTrack(playSource);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19602");
        }
    }

    /**
     * Pauses only if the service is on this episode; pausePlayback checks that.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * False when the cache is not bound. Otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, e.g. NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService==null) return false;
        CacheItem.CacheState state = cacheService.getState(uri);
        return !(state== CacheItem.CacheState.QUEUED || state== CacheItem.CacheState.DOWNLOADING || state== CacheItem.CacheState.DOWNLOADED || state== CacheItem.CacheState.PLAYING);
    }

    /**
     * Inflates the playback controls, wires the play/pause buttons and their context menus, and
     * restores the shown index. Services are not touched here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19602_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If the stub yields no view the stub is hidden so the layout keeps no empty slot.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is registered for the context menu, so a long press opens the
        // download/stream/play menu built in onCreateContextMenu.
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


        // Resolved once per instance; the id is later turned back into a name for analytics.
        if (analyticsId==-1)
        {
            analyticsId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast19602");
        }

        if (savedInstanceState!=null)
        {
            // The value was written by onSaveInstanceState and may be -1 when no track had been
            // shown.
            trackIndex = savedInstanceState.getInt("Track");

            // showTrack needs a playlist; when there is none yet, onStart shows the saved index
            // after loading the playlist.
            if (playlist!=null && trackIndex!=-1) {
                showTrack(trackIndex);
            }
        }

        if (playlist!=null && trackIndex==-1) {
            Intent intent = getIntent();
            if (intent!=null) {
                // This local shadows the trackIndex field; showTrack stores it into the field only
                // when the index addresses an item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast19602_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        // Load ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts from the theme's accent until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19602_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer so it does not keep toggling the time view after the activity is
        // gone.
        stopBlink();
        super.onDestroy();
    }

    /**
     * Preloaded in the cache service next to AUDIO_CACHE_FILENAME on each connect and restart.
     */
    private static final String cacheFilename = "Podcast19602_cache.dat";

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheBound and cacheStarting play the same roles for the cache service as serviceConnected
     * and serviceBinding do for the audio service.
     */
    private boolean cacheBound;
    private boolean cacheStarting;

    /**
     * On connect, reconciles this screen's playlist with the service's, then refreshes the seek
     * bar and menus from the live service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // If the reference yields no service, the connection is left marked as not connected.
            if (audioService==null) return;

            serviceConnected = true;

            updateSeekBar();

            // Three cases: the service has no playlist (give it ours), the same playlist (adopt
            // the service's instance so indexes and state agree), or a different one (replace it
            // only when the service is not preparing, playing or paused).
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Does the service have a playlist?
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // But is it the same playlist?
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Yes - set current playlist to playlist from service
                    playlist = servicePlaylist;
                }
                // We have a new playlist; hand it over unless the service is busy with its own
                else if (servicePlaylist.state!=AudioService.PlaybackState.Preparing && servicePlaylist.state!=AudioService.PlaybackState.Playing && servicePlaylist.state!=AudioService.PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // When the service is paused on this very item the time stays steady instead of
                // blinking.
                if (audioService!=null && playlist.getCurrentIndex()==trackIndex && audioService.getState()== AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item!=null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // Get latest playlist from service
                Playlist servicePlaylist = audioService.getPlaylist();

                // With no local playlist the service's playlist is adopted only if it is of player
                // type 2 and names this activity class, either fully or by fragment; its current
                // track is then shown.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType==2) {
                    String activityClassName = Podcast19602_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // serviceBinding is left as is here; onStop clears both flags.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * NONE stands in when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        return cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Example: a stored DOWNLOADED returns DOWNLOADED, while a stored NONE (or no cache service)
     * returns the given fallback such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
        return state!= CacheItem.CacheState.NONE ? state : fallback;
    }

    private boolean isCurrentFile(String fileName) {
        // getCurrentFile returns "" when nothing is shown, and the empty-name check keeps that ""
        // from matching an empty broadcast extra.
        return fileName != null && fileName.length()>0 && fileName.equals(getCurrentFile());
    }

    /**
     * True when the service holds this playlist and its index equals the shown track, whether or
     * not it is actually playing.
     */
    private boolean isPlayingThisTrack() {
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * True only for DOWNLOADING, not for QUEUED.
     */
    private boolean isDownloading(String uri) {
        if (cacheService==null) return false;
        return cacheService.getState(uri)== CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService==null) return false;
        CacheItem.CacheState state = cacheService.getState(uri);
        return state== CacheItem.CacheState.QUEUED || state== CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks only that the service holds this playlist; the track index may differ.
     */
    private boolean isServicePlaylistActive()
    {
        return audioService != null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect, selects and preloads the cache files, shows the cached status of the shown track
     * and refreshes the menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheBound is set even when the reference yields no service; onStop relies on it to
            // unbind.
            cacheBound = true;

            if (cacheService!=null) {
                cacheService.selectFile(AUDIO_CACHE_FILENAME);
                cacheService.preload(cacheFilename);

                if (playlist != null) {
                    // Show status of cached file
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex==trackIndex;
                        // When the service is on this track its live position is authoritative, so
                        // the stored progress is restored only for other tracks.
                        if (!isPlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Renders the item at index and makes it the shown track. Invalid indexes, or no playlist,
     * leave everything as it was. After the text views, it refreshes cache status, seek bar and
     * menus, then lets syncWithService overlay the live playback state.
     */
    private void showTrack(int index) {
        if (playlist==null) return;
        AudioItem currentItem = playlist.getItem(index);
        if (currentItem==null) return;

        trackIndex = index;

        String title = currentItem.title;
        String description = currentItem.description;
        String dateText = "";

        // A parsed date becomes a relative span such as an abbreviated "2 days ago" with minute
        // resolution; a date that does not parse is shown as the raw string.
        if (currentItem.date != null && currentItem.date.length() > 0) {
            Date date = com.mivorio.dev430593.app473830.DateParser.parse(currentItem.date);
            Date now = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = currentItem.date;
            }
        }

        TextView text;
        text = (TextView)findViewById(R.id.title_text);
        if (text!=null) {
            text.setText(title);
        }
        text = (TextView)findViewById(R.id.track_text);
        String trackText = "";
        if (trackIndex != -1 && playlist != null) {
            // Shown 1-based, e.g. trackIndex 0 in a playlist of 12 gives the x_of_y text for 1 and
            // 12.
            trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());

            if (text!=null) {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text!=null) {
                text.setVisibility(View.GONE);
            }
        }

        text = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (text!=null) {
                text.setText(dateText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text!=null) {
                text.setVisibility(View.GONE);
            }
        }

        text = (TextView)findViewById(R.id.description_text);
        if (text!=null) {
            // Only null gets the placeholder; an empty description is shown as empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            text.setText(description);
        }

        String artist = currentItem.artist != null ? currentItem.artist : "";

        TextView artistHeaderView = (TextView)findViewById(R.id.artist_heading);
        View artistBackView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // The artist heading, its line and the text are shown or hidden together, keyed on a
        // non-empty artist.
        if (artist.length()>0) {
            if (artistHeaderView!=null) {
                artistHeaderView.setVisibility(View.VISIBLE);
            }
            if (artistBackView!=null) {
                artistBackView.setVisibility(View.VISIBLE);
            }
            if (artistView!=null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeaderView!=null) {
                artistHeaderView.setVisibility(View.GONE);
            }
            if (artistBackView!=null) {
                artistBackView.setVisibility(View.GONE);
            }
            if (artistView!=null) {
                artistView.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(currentItem.uri);
        CacheItem.CacheState state = getCacheState(currentItem.uri);
        // The download bar is kept only while this track is downloading, so a bar left by another
        // track disappears.
        if (state!= CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The seek bar maximum is the duration times 1000, e.g. a duration of 1800 gives a max of
        // 1800000. A duration of 0 or less leaves the total time and max untouched.
        if (currentItem.duration>0) {
            setTotalTime(TimeFormatter.formatDuration(currentItem.duration));
            if (getSeekBar()!=null) {
                seekBar.setMax(currentItem.duration*1000);
            }
        }
        // Stored progress is restored first; syncWithService below can then overwrite it with the
        // live position.
        restoreCachedProgress(currentItem.uri);
        updateGotoMenuItem();
        updateMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        // Logged on every showTrack call, including redraws from onStart and onNewIntent.
        FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsId) + ")", "Show Track", title);
    }

    /**
     * Pulls the same view updates the STATE_CHANGED broadcast would push, by querying the service
     * directly. When the service is on another track the screen shows the idle play button and a
     * blinking time.
     */
    private void syncWithService() {
        if (audioService==null) return;

        if (!isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            startBlink();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        if (audioService.getState()==AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlink();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            showCacheStatus(cacheState);
        }
        else if (audioService.getState()==AudioService.PlaybackState.Paused)
        {
            stopBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        }
        else if (audioService.getState()==AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlink();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            showCacheStatus(cacheState);
        }
        else if (audioService.getState()==AudioService.PlaybackState.Preparing)
        {
            startBlink();
            if (playlist!=null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote())
                    {
                        if (cacheService==null || !cacheService.isCached(currentItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" when no item exists at trackIndex; receivers compare broadcast URIs against this
     * value.
     */
    private String getCurrentFile() {
        if (playlist!=null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item !=null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text.
     */
    private void refreshCacheStatus(String uri) {
        if (cacheService==null) return;
        CacheItem.CacheState state = cacheService.getState(uri);
        showCacheStatus(state);
    }

    private void hideDownloadProgress() {
        if (downloadProgress==null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress!=null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is shown. Otherwise the bar and time text return to 0.
     */
    private void restoreCachedProgress(String uri) {
        // When pos is positive but the seek bar is missing, nothing is changed.
        if (cacheService==null) return;
        int pos = cacheService.getProgress(uri);
        if (pos>0 && getSeekBar()!=null) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatTime(pos));
        } else if (pos<=0) {
            resetProgress();
        }
    }

    /**
     * Visible only when the service holds this playlist and the playlist's current index differs
     * from the shown track; the menu is redrawn only when visibility actually flips.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem==null) return;

        boolean shouldBeVisible = false;
        boolean visible = gotoTrackItem.isVisible();
        if (audioService!=null && trackIndex!=-1) {
            if (isServicePlaylistActive()) {
                if (!isCurrentTrack()) {
                    shouldBeVisible = true;
                }
            }
        }

        if (visible != shouldBeVisible) {
            gotoTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Computes the desired visibility of the download, cancel and delete items and invalidates the
     * options menu only if any of them changed. The redraw runs onPrepareOptionsMenu, which
     * applies the downloadAllowed gate on top of these values.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        boolean visible;
        // Without a cache service or playlist all three items are hidden.
        if (cacheService == null || playlist==null) {
            if (downloadItem!=null) {
                visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem!=null) {
                visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem!=null) {
                visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        else {
            String uri = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem!=null && currentItem.isRemote();
            // cached holds the negation of isCached, so the download and cancel items require the
            // file to be absent from the cache.
            boolean cached = !cacheService.isCached(uri);

            if (downloadItem!=null) {
                visible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && cached && canDownload(uri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem!=null) {
                visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && cached && isQueuedOrDownloading(uri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem!=null) {
                visible = deleteItem.isVisible();
                // Since cached is false exactly when the file is in the cache, delete shows only
                // for a cached remote file; the same file then hides download and cancel.
                boolean shouldBeVisible = isDownloadable && !cached && cacheService.isCached(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * STOPPED and READY clear the line; every other state shows its label. It overwrites any
     * message set by setStatusMessage.
     */
    private void showCacheStatus(CacheItem.CacheState state) {

        if (statusText==null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state== CacheItem.CacheState.STOPPED || state== CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Free text for messages that have no CacheState, such as buffering, byte progress or error
     * details.
     */
    private void setStatusMessage(String message) {
        if (statusText==null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeText==null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText!=null)
        {
            currentTimeText.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeText==null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText!=null)
        {
            totalTimeText.setText(value);
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00" without changing the bar's maximum.
     */
    private void resetProgress()
    {
        if (seekBar==null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar!=null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Polls the service once a second while it plays. The bar moves only when the service is on
     * the shown track; the task stops reposting once the service is paused, and returns early if
     * the service is neither playing nor paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar==null || audioService==null || !(audioService.isPlaying() || audioService.isPaused())) return;

            if (playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
            {
                int position = audioService.getPosition();
                // A position of 0 or less shows "0:00", e.g. -1 before preparation.
                if (position>0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Leaves the time text visible after stopping so it does not stay hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs currentTimeText to have been found already; setCurrentTime and onCreate's later calls
     * do that lookup.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flipped by the blink runnable on each tick; VISIBLE and INVISIBLE alternate.
     */
    private boolean timeVisible;

    /**
     * INVISIBLE rather than GONE keeps the time's space in the layout while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Looks the bar up once and caches it; onStop clears the cache so the next start looks it up
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar==null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar()!=null ? seekBar.getProgress() : 0;
    }

    /**
     * Always re-finds the seek bar. If the service is not prepared or is on another track, the bar
     * shows the cached progress for the shown item. Otherwise it shows the service's duration and
     * position and starts the one-second updater while playing. In both cases it installs the drag
     * listener and sets the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null && audioService!=null) {
            boolean samePlaylist = (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isPlayingCurrent = samePlaylist && audioService.currentIndex == this.trackIndex;
            // Example: service paused on track 2 while track 4 is shown gives isPlayingCurrent
            // false, so the bar shows track 4's stored progress.
            if (!audioService.isPrepared() || !isPlayingCurrent) {
                AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;

                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            else {
                // Here the maximum comes from the service duration, replacing the duration*1000
                // value set by showTrack.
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
                if (duration>0)
                {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // fromUser filters out setProgress calls from broadcasts and the updater, so only real
            // drags seek. A drag on a track the service is not playing just records the new start
            // point in the cache.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService!=null) {
                        boolean samePlaylist = (Podcast19602_Episode.this.playlist != null && Podcast19602_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isPlayingCurrent = samePlaylist && audioService.currentIndex == trackIndex;

                        if (isPlayingCurrent)
                        {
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

            // The pause button is shown only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrent);
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, and does nothing when the service
     * is on another track or playlist.
     */
    private void pausePlayback() {
        if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
        {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds both services, registers
     * the three receivers and finally syncs the seek bar. onStop undoes each of these.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist==null) {
            playlist = Podcast19602_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist!=null) {
            // A kept trackIndex wins over the launch intent, so a restarted screen stays on the
            // track last shown.
            if (trackIndex!=-1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent!=null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index!=-1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        playSource = PodcastPreferences.getDefaultPlayMode(this);

        // The START action with player type 2 is used only to bind; playback is started later
        // through startAudioService.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarting)
        {
            cacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Already bound (service kept across a restart): reselect the cache files instead of
            // binding again.
            if (cacheBound && cacheService != null) {
                cacheService.selectFile(AUDIO_CACHE_FILENAME);
                cacheService.preload(cacheFilename);
            }
        }

        // Each receiver is created and registered only if onStop has not left one behind, so it is
        // never registered twice.
        if (audioReceiver==null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver!=null) {
                localBroadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (downloaderReceiver==null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }

        if (cacheReceiver==null) {

            IntentFilter f = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver !=null) {
                localBroadcastManager.registerReceiver(cacheReceiver, f);
            }
        }

        // Uses whatever service is bound now; if the bind is still pending, onServiceConnected
        // repeats this.
        updateSeekBar();
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The playlist is replaced only when
     * the manager returns one, and an index of -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent it) {
        if (it!=null) {
            setIntent(it);

            Playlist pl = null;

            pl = Podcast19602_PlaylistManager.getCurrentPlaylist();

            if (pl!=null) {
                playlist = pl;
            }

            int newTrackIndex  = it.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex!=-1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving runs before the unbind below, while cacheService still refers to the bound
        // service.
        AudioCacheService.requestSave(this, cacheService);


        // A pending bind is also undone, so a bind started in onStart never outlives the stop.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }

        if (audioReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Skips ids already in the menu so repeated calls add each entry once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id)==null) {
            menu.add(Menu.NONE, id, 0, titleId);
        }
    }

    /**
     * Compares the playlist's current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist!=null && playlist.getCurrentIndex()==trackIndex;
    }

    /**
     * Ids 11 to 19 are handled in onContextItemSelected. A remote uncached file gets download,
     * cancel and stream choices plus pause/stop; other files get play, pause and stop. Rewind and
     * delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu==null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService!=null && playlist!=null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem!=null && currentItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
                // Download entries need downloadAllowed and a state that canDownload accepts.
                if (downloadAllowed && canDownload(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = true;
                String uri = getCurrentFile();
                if (cacheService!=null) {
                    CacheItem.CacheState cacheState = cacheService.getState(uri);
                    // Streaming is not offered while the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.PAUSED) {
                        canStream = false;
                    }
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService==null)
            {
                // With no service, isPlayingThisTrack is false, so the OR short-circuits and Play
                // is always added.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar is past 0.
            if (seekBar!=null && seekBar.getProgress()>0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Download and play: the PendingIntent asks for this track to be played when the
            // download completes. It is passed to the bound cache service, or in the DOWNLOAD
            // intent with AUTOPLAY true when not bound.
            case 11:  // Queue song for download and play
            {
                if (playlist!=null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestCode = com.mivorio.dev430593.app473830.RequestCodes.next();
                        PendingIntent callback = Podcast19602.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true, callback);
                        } else {
                            Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", callback);
                            startService(it);
                        }

                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19602");
                    }
                }
                return true;
            }
            // Download only: queued with autoplay off, either through the bound service or a
            // DOWNLOAD intent.
            case 12: // Download
            {
                if (cacheService!=null) {
                    // Queue if not downloaded
                    cacheService.download(getCurrentFile(), false);
                    return true;
                }

                Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                startService(it);
                return true;
            }
            // Without a bound cache service the cancel request is dropped but still consumed.
            case 13: // Cancel_Download
            {
                if (cacheService!=null) {
                    cacheService.cancelDownload(getCurrentFile());
                    return true;
                }
                return true;
            }
            case 14: // Stream
            {
                playTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19602");
                return true;
            }
            case 15: // Play
            {
                playTrack(playSource);

                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19602");
                return true;
            }
            case 16: // Pause
            {
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            // STOP is sent only when the service holds this playlist, whichever track it plays.
            case 17: // Stop
            {
                if (isServicePlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            }
            // Seeks the service to 0 and zeroes the stored progress of the playlist's current
            // item; the bar resets only when the service is on the shown track.
            case 18: // Rewind
            {
                if (isServicePlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Deletes through the bound service or, when unbound, a DELETE intent; the DELETED
            // broadcast then updates the screen.
            case 19: // Delete
            {
                if (cacheService!=null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(it);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items for updateMenuItems and
     * updateGotoMenuItem; the share item is forced to the action bar or removed depending on
     * showShareAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Jumps to the playlist's current track, or toasts when the playlist has none (-1) or
            // there is no playlist.
            case R.id.goto_current_track: {

                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            // Builds "title (artist, album, date) uri" with only the parts present. Example:
            // artist "Ann", no album and a parsable date gives "Ep 5 (Ann, <date>)" plus a space
            // and the uri. A date alone that fails to parse yields "Ep 5 ()".
            case R.id.share: {


                String stringToShare = "";
                String title = getTitle().toString();

                if (playlist!=null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem!=null) {
                        String episodeTitle = trackItem.title;
                        String artist = trackItem.artist;
                        String albumName = trackItem.album;
                        String dateIso = trackItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = dateIso != null && dateIso.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            episodeTitle += " (";
                            if (hasArtist) {
                                episodeTitle += artist;
                                if (hasAlbum) {
                                    episodeTitle += ", " + albumName;
                                }
                                if (hasDate) {
                                    Date date = com.mivorio.dev430593.app473830.DateParser.parse(dateIso);
                                    if (date!=null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeTitle += albumName;
                                if (hasDate) {
                                    Date date = com.mivorio.dev430593.app473830.DateParser.parse(dateIso);
                                    if (date!=null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = com.mivorio.dev430593.app473830.DateParser.parse(dateIso);
                                if (date!=null) {
                                    episodeTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeTitle += ")";
                        }

                        stringToShare = episodeTitle + " ";
                        stringToShare += trackItem.uri;
                    }
                    // With a playlist, the activity title is replaced by the built text, which
                    // stays "" when no item is at trackIndex.
                    title = stringToShare;
                }

                // Sends the text through the system share chooser wrapped in the listening_to
                // format.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.download:
            {
                if (cacheService!=null) {
                    // Queue if not downloaded
                    cacheService.download(getCurrentFile(), false);
                    return true;
                }

                Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                it.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                startService(it);
                return true;
            }

            // Without a bound cache service nothing is cancelled, but the item is still consumed.
            case R.id.cancel_download:
            {
                if (cacheService!=null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete:
            {
                if (cacheService!=null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent it = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    it.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(it);
                }
                return true;
            }

            // Same behaviour as context entry 18.
            case R.id.rewind: {
                if (isServicePlaylistActive())
                {
                    audioService.seekTo(0);

                    if (cacheService!=null && playlist!=null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem!=null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar()!=null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop:
            {
                if (isServicePlaylistActive()) {
                    Intent it = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(it);
                }
                return true;
            }

            case R.id.preferences: {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes visibility from scratch on every redraw. Goto needs the same playlist in the
     * service and a current index other than -1 and other than trackIndex; the three download
     * items are hidden unless downloadAllowed is set and the cache and playlist are available.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem!=null) {
            if (playlist!=null && audioService!=null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean canGoTo = same && currentIndex != -1 && currentIndex != trackIndex;
                gotoTrackItem.setVisible(canGoTo);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (!downloadAllowed || cacheService == null || playlist==null) {
            if (downloadItem!=null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem!=null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem!=null) {
                deleteItem.setVisible(false);
            }
        }
        else {
            String uri = getCurrentFile();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem!=null && currentItem.isRemote();
            // As in updateMenuItems, this flag is true when the file is missing from the cache.
            boolean cached = !cacheService.isCached(uri);

            if (downloadItem!=null) {
                downloadItem.setVisible(isDownloadable && cached && canDownload(uri));
            }
            if (cancelDownloadItem!=null) {
                cancelDownloadItem.setVisible(isDownloadable && cached && isQueuedOrDownloading(uri));
            }
            if (deleteItem!=null) {
                boolean visible = isDownloadable && !cached && cacheService.isCached(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }
}
