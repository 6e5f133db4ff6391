/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text and actions to download, cancel or delete a cached copy. onStart loads the episode
 * from the saved index or the launching intent, binds an audio playback service and an audio cache
 * service, and registers three local broadcast receivers; onStop undoes all of this. User actions
 * call a bound service directly or, when it is not bound, send it a start intent. Service
 * broadcasts then update the status text, seek bar, blinking time label and menu items, filtered
 * to the file of the episode at trackIndex, which ties playlist, views and services together.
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
 * Holds the episode's position in the shared playlist, the two service references with their
 * binding flags, the three broadcast receivers, and views and menu items that are looked up
 * lazily. View, menu and service references are null until they are looked up or connected, and
 * callers test them for null.
 */
public class Podcast20866_Episode extends MivorioActivity {
    /**
     * Page id used to name this screen in the Show Track analytics event; it stays -1 until
     * onCreate resolves it.
     */
    int pageId = -1;
    private Playlist playlist;
    /**
     * Index in the playlist of the episode on screen, or -1 when none is loaded. loadTrack sets it
     * once the playlist has an item at that index, and onCreate restores it from the Track key of
     * the saved state.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The Binding flags are set when bindService is called, and the Bound flags once the
     * connection reports the service. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still pending at stop is released as well.
     */
    private boolean audioBinding;
    private boolean audioBound;
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShare = false;
    /**
     * Next visibility the blink runnable gives the current-time label; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Source used by the play button and by the context-menu play entry; it is STREAM until
     * onStart reads the saved default from the preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private final Handler handler = new Handler();
    /**
     * tintColor colours the play and pause icons and the header texts; toolbarColor holds the
     * swatch background once one arrives.
     */
    private int tintColor = 0xDFFFFFFF, toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One instance of each click listener is kept so updatePlayPauseButtons can swap them on the
     * shared buttons view as playback starts and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Both fields are shared by every instance of this screen. downloadsEnabled starts false;
     * while it is false the context menu omits its two download entries and onPrepareOptionsMenu
     * hides download, cancel and delete.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean downloadsEnabled;

    /**
     * Reconciles this screen's playlist with the one the audio service already holds. If the
     * service has none, it takes ours; if it holds a different playlist, it takes ours unless it
     * is preparing, playing or paused; if it holds the same playlist, we adopt the service's
     * instance. Without a playlist of our own, we adopt the service's playlist when it carries
     * player type 2 and its class name fields match this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service hasn't been initialized, so do it now.
                    audioService.setPlaylist(playlist);
                    // The same value 2 goes into every PLAYER_TYPE extra in this class and is what
                    // AudioServiceReceiver requires before it follows a state change, so it must
                    // stay the same in all those places.
                    audioService.playerType = 2;
                }
                else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // Hand our playlist to the service unless it is preparing,
                    // playing or paused with its own playlist.
                    final PlaybackState state = servicePlaylist.state;
                    // A service that is preparing, playing or paused keeps its own playlist, so
                    // opening this episode does not cut off other playback.
                    if (state != PlaybackState.Preparing && state != PlaybackState.Playing
                            && state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    // Same playlist: use the service's instance so that getCurrentIndex and the
                    // playback state read here are the ones the service is acting on.
                    playlist = servicePlaylist;
                }

                // The go-to-current-track item depends on the service's playlist, so the options
                // menu is rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the episode shown, the time label stops blinking
                // and stays visible, matching the Paused handling in syncWithAudioService.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // No playlist of our own: resume the service's non-empty playlist if it carries
                // player type 2 and its className equals this class's name or its
                // classNameFragment occurs in that name, then show the service's current track.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.playerType == 2) {
                    final String episodeParentClassName = Podcast20866_Episode.this.getClass().getName();
                    if (episodeParentClassName.equals(servicePlaylist.className)
                            || episodeParentClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
                audioBound = false;
                audioService = null;
        }
    };

    /**
     * Once the cache service connects, it selects and preloads its two data files, then refreshes
     * the status text, the saved seek position and the menu items for the episode shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set even when the reference is null, so onStop still unbinds; later
            // calls test cacheService itself.
            cacheBound = true;
            if (cacheService != null) {
                // These two file names must match the ones selected again in onStart and the names
                // the LOADED broadcast is compared against.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast20866_cache.dat");

                // Update menu if loaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);
                        // The saved position is restored only when the audio service is not on
                        // this track; when it is, updateSeekBar and the progress runnable drive
                        // the seek bar from the live position instead.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentIndex != trackIndex) {
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Inflates the controls into the optional stub, wires the play, pause and buttons views to
     * their click listeners and context menu, resolves the page id, restores trackIndex and loads
     * the banner ad. The playlist itself is fetched in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup title
        setToolbarTitle(R.string.Podcast20866_activity_title);

        // Load music controls if included in layout
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID as the inflated id, the inflated layout keeps the id of its own root
            // view.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up button events
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Long-pressing the play, pause or buttons view opens the menu built in
            // onCreateContextMenu.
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
            pageId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast20866");
        }

        // trackIndex is restored here even without a playlist, so onStart can load the same
        // episode once it has fetched the shared playlist.
        if (savedInstanceState != null) {
            // Restore state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // With a playlist but no restored track, the index comes from the TRACK_INDEX extra;
        // loadTrack ignores -1 or any index the shared playlist has no item for.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int requiredIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20866_PlaylistManager.getSharedPlaylist();
                loadTrack(requiredIndex);
            }
        }

        // Load ads
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default tint
        applyToolbarTint(-1);
    }

    /**
     * Fetches the shared playlist if none is held, shows the saved or requested track, reads the
     * play mode, binds both services, registers the three receivers and then refreshes the seek
     * bar. loadTrack runs before either service is connected, so its status, saved-position and
     * playback steps fall back to defaults; the connection callbacks redo them once the services
     * arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast20866_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            // A trackIndex kept from before, whether restored or left from the last start, takes
            // priority over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                int requiredIndex = -1;
                final Intent intent = getIntent();
                if (intent != null) {
                    requiredIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requiredIndex != -1) {
                        loadTrack(requiredIndex);
                    }
                }
            }
        }

        // Load settings
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The flag is set before bindService, so a second onStart before the connection arrives
        // does not bind twice.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            // Connect to service
            final Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            // Connect to service
            final Intent cacheServiceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_ADJUST_WITH_ACTIVITY lets its priority follow this activity's
            // visibility.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound && cacheService != null) {
            // Select the cache files again
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast20866_cache.dat");
        }

        // Receivers are registered only when null, and onStop unregisters and clears each one, so
        // each start registers each receiver once.
        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track and error.
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter(
                    "com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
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
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Runs last so the seek bar reflects a service that is already bound; a new bind refreshes
        // it again in onServiceConnected.
        updateSeekBar();
    }

    /**
     * A background of -1 leaves the controls and header colours alone; otherwise both frames take
     * the swatch colour. The tint runs afterwards, so text and icons are coloured against the new
     * background.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            // Use the swatch background color
            toolbarColor = backgroundColor;

            // Apply toolbar color to music_controls view
            final LinearLayout audioFrame = (LinearLayout)findViewById(R.id.music_controls);
            if (audioFrame != null) {
                audioFrame.setBackgroundColor(toolbarColor);
            }

            final LinearLayout episodeFrame = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeFrame != null) {
                episodeFrame.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the swatch colors, after the background color.
        applyToolbarTint(textColor);
    }


    /**
     * Picks the tint from the argument or, for -1, from the text colour of the toolbar theme, then
     * applies it to the play and pause icons and to five header text views. If the theme attribute
     * does not resolve to a resource (0), the previous tintColor is kept.
     */
    private void applyToolbarTint(int textColor) {
        if (textColor == -1) {
            // Take the tint color from the toolbar theme
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeResId));
            }
        } else {
            tintColor = textColor;
        }

        // Tint playback buttons
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the icon in the tint colour and keeps its shape from the icon's alpha.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint text views
        final TextView textCurrentTime = (TextView)findViewById(R.id.time_current);
        if (textCurrentTime != null) {
            textCurrentTime.setTextColor(tintColor);
        }
        final TextView textStatus = (TextView)findViewById(R.id.status_text);
        if (textStatus != null) {
            textStatus.setTextColor(tintColor);
        }
        final TextView textTotalTime = (TextView)findViewById(R.id.time_total);
        if (textTotalTime != null) {
            textTotalTime.setTextColor(tintColor);
        }
        final TextView textTrack = (TextView)findViewById(R.id.track_text);
        if (textTrack != null) {
            textTrack.setTextColor(tintColor);
        }
        final TextView textDate = (TextView)findViewById(R.id.date_text);
        if (textDate != null) {
            textDate.setTextColor(tintColor);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the long-press menu from item ids 11 to 19, which onContextItemSelected handles.
     * Without the cache service or a playlist, only the header is set. Each add goes through
     * addMenuItemIfMissing, so no id is added twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        // The streaming entries apply when the episode is remote and not yet in the cache.
        // Example: a remote, uncached episode in cache state NONE with downloads enabled gets
        // download-and-play, download and stream; cancel appears only once the file is queued or
        // downloading.
        boolean streamingEnabled = (audioItem != null && audioItem.isRemote() && !cacheService.isCached(
                getCurrentFile()));

        if (streamingEnabled) {
            // Only show these commands if the file isn't already cached
            if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Download state
            boolean startStreaming = false;
            // Streaming is offered only when the cache does not already report this file as
            // streaming, downloading, downloaded, playing or paused.
            if (cacheService != null) {
                final CacheState downloadState = cacheService.getState(getCurrentFile());
                // Cannot start streaming in these states
                startStreaming = downloadState != CacheState.STREAMING
                        && downloadState != CacheState.DOWNLOADING
                        && downloadState != CacheState.DOWNLOADED
                        && downloadState != CacheState.PLAYING
                        && downloadState != CacheState.PAUSED;
            }
            if (startStreaming) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isServicePlayingTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Cached or not downloadable, only show play, stop & pause commands
            if (audioService == null) {
                if (!isServicePlayingTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isServicePlayingTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isServicePlayingTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered only when the seek bar sits past position 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, whichever branch ran above.
        if (cacheService.isCached(getCurrentFile())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Carries out the long-press menu choices. Cases that return true end here; the cases that
     * break (download-and-play with a track, stream, and play) fall through to the play analytics
     * event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Play when cached
                        int requestCode = RequestCodes.next();
                        PendingIntent playOnDownload = Podcast20866.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFile(), false, true,
                                    playOnDownload);
                        }
                        else {
                            // Start download
                            final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent that carries the file, the autoplay flag and the
                            // PendingIntent to fire.
                            cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playOnDownload);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                // Start download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    final Intent cacheIntent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: {
                // Stream
                playWithSource(PlayerType.STREAM);
                break;
            }
            case 15: {
                // Play default
                playWithSource(playerType);
                break;
            }
            case 16: {
                // Pause
                if (isServicePlayingTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop
                if (isPlaylistActive()) {
                    // Stop goes through a STOP intent, and only when the service holds this
                    // screen's playlist.
                    final Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            }
            case 18: {
                // Rewind
                if (isPlaylistActive()) {
                    // The service seeks to 0 and the saved position of the playlist's current item
                    // is cleared. The seek bar and time label reset only when that item is also
                    // the episode on screen.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Cache service isn't running, so post event to make it start
                    final Intent cacheIntent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached only by the cases that break; it logs the play event.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20866");
        return true;

    }

    /**
     * Adds the item with group 0 and order 0 unless an item with that id is already present.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Saves cache state while cacheService is still set, then unbinds both services, unregisters
     * the three receivers and clears their fields, so the next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save current download too, if any
        AudioCacheService.requestSave(this, cacheService);

        // Disconnect from audioService
        if (audioBound || audioBinding) {
            // Unbinds when bound or only binding, so a connection still pending at stop is
            // released too.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Disconnect from cacheService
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

        // Remove gui element references
        statusText = null;
        seekBar = null;
    }

    /**
     * Inflates the options menu and keeps the four items whose visibility later code changes.
     * While showShare is false, the share item is removed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are what onPrepareOptionsMenu, refreshMenuItems and updateGotoTrackItem
        // toggle; they stay null until the menu is first created.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-track shows when the service holds this playlist, the playlist has a current index,
     * and that index differs from the episode shown. Example: showing track 2 while the playlist's
     * current index is 4 makes it visible, and choosing it loads track 4.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playlistCurrentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(serviceIsPlayingCurrentPlaylist
                        && (playlistCurrentIndex != -1) && (playlistCurrentIndex != trackIndex));
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete are all hidden while downloads are disabled, the cache
        // service is unbound or there is no playlist.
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
        }
        else {
            final String currentFile = getCurrentFile();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Same rules as the context menu: download when the episode is remote, uncached and in
            // a downloadable state; cancel when remote, uncached and queued or downloading; delete
            // when remote and cached.
            final boolean downloadableAudioItem = (currentItem != null
                    && currentItem.isRemote() && !cacheService.isCached(currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadableAudioItem
                        && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadableAudioItem
                        && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote()
                        && cacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }
    /**
     * Handles the options items; handled cases end in return true, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null) {
                    final int pos = playlist.getCurrentIndex();
                    // A valid current index loads that track and skips the toast; -1 shows the
                    // no-current-track toast instead.
                    if (pos != -1) {
                        loadTrack(pos);
                        break;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    final Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case R.id.download: {
                // Start download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    final Intent cacheIntent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }
            case R.id.cancel_download: {
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case R.id.delete: {
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Cache service isn't running, so post event to make it start
                    final Intent cacheIntent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                break;
            }
            case R.id.share: {
                String sharedText = "";
                // Without a playlist, the share text is the activity title; with one, it starts
                // empty and is built from the episode.
                sharedText = getTitle().toString();
                if (playlist != null) {
                    sharedText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        sharedText = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String pubDate = audioItem.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // Builds a bracket of artist, album and parsed date joined by commas, then
                        // appends the episode's URI. Example: title T, artist A, album B and a
                        // parseable date give T (A, B, date) followed by a space and the URI. A
                        // date that fails to parse is left out.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            sharedText += " (";
                            if (hasArtist) {
                                sharedText += artist;
                                if (hasAlbum) {
                                    sharedText += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        sharedText += ", ";
                                        sharedText += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                sharedText += album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        sharedText += ", ";
                                        sharedText += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    sharedText += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            sharedText += ")";
                        }
                        sharedText += " ";
                        sharedText += audioItem.uri;
                    }
                }
                // Sends the text as plain text through the system share chooser, wrapped in the
                // listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
                startActivity(intent);
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * True when the audio service is bound and holds the same playlist as this screen, whatever
     * track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {
        // Pauses only when the service is on this very episode. The cache entry is marked PAUSED
        // first, then a PAUSE intent goes to the service.
        boolean needsToPause = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        if (needsToPause) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity goes away.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reuses this screen for a new launch. The new intent replaces the old one so later getIntent
     * calls see it, the shared playlist replaces ours when present, and a TRACK_INDEX other than
     * -1 is loaded.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast20866_PlaylistManager.getSharedPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                loadTrack(intentTrackIndex);
            }
        }
    }

    /**
     * Shows the playlist item at itemIndex and makes it the current trackIndex; a null playlist or
     * a missing item leaves everything as it was. Fills title, track number, date, description and
     * artist, then refreshes status, download progress, seek bar, menu items and playback state,
     * and logs an analytics event.
     */
    private void loadTrack(int itemIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem == null) {
            return;
        }
        trackIndex = itemIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        // A parseable date is shown relative to now, at minute resolution with abbreviated units;
        // an unparseable one is shown as stored; an empty or null one hides the date line.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date pubDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (pubDate != null) {
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = audioItem.date;
            }
        }

        TextView headerText = (TextView)findViewById(R.id.title_text);
        if (headerText != null) {
            headerText.setText(title);
        }
        final TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The track number is one-based: trackIndex 0 in a playlist of 5 passes the arguments
            // 1 and 5.
            final String trackTitle = getString(R.string.x_of_y,
                    trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackTitle);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        final TextView dateText = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        // A null description shows the no_description string; an empty one is shown as is.
        if (description == null) {
            description = getString(R.string.no_description);
        }
        final TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artist = audioItem.artist;
        // The artist heading, divider line and text are shown or hidden together.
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
        }
        else {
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

        updateStatusFor(audioItem.uri);

        // The download progress bar stays only while the cache reports DOWNLOADING; without a
        // cache service the state is NONE and the bar hides.
        if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Duration is in seconds: 1800 gives a seek bar maximum of 1,800,000. A duration of 0 or
        // less keeps the previous total time and maximum.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000); // seekbar uses milliseconds
            }
        }
        // Runs after the maximum is set, because a SeekBar clamps progress to its max, and an
        // older, smaller max would cut the restored position.
        restoreDownloadProgress(audioItem.uri);

        updateGotoTrackItem();
        refreshMenuItems();

        // Finally the buttons, blinking and status are matched to the audio service, if one is
        // bound.
        syncWithAudioService();

        getActivityTitleForAnalytics();
        // The event category includes the page name resolved from pageId.
        FirebaseTracker.logEvent("Podcast ("
                + ActivityIdResolver.getName(this, pageId) + ")",
                "Show Track", title);
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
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
     * Restores the saved playback position in milliseconds; zero or unbound resets the seek bar.
     */
    private void restoreDownloadProgress(String fileName) {
        if (cacheService != null) {
            int position = cacheService.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
                return;
            }
        }
        resetSeekBar();
    }

    /**
     * Matches the controls to the audio service's state for the episode shown. If the service is
     * on another track, the play button shows and the time label blinks. Otherwise playing,
     * stopped and preparing blink while paused keeps the label steady, and the status follows the
     * cache state, falling back to the playback state when the cache reports NONE. This mirrors
     * the STATE_CHANGED handling in AudioServiceReceiver.
     */
    private void syncWithAudioService() {
        if (audioService == null) {
            return;
        }
        if (!isServicePlayingTrack()) {
            updatePlayPauseButtons(false);
            startBlinking();
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState state = audioService.getState();
        CacheState downloadState;

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            downloadState = getCacheStatus(getCurrentFile(), CacheState.PLAYING);
            updateStatusText(downloadState);
        }
        else if (state == PlaybackState.Paused) {
            stopBlinking();
            downloadState = CacheState.PAUSED;
            updateStatusText(downloadState);
        }
        else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            downloadState = getCacheStatus(getCurrentFile(), CacheState.STOPPED);
            updateStatusText(downloadState);
        }
        else if (state == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null && currentTrack.isRemote()) {
                    // Buffering is shown only for a remote episode that has no cached copy.
                    if (cacheService == null || !cacheService.isCached(currentTrack.uri)) {
                        String message = getString(R.string.buffering);
                        setStatusMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar and time label back at 0:00, looking the bar up again if onStop cleared
     * it.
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
     * Starts playback of the episode at trackIndex from the given source. The playlist must accept
     * trackIndex as its current index or nothing happens; a bound service is then given the
     * playlist and activated. Local files, assets and live streams play directly; a cached remote
     * file plays from the cache; otherwise STREAM streams it and any other source asks the cache
     * service to download it. Each play path sends the seek bar position as the start point.
     */
    private void playWithSource(PlayerType sourceType) {
        boolean trackAccepted = playlist != null && playlist.setCurrentIndex(trackIndex);
        if (!trackAccepted) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.type.isLiveStream()) {
            // Play directly
            final Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            // Example: a seek bar at 45000 starts playback at 45000 and records 45000 as the
            // file's saved progress.
            int seek = getSeekPosition();
            audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seek);
            if (cacheService != null) {
                cacheService.setProgress(currentItem.uri, seek);
            }
            updateStatusText(CacheState.PLAYING);
            startAudioService(audioIntent);
        }
        else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
            // Downloadable file is probably cached
            if (cacheService != null) {
                // Is file cached?
                if (cacheService.isCached(currentItem.uri)) {
                    // Yes, play the cache file
                    final Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seek);
                    cacheService.setProgress(currentItem.uri, seek);
                    // Shows STREAMING if the service is already streaming this same file,
                    // otherwise PLAYING.
                    updateStatusText(audioService != null && isSameFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    startAudioService(audioIntent);
                }
                else {
                    // No, should we start streaming or download?
                    if (sourceType == PlayerType.STREAM) {
                        // Stream normally and report progress to cache service
                        final Intent audioIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                        int seek = getSeekPosition();
                        audioIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seek);
                        cacheService.setProgress(currentItem.uri, seek);
                        // Shows PLAYING if the service is already playing this same file from the
                        // cache, otherwise STREAMING.
                        updateStatusText(audioService != null && isSameFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioService(audioIntent);
                    }
                    else {
                        // The download path needs a downloadable cache state, a non-empty URI and
                        // available external storage; a refused download or missing storage shows
                        // a toast.
                        if (isDownloadable(currentItem.uri)) {
                            String filename = currentItem.uri;
                            if (filename != null && filename.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Download the file and play when complete
                                    // Report progress
                                    cacheService.setProgress(currentItem.uri, getSeekPosition());
                                    if (!cacheService.download(filename, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else {
                // While the cache service is unbound, remote episodes are not played at all; only
                // a toast appears.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Current seek bar progress, or 0 when the layout has no seek bar; used as the start position
     * for playback.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void updateStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * False without a cache service. Example: NONE, PAUSED, CANCELLED or ERROR count as
     * downloadable, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
     */
    private boolean isDownloadable(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(fileName);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(fileName);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * True while the file waits in the queue or is downloading; false without a cache service.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(fileName);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with trackIndex, unlike isServicePlayingTrack,
     * which reads the service's index.
     */
    private boolean isOnCurrentTrack() {
        if (playlist == null) {
            return false;
        }
        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the service holds this playlist and its current index is the episode shown.
     */
    private boolean isServicePlayingTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * Recomputes go-to-track visibility and rebuilds the menu only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isOnCurrentTrack());
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The same PLAY intent is used to bind when the service is not yet bound, so the connection
     * callback runs once the service is up; when already bound, the seek bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * A null or empty name never counts as the same file, even when getCurrentFile has no item to
     * return.
     */
    private boolean isSameFile(String fileName) {
        return fileName != null && fileName.length() > 0 &&
                fileName.equals(getCurrentFile());
    }

    /**
     * Example: a cache state of NONE with default PLAYING returns PLAYING, while DOWNLOADED is
     * returned as is. Without a cache service, the default is returned.
     */
    private CacheState getCacheStatus(String filename, CacheState defaultState) {
        CacheState state;
        if (cacheService != null) {
            state = cacheService.getState(filename);
        }
        else {
            state = CacheState.NONE;
        }
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Raw cache state, or NONE when the cache service is unbound.
     */
    private CacheState getCacheState(String fileName) {
        if (cacheService != null) {
            return cacheService.getState(fileName);
        }
        return CacheState.NONE;
    }

    /**
     * URI of the episode shown, or an empty string without a playlist or item; the receivers
     * compare broadcast file names against it.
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
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateStatusFor(String fileName) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(fileName);
            updateStatusText(state);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formattedTime);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Sets free text, such as buffering, progress or error messages, in place of a state label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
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
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Updates download, cancel and delete visibility from the cache state, hiding all three
     * without a cache service or playlist, and invalidates the menu only if one of them changed.
     * The invalidation reruns onPrepareOptionsMenu, which applies the same rules plus the
     * downloadsEnabled check.
     */
    private void refreshMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(this.trackIndex);
            final boolean downloadableAudioItem = (currentItem != null && currentItem.isRemote()
                    && !cacheService.isCached(currentFile));
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = downloadableAudioItem
                        && isDownloadable(currentFile);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadableAudioItem
                        && isQueuedOrDownloading(currentFile);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = currentItem != null && currentItem.isRemote()
                        && cacheService.isCached(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else {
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
     * Looks the seek bar up afresh and, if the service is bound, fills it from the live position
     * when the service is prepared on this episode, or from the saved cache progress otherwise. It
     * also installs the drag listener and sets the play and pause buttons. While the service is
     * playing, it schedules progressUpdater to run one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playlistCurrent = playlistActive && audioService.currentIndex == trackIndex;
                if (audioService.isPrepared() && playlistCurrent) {
                    // Service duration and position are used directly as the bar's units, the same
                    // units that seekTo receives from the bar.
                    seekBar.setMax(audioService.getDuration());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Not playing
                    AudioItem currentTrack = null;
                    // Not prepared on this episode: show the position saved in the cache, or 0
                    // when there is none; without a cache service the time label is left as it
                    // was.
                    if (playlist != null) {
                        currentTrack = playlist.getItem(trackIndex);
                    }
                    if (cacheService != null && currentTrack != null) {
                        int position = cacheService.getProgress(currentTrack.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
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

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks when it is on this episode, and
                        // in every case the label and the saved cache progress move, so a later
                        // play starts from the dragged position.
                        if (fromUser && audioService != null) {
                            boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentIndex == trackIndex;
                            if (currentTrack) {
                                audioService.seekTo(progress);
                            }
                            // Update time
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

                // Pause shows only when the service is playing this very episode.
                boolean audioPlaying = audioService.isPlaying();
                updatePlayPauseButtons(audioPlaying && playlistCurrent);
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons view's click at the matching
     * listener, so tapping the area toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
     * Polls the service once a second while it plays and moves the bar and label when it is on
     * this episode. A paused service gets one update without rescheduling, and a stopped service
     * or a cleared seek bar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistCurrent = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                if (playlistCurrent) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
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
     * Each tick alternates the current-time label between visible and invisible; nothing changes
     * until the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Just make time blink
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible after stopping, since a tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the label looked up first; it is shown at once, and the timer's ticks then toggle it.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, ignoring any whose
     * FROM_URI is not the episode shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // With a known size, the bar's max and progress use TimeFormatter's progress
                    // units, and the bar hides once progress reaches the total. With an unknown
                    // size of 0, only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(context, progress, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        int progressInKB = TimeFormatter.toProgressUnits(progress);
                        int totalInKB = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInKB);
                            downloadProgress.setProgress(progressInKB);
                            downloadProgress.setVisibility(progressInKB < totalInKB ?
                                    View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String message = TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Check for error message
                    final String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown; otherwise the ERROR
                    // state label is.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    }
                    else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }


    /**
     * Follows the audio service's broadcasts for state, position, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                final int playerType = intent.getIntExtra(
                        "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem playingItem = (AudioItem) intent.getParcelableExtra(
                        "com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // A state change counts only for player type 2, a loaded playlist whose current
                // index is the episode shown, and a playing item that matches the playlist's
                // current item. Anything else puts the controls back to idle, with the play button
                // and a blinking label.
                if (playerType != 2 || playlist == null || playingItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !playingItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // STATE must be the name of a PlaybackState constant; Enum.valueOf throws for
                // anything else, including null.
                PlaybackState state = PlaybackState.valueOf(newState);
                updatePlayPauseButtons(state == PlaybackState.Playing);
                CacheState downloadState;
                if (state == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    downloadState = getCacheStatus(getCurrentFile(), CacheState.PLAYING);
                    updateStatusText(downloadState);
                }
                else if (state == PlaybackState.Paused) {
                    stopBlinking();
                    downloadState = CacheState.PAUSED;
                    updateStatusText(downloadState);
                }
                else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();
                    downloadState = getCacheStatus(getCurrentFile(), CacheState.STOPPED);
                    updateStatusText(downloadState);
                }
                else if (state == PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        if (currentTrack != null && currentTrack.isRemote()) {
                            if (cacheService == null || !cacheService.isCached(
                                    currentTrack.uri)) {
                                String message = getString(R.string.buffering);
                                setStatusMessage(message);
                            }
                        }
                    }
                }

                // Go-to-track visibility is checked again once playback starts.
                if (PlaybackState.valueOf(newState) == PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position
                String currentFilename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Only a position for the episode shown moves the bar, and it is also stored as
                // the file's cache progress.
                if (isSameFile(currentFilename)) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(currentFilename, progress);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Update UI with new track
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only when it plays this screen's playlist; an
                // unchanged index is ignored.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound; no file is read from this
                // broadcast, so it is not matched to the episode.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Plays with the preferred source and logs a play event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithSource(playerType);

            Podcast20866_Episode.this.getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast20866");
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pauses only if the service is on the shown episode; otherwise the tap has no effect.
            pausePlayback();
        }
    }

    /**
     * Follows cache-service broadcasts and updates the status, progress bar and menu items for the
     * episode shown; the LOADED broadcast is matched by data file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar hides
                    // and the menu is refreshed for a cached file.
                    hideDownloadProgress();
                    refreshMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // The current playback position is stored together with DOWNLOADED; with
                        // no audio service on this track only the state is set.
                        int progress = isServicePlayingTrack() ? audioService.getPosition() : -1;
                        if (progress != -1) {
                            cacheService.setProgressState(fromUri, progress, CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, not FROM_URI, and STATUS must be
                // the name of a CacheState constant.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Status changed
                    String statusStr = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (statusStr != null) {
                        CacheState status = CacheState.valueOf(statusStr);
                        updateStatusText(status);
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. The status then returns to playing,
                    // paused or the cache state, and the menu is refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    }
                                    else if (cacheService != null){
                                        updateStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if (cacheService != null) {
                                    updateStatusText(cacheService.getState(getCurrentFile()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast20866_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();

                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Check for error message
                    final String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    }
                    else {
                        updateStatusText(CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Refreshes only for the two data files selected in the connection callback and in
                // onStart.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast20866_cache.dat"))) {
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                // A download starting for this episode refreshes the menu so that cancel can take
                // the place of download.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    refreshMenuItems();
                }
            }
        }
    }
}
