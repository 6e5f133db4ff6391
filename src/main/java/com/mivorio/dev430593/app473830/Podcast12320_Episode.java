/*
 * Shows one episode of a podcast playlist (title, relative date, position in the list, description
 * and artist) and drives its playback and download through two bound services, an audio player and
 * an audio cache. onStart picks the playlist and track index, shows the track, binds both services
 * and registers three local broadcast receivers; onStop saves cache data, unbinds and unregisters
 * them, so any code touching audioService or cacheService must cope with null between those calls.
 * The shared fields playlist and trackIndex decide what is shown, and most checks compare them
 * with the audio service's playlist and currentIndex to tell whether the service is on this very
 * episode. Commands come from the play and pause buttons, the options menu and a long-press
 * context menu. Their results return as broadcasts that update the seek bar, buttons, status text,
 * download bar and menu item visibility.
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

import com.mivorio.dev430593.app473830.AudioService.PlaybackState;
import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

/**
 * Fills in the base activity's hooks for layout, toolbar, parent lookup and analytics names, and
 * keeps the player state in instance fields that the service connections, broadcast receivers and
 * menu handlers read and write.
 */
public class Podcast12320_Episode extends MivorioActivity {

    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Static flag gating the download features: while it is false, onPrepareOptionsMenu hides the
     * Download, Cancel Download and Delete items and onCreateContextMenu leaves out the Download
     * and Play and Download entries.
     */
    private static boolean downloadEnabled = false;

    /**
     * -1 means not yet resolved; onCreate resolves it once through ActivityIdResolver, and
     * showTrack hands it back to ActivityIdResolver.getName to build the analytics category.
     */
    int sourceId = -1;
    /**
     * Index of the shown track in playlist, or -1 when none is shown. showTrack sets it only after
     * playlist.getItem returns an item, and it survives recreation through STATE_TRACK_INDEX. Most
     * checks compare it with the audio service's currentIndex to decide whether the service is
     * playing this episode.
     */
    private int trackIndex = -1;
    /**
     * Always true here, so onCreateOptionsMenu pins the share item to the toolbar instead of
     * removing it.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the Play button and the Play context item; onStart replaces this default with
     * the user's preference each time the screen starts, while the Stream context item always
     * passes STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created without a Looper argument, so it posts to the thread that built the activity; used
     * for the delayed status reload after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible;
    /**
     * Tint for the play and pause icons and the footer texts; applyToolbarColor overwrites it, and
     * leaves the old value only when the toolbar theme attribute resolves to 0.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set in onCreate; all three receivers register through it, so they only see broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Playlist
    private Playlist playlist;

    // Audio playback
    private SeekBar seekBar;
    /**
     * Non-null only between a successful onServiceConnected and either onServiceDisconnected or
     * onStop, so every use is guarded by a null check or by a helper such as isPlaylistActive that
     * checks it.
     */
    private AudioService audioService;
    /**
     * audioBinding is set before bindService so a second onStart or startAndBindAudio does not
     * bind again while the connection is pending; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Primary swatch color, kept after onToolbarSwatchReady paints the header and footer with it.
     */
    private int toolbarColor;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Toggles the elapsed-time label once per tick. blinkVisible starts false, so the first
        // tick hides the label and the second shows it again; stopBlinking forces it visible so a
        // stop never leaves it hidden.
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // U/I Elements
    private TextView statusText;
    /**
     * Looked up lazily by the setters below. onStop clears statusText and seekBar but keeps these,
     * so they are only searched again while still null.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Save/Restore
    private static final String STATE_TRACK_INDEX = "Track";

    // Context menu items
    private final static int CM_PLAY = 15;
    /**
     * Ids for items added in onCreateContextMenu and matched in onContextItemSelected; they only
     * need to differ from each other, since addContextItem skips an id already in the menu.
     */
    private final static int CM_STREAM = 14;
    private final static int CM_PAUSE = 16;
    private final static int CM_STOP = 17;
    private final static int CM_REWIND = 18;
    private final static int CM_DOWNLOAD_AND_PLAY = 11;
    private final static int CM_DOWNLOAD = 12;
    private final static int CM_CANCEL_DOWNLOAD = 13;
    private final static int CM_DELETE_FILE = 19;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Broadcast receiver
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Found lazily by updateDownloadProgress and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    // Audio cache service
    private AudioCacheService cacheService;
    /**
     * Same bound and pending pair as for the audio service, used by onStart to skip rebinding and
     * by onStop to decide whether to unbind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    // Player
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * Single listener instances that updatePlayPauseButtons swaps onto the buttons area, so a tap
     * there plays when stopped and pauses when playing.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * On connect, reconciles this screen's playlist with the service's. If the service has none,
     * ours is handed over; if both describe the same playlist, ours is replaced by the service's
     * instance so index and state are shared; a different playlist is handed over only when the
     * service is not preparing, playing or paused. With no playlist of our own, the service's is
     * adopted when it was created by this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields null the method returns before marking the service
            // bound, so audioService stays null and later commands fall back to intents or do
            // nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null)
                return;

            audioBound = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects what the
            // service was already doing with our track.
            setupSeekBar();

            if (playlist != null) {
                // Check if the service has a similar playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none. playerType 2 is the same
                // value this screen puts in its PLAY and START intents and looks for in
                // STATE_CHANGED broadcasts.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // If the service doesn't have a playlist yet, pass this one to it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // If the service does have a playlist, compare it
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // If the playlist is the same, update our reference
                        playlist = audioPlaylist;
                    }
                    else {
                        // If the playlist isn't the same, pass this one to the service
                        // only if it isn't running.
                        if (audioPlaylist.state != PlaybackState.Preparing &&
                                audioPlaylist.state != PlaybackState.Playing &&
                                audioPlaylist.state != PlaybackState.Paused) {
                            // Replacing the playlist while the service is preparing, playing or
                            // paused would cut off what is being listened to, so that case leaves
                            // the service alone.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The goto-current-track item depends on audioService, which was null when the
                // menu was last prepared, so the menu is rebuilt here.
                supportInvalidateOptionsMenu();

                // Check if a paused audio service is holding our track
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == PlaybackState.Paused) {
                    // onStop stops the blink timer, so when the service is still paused on the
                    // shown track the blinking is resumed here; isSameAs guards against a
                    // different item sitting at the same index.
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null) {
                        if (track.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }
            }
            else {
                // Check if the service has a similar playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // Only a playlist of player type 2 whose class name equals this activity's, or
                // whose name fragment occurs in it, is adopted; showTrack then displays the
                // service's current track.
                if (audioPlaylist != null && audioPlaylist.size() > 0 &&
                        audioService.playerType == 2) {
                    String myClassName = getClass().getName();
                    if (myClassName.equals(audioPlaylist.className) ||
                            myClassName.contains(audioPlaylist.classNameFragment)) {

                        // The service's playlist comes from this activity, so
                        // adopt it
                        playlist = audioPlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service goes away without an unbind; clearing audioService makes every
            // guarded call fall back.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and this podcast's cache file,
     * then refreshes status, saved progress and download items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // The same two calls are made in onStart when the service is already bound, so the
                // selection holds whichever path reaches the service first; the LOADED branch of
                // AudioCacheServiceReceiver reacts to these two names.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast12320_cache.dat");

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    boolean loadProgress = true;
                    if (track != null) {
                        updateCacheStatus(track.uri);

                        // Prevent overriding progress if the current service is
                        // working on this track.
                        if (audioService != null) {
                            // When the audio service is on this exact track its live position, set
                            // by setupSeekBar and progressUpdater, is more current than the saved
                            // one, so the saved progress is not loaded over it.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex) {
                                loadProgress = false;
                            }
                        }

                        if (loadProgress) {
                            restoreDownloadProgress(track.uri);
                        }
                    }

                    // Called even when the track is null; then downloadable is false and every
                    // download item is hidden.
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }

    };

    /**
     * Polls the audio service once a second while it plays. It reposts itself on the seek bar only
     * while isPlaying is true, so pausing, stopping, unbinding or onStop clearing seekBar ends the
     * loop; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Check if the current service is still servicing
                // this episode.
                boolean isCurrentEpisode = false;
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (audioService.currentIndex == trackIndex)
                            isCurrentEpisode = true;
                    }
                }

                // When another episode is playing the loop keeps running but leaves this screen's
                // bar untouched.
                if (isCurrentEpisode) {
                    int current = audioService.getPosition();
                    // A position of 0 or less shows 0:00 rather than formatting the raw value.
                    if (current > 0) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.formatTime(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Wait another second and check the position again
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12320_activity_title);

        // Inflate the player controls into the stub
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from episode_controls; with NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of taking one from the stub.
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            // If inflation yields nothing, the stub is set GONE so it takes no space.
            if (inflated == null) {
                // Nothing was inflated, so hide the stub
                controls.setVisibility(View.GONE);
            }
        }

        // Each control is registered for a context menu, so a long press opens the menu built in
        // onCreateContextMenu while a tap goes to the play or pause listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Find the source ID
        if (sourceId == -1) {
            // Resolved only while still -1, so a value already set is kept.
            sourceId = ActivityIdResolver.resolve(
                    this,
                    "com.mivorio.dev430593.app473830.Podcast12320");
        }

        // Load state info
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent. For a freshly created activity
            // playlist is still null here, so the restored index is displayed later by onStart,
            // which shows any index other than -1.
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Load the content from the intent
        if (playlist != null && trackIndex == -1) {
            // Get the track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex =
                        intent.getIntExtra("TRACK_INDEX", -1);

                // Find a playlist to display
                playlist = Podcast12320_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Load ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make sure the functionality of the volume control keys is properly
        // mapped
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing WHITE makes applyToolbarColor take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when -1, and onCreate reads it back as the initial trackIndex.
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring happens in onCreate from the same bundle, so nothing more is read here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // The screen really loads here: it picks the playlist, shows the track, binds both
        // services and registers receivers, mirroring what onStop tears down.
        super.onStart();

        // Find a playlist to display if it hasn't been already
        if (playlist == null)
            playlist = Podcast12320_PlaylistManager.getCurrentPlaylist();

        // Load the content from the saved state or the intent
        if (playlist != null) {
            // A restored or previously shown index wins over the intent's TRACK_INDEX; an intent
            // without the extra yields -1 and nothing is shown.
            int newTrackIndex;
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;
                showTrack(newTrackIndex);
            }
            else {
                // Get the track index from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex =
                            intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }

        // Update streaming by preference settings
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBinding) {
            // The pending flag is set before bindService; onServiceConnected later sets
            // audioBound, and onStop unbinds in either state.
            audioBinding = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioService.class
            );
            audioIntent.putExtra(
                    "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE",
                    2);
            // BIND_AUTO_CREATE creates the service if it is not running; the binding is only
            // requested here and is completed by audioConnection.
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBinding) {
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while this screen is bound.
            cacheBinding = true;
            Intent prefetchIntent = new Intent(
                    "com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class
            );
            startService(prefetchIntent);
            bindService(prefetchIntent, cacheConnection,
                    BIND_IMPORTANT | BIND_AUTO_CREATE);
        }
        else {
            // Already bound: repeat the file selection that cacheConnection makes on connect.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.preload("Podcast12320_cache.dat");
                }
            }
        }

        // Register a receiver for audio playback messages
        if (audioReceiver == null) {
            // Five playback actions; AudioServiceReceiver has a branch for each, with
            // NOW_PLAYING_TEXT_CHANGED changing nothing.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register a receiver for file downloading messages
        if (downloadReceiver == null) {
            // FileDownloaderReceiver has branches for PROGRESS, CANCELLED and ERROR.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, filter);
        }

        // Register a receiver for audio caching messages
        if (cacheReceiver == null) {
            // Eight cache actions, each handled by AudioCacheServiceReceiver; DOWNLOADED and
            // ALREADY_IN_CACHE share one branch.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update the UI
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up, so nothing on this screen is bound or notified while it is
        // stopped.
        super.onStop();

        // Ask the cache service to save its data
        AudioCacheService.requestSave(this, cacheService);
        // Started again on connect when the service is paused on this track.
        stopBlinking();

        // Unbind services
        if (audioBound || audioBinding) {
            // Unbinds whether the connection completed or is still pending, and clears both flags
            // so the next onStart binds again.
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

        // Unregister broadcast receiver
        if (audioReceiver != null) {
            // Unregistering and nulling each receiver lets onStart register fresh ones.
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

        // Reset controls
        statusText = null;
        // Clearing seekBar also ends progressUpdater, which stops rescheduling when seekBar is
        // null, and forces the next lookup to find the view again.
        seekBar = null;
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes the new TRACK_INDEX visible to getIntent in a later onStart. The
        // playlist is replaced only when the manager has one, and an intent without the extra
        // leaves the shown track as it was.
        if (intent == null)
            return;

        setIntent(intent);

        // Update the playlist and track index
        Playlist newPlaylist = Podcast12320_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        int newTrackIndex = intent.getIntExtra(
                "TRACK_INDEX",
                -1);
        if (newTrackIndex != -1)
            showTrack(newTrackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A WHITE primary color is treated as no swatch, so the header and footer keep their
        // layout background; the secondary color is applied in both cases.
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null)
                footer.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(secondaryColor);
    }

    private void applyToolbarColor(int secondaryColor) {
        // WHITE means no usable secondary color, so the tint comes from the text color of the
        // toolbar theme; when the attribute resolves to 0 the previous tintColor is kept.
        if (secondaryColor == Color.WHITE) {
            // Get the text color from the theme
            int toolbarThemeRes = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                int primaryTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveThemeValue(this, toolbarThemeRes));
                tintColor = primaryTextColor;
            }
        }
        else {
            tintColor = secondaryColor;
        }

        // Tint the play/pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its color with the tint.
        if (play != null)
            play.setColorFilter(
                    tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(
                    tintColor, PorterDuff.Mode.SRC_IN);

        // Adjust any text elements
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(tintColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the four items whose visibility updateGotoTrackItem and
        // updateDownloadMenuItems change later without inflating the menu again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem =
                menu.findItem(R.id.download);
        cancelDownloadItem =
                menu.findItem(R.id.cancel_download);
        deleteItem =
                menu.findItem(R.id.delete);

        // Work with the share button
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs after each supportInvalidateOptionsMenu call, so the visibility rules here override
     * whatever the update helpers set directly.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the Goto Current Track item only if our playlist is
        // active and its current track is a different one
        if (gotoTrackItem != null) {
            // See if we have a playlist
            if (playlist != null && audioService != null) {
                // Example: the service plays our playlist at index 3 while index 5 is shown, so
                // the item appears; at index 5, or with index -1, it stays hidden.
                boolean myPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int cur = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(myPlaylist &&
                        cur != -1 && cur != trackIndex);
            }
            else {
                // Make the item invisible
                gotoTrackItem.setVisible(false);
            }
        }

        // Ensure Download, Cancel Download and Delete Cache menu items
        // are hidden/visible correctly
        if (downloadEnabled && cacheService != null && playlist != null) {
            // Download needs a remote, uncached track whose state allows a download; Cancel needs
            // the same kind of track queued or downloading; Delete needs a remote track that is
            // cached.
            String current = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean downloadable = (track != null && track.isRemote()) &&
                    !cacheService.isCached(current);

            // Download item
            if (downloadItem != null)
                downloadItem.setVisible(downloadable &&
                        isDownloadable(current));

            // Cancel download item
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable &&
                        isQueuedOrDownloading(current));

            // Delete file item
            if (deleteItem != null)
                deleteItem.setVisible(track != null && track.isRemote() &&
                        cacheService.isCached(getCurrentFile()));
        }
        else {
            // No download or delete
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

        // Download and delete go to the bound cache service directly, or as intents that start it
        // when it is not bound; cancel has no intent path and does nothing while unbound.
        int id = item.getItemId();
        switch (id) {
            case R.id.delete:
                ////////////////////////////////////////////////////////////////
                // Delete file
                ////////////////////////////////////////////////////////////////
                if (cacheService != null) {
                    cacheService.deleteCachedFile(
                            getCurrentFile());
                }
                else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev430593.app473830.extra.FROM_URI",
                            getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                ////////////////////////////////////////////////////////////////
                // Download
                ////////////////////////////////////////////////////////////////
                if (cacheService != null) {
                    // false matches the AUTOPLAY false extra of the intent path: download without
                    // playing afterwards.
                    cacheService.download(
                            getCurrentFile(), false);
                }
                else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev430593.app473830.extra.FROM_URI",
                            getCurrentFile());
                    intent.putExtra(
                            "com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                /////////////////////////////////////////////////////////////////
                // Cancel Download
                /////////////////////////////////////////////////////////////////
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the track the playlist marks as current; -1 means there is none and
                // only a toast is shown.
                if (playlist != null) {
                    // Get the current track index
                    int cur = playlist.getCurrentIndex();
                    if (cur != -1) {
                        showTrack(cur);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Rewinding touches the service only when it plays our playlist. The saved progress
            // reset is for the playlist's current item, which may differ from the shown track, and
            // the bar is reset only when the service is on the shown track.
            case R.id.rewind:
                ////////////////////////////////////////////////////////////////
                // Rewind
                ////////////////////////////////////////////////////////////////
                if (isPlaylistActive()) {
                    // Rewind the player
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null)
                                cacheService.setProgress(
                                        track.uri, 0);
                        }
                    }

                    // Reset the seekbar immediately
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds title (details) uri, where details joins artist, album and a formatted
                // date with commas. Example: title T, artist A, album B and a parseable date give
                // T (A, B, date) followed by a space and the uri; a track with only an unparseable
                // date gives T () and the uri.
                String shareText = "";
                // With no playlist the shared name is the activity title; with a playlist but no
                // item at trackIndex it becomes an empty string.
                String name = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Add the title
                        String titleText = track.title;

                        // Check the optional artist, album and date fields to
                        // add
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean haveArtist = false;
                        boolean haveAlbum = false;
                        boolean haveDate = false;
                        if (artist != null && artist.length() > 0)
                            haveArtist = true;
                        if (album != null && album.length() > 0)
                            haveAlbum = true;
                        if (date != null && date.length() > 0)
                            haveDate = true;
                        if (haveArtist || haveAlbum || haveDate) {
                            String details = titleText + " (";

                            // Build the group details
                            if (haveArtist) {
                                details = details + artist;
                                if (haveAlbum) {
                                    details = details +
                                            ", " + album;
                                }
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details = details + ", " +
                                                DateUtils.formatDateTime(
                                                        this, d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                details = details + album;
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details = details + ", " +
                                                DateUtils.formatDateTime(
                                                        this, d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    details = details +
                                            DateUtils.formatDateTime(
                                                    this, d.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                            }

                            titleText = details + ")";
                        }

                        // Add the URL
                        shareText = titleText + " " + track.uri;
                    }

                    name = shareText;
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text;
                // the name is wrapped in the listening_to string.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, name));
                startActivity(share);
                return true;
            case R.id.stop:
                ////////////////////////////////////////////////////////////////
                // Stop
                ////////////////////////////////////////////////////////////////
                if (isPlaylistActive()) {
                    // Stopping is sent as an intent even while bound, and only when the service
                    // plays our playlist.
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class
                    );
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // The header is set before the early return, so without a bound cache service or a
        // playlist the menu has a title and no items.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        // Remote, uncached tracks get download, cancel, stream, pause and stop entries as their
        // states allow; local or cached tracks get play, pause and stop.
        if (item != null && item.isRemote() &&
                !cacheService.isCached(getCurrentFile())) {
            // This file has not been cached locally

            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                // Download and play
                addContextItem(menu, CM_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);

                // Download
                addContextItem(menu, CM_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }

            // Cancel download
            if (isQueuedOrDownloading(getCurrentFile()))
                addContextItem(menu, CM_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);

            // Stream
            if (isStreamable(getCurrentFile()))
                addContextItem(menu, CM_STREAM, R.string.audio_context_menu_stream);

            // Pause
            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addContextItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);

            // Stop
            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused()))
                addContextItem(menu, CM_STOP, R.string.audio_context_menu_stop);
        }
        else {
            // With no service, isCurrentTrackPlaying is false, so the first operand already
            // decides the condition: Play is always added and isPlaying is never evaluated on the
            // null service.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addContextItem(menu, CM_PLAY, R.string.audio_context_menu_play);
            }
            else {
                // Play
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addContextItem(menu, CM_PLAY, R.string.audio_context_menu_play);

                // Pause
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addContextItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);

                // Stop
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                    addContextItem(menu, CM_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Offered only when the bar shows a position past zero.
            addContextItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete file
        if (cacheService.isCached(getCurrentFile())) {
            // cacheService is known to be non-null here because of the early return above.
            addContextItem(menu, CM_DELETE_FILE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so no entry appears twice.
     */
    private static void addContextItem(ContextMenu menu, int id, int stringRes) {
        if (menu.findItem(id) == null)
            menu.add(ContextMenu.NONE, id, ContextMenu.NONE, stringRes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Stream ignores playMode and always passes STREAM, while Play below uses the
            // preference.
            case CM_STREAM:
                ////////////////////////////////////////////////////////////////
                // Stream
                ////////////////////////////////////////////////////////////////
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast12320"
                );
                return true;
            case CM_PLAY:
                ////////////////////////////////////////////////////////////////
                // Automatic
                ////////////////////////////////////////////////////////////////
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast12320"
                );
                return true;
            case CM_PAUSE:
                ////////////////////////////////////////////////////////////////
                // Pause
                ////////////////////////////////////////////////////////////////
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CM_STOP:
                ////////////////////////////////////////////////////////////////
                // Stop
                ////////////////////////////////////////////////////////////////
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class
                    );
                    startService(intent);
                }
                return true;
            case CM_REWIND:
                ////////////////////////////////////////////////////////////////
                // Rewind
                ////////////////////////////////////////////////////////////////
                if (isPlaylistActive()) {
                    // Rewind the player
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null)
                                cacheService.setProgress(
                                        track.uri, 0);
                        }
                    }

                    // Reset the seekbar immediately
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CM_DELETE_FILE:
                ////////////////////////////////////////////////////////////////
                // Delete file
                ////////////////////////////////////////////////////////////////
                if (cacheService != null) {
                    cacheService.deleteCachedFile(
                            getCurrentFile());
                }
                else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev430593.app473830.extra.FROM_URI",
                            getCurrentFile());
                    startService(intent);
                }
                return true;
            // Builds the PendingIntent for playing this track once downloaded, with a fresh code
            // from RequestCodes.next() for each request.
            case CM_DOWNLOAD_AND_PLAY:
                ////////////////////////////////////////////////////////////////
                // Download and play
                ////////////////////////////////////////////////////////////////
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                Podcast12320.
                                        buildPlayPendingIntent(
                                                this, playlist, trackIndex, title, requestCode);
                        if (cacheService != null) {
                            // Bound path for the same request as the intent below, which carries
                            // the uri, AUTOPLAY true and the PendingIntent under AUTOPLAY_INTENT.
                            cacheService.downloadFile(
                                    getCurrentFile(),
                                    false,
                                    true,
                                    pendingIntent);
                        }
                        else {
                            intent = new Intent(
                                    "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev430593.app473830.extra.FROM_URI",
                                    getCurrentFile());
                            intent.putExtra(
                                    "com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent(
                                "Podcast Episode",
                                "Play",
                                "Podcast12320"
                        );
                    }
                }
                return true;
            case CM_DOWNLOAD:
                ////////////////////////////////////////////////////////////////
                // Download only
                ////////////////////////////////////////////////////////////////
                if (cacheService != null) {
                    cacheService.download(
                            getCurrentFile(), false);
                }
                else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev430593.app473830.extra.FROM_URI",
                            getCurrentFile());
                    intent.putExtra(
                            "com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CM_CANCEL_DOWNLOAD:
                ////////////////////////////////////////////////////////////////
                // Cancel
                ////////////////////////////////////////////////////////////////
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist counts as
     * the same as ours; callers check it before sending commands that would otherwise affect
     * another playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the goto item when the service plays our playlist and the playlist's current index
     * differs from the shown one, and invalidates the menu only on a change so repeated calls stay
     * cheap.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Check if the item should be visible
            boolean shouldBeVisible =
                    audioService != null &&
                            trackIndex != -1 &&
                            isPlaylistActive() &&
                            !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Rebuilds the menu only when an item's visibility changes. The rules are those of
     * onPrepareOptionsMenu.
     */
    private void updateDownloadMenuItems() {
        // Download menu items
        if (cacheService != null && playlist != null) {
            String current = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean downloadable = (track != null && track.isRemote()) &&
                    !cacheService.isCached(current);

            // Records whether any item flipped, so supportInvalidateOptionsMenu runs at most once
            // per call.
            boolean needUpdate = false;

            // Download item
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible =
                        downloadable &&
                                isDownloadable(current);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needUpdate = true;
                }
            }

            // Cancel download
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible =
                        downloadable &&
                                isQueuedOrDownloading(current);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needUpdate = true;
                }
            }

            // Delete item
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible =
                        track != null && track.isRemote() &&
                                cacheService.isCached(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needUpdate = true;
                }
            }

            if (needUpdate)
                supportInvalidateOptionsMenu();
        }
        else {
            // No download or delete
            boolean needUpdate = false;
            // Without a cache service or playlist every item is hidden, again invalidating only if
            // one was visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needUpdate = true;
            }

            if (needUpdate)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Displays the track at newTrackIndex and brings every part of the screen in line with it:
     * texts, cache status, seek bar range and saved position, menu items and play controls. An
     * index with no item in the playlist is ignored, and the previous track and trackIndex stay as
     * they were.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(newTrackIndex);
            if (track != null) {
                trackIndex = newTrackIndex;

                String title = track.title;
                String summary = track.description;

                // The date is shown relative to now with minute granularity and abbreviated units;
                // a date the parser rejects is shown as its raw string, and an empty or missing
                // date hides the field.
                String timeAgo = "";
                if (track.date != null && track.date.length() > 0) {
                    Date d = DateParser.parse(track.date);
                    Date now = new Date();
                    if (d != null) {
                        timeAgo =
                                DateUtils.getRelativeTimeSpanString(
                                        d.getTime(),
                                        now.getTime(),
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE |
                                                DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        timeAgo = track.date;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                // Set the track text
                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown 1-based: index 0 in a 12-item playlist reads as 1 of 12 through the
                    // x_of_y string.
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Set the date text
                tv = (TextView) findViewById(R.id.date_text);
                if (timeAgo != null && timeAgo.length() > 0) {
                    if (tv != null) {
                        tv.setText(timeAgo);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Set the description text
                tv = (TextView) findViewById(R.id.description_text);
                // A null description falls back to no_description; an empty one is shown as is.
                if (tv != null)
                    tv.setText(summary == null ?
                            getString(R.string.no_description) : summary);

                // Check if we need to show the group name
                String groupText = track.artist != null ? track.artist : "";
                tv = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView groupTv = (TextView) findViewById(R.id.artist_text);
                // A missing or empty artist hides the heading, the divider line and the text
                // together.
                if (groupText.length() > 0) {
                    if (tv != null)
                        tv.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (groupTv != null) {
                        groupTv.setText(groupText);
                        groupTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (groupTv != null)
                        groupTv.setVisibility(View.GONE);
                }

                // Adjust the status indicator
                updateCacheStatus(track.uri);
                // The download bar is left as it is only while this file's cache state is
                // DOWNLOADING; in any other state, or while unbound, it is hidden.
                if (getCacheState(track.uri) != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Adjust the duration
                if (track.duration > 0) {
                    // The bar's max is the duration times 1000, so 1800 gives 1,800,000. Tracks
                    // without a positive duration keep the previous total text and max.
                    setTotalTime(TimeFormatter.formatDuration(track.duration));
                    SeekBar bar = getSeekBar();
                    if (bar != null)
                        seekBar.setMax(track.duration * 1000);
                }

                // Runs after the max is set, since SeekBar clamps progress to its max and an
                // older, smaller max would cut the saved position.
                restoreDownloadProgress(track.uri);

                // Make sure the Goto Current Track item is properly shown or
                // hidden
                updateGotoTrackItem();

                // Ensure Download, Cancel Download and Delete Cache menu items
                // are hidden/visible correctly
                updateDownloadMenuItems();

                // Update the controls to match the service
                syncWithService();

                // Send a change track to analytics
                getActivityTitleForAnalytics();
                // Logged on every display, including those caused by TRACK_CHANGED broadcasts and
                // the goto item.
                FirebaseTracker.logEvent(
                        "Podcast (" + ActivityIdResolver.getName(
                                Podcast12320_Episode.this, sourceId) + ")",
                        "Show Track",
                        title
                );
            }
        }
    }

    /**
     * True only with a bound cache service and a state outside streaming, downloading, downloaded,
     * playing and paused; while unbound it is false, so no Stream entry is offered.
     */
    private boolean isStreamable(String cur) {
        boolean result = false;
        if (cacheService != null) {
            CacheState state = cacheService.getState(cur);
            if (state != CacheState.STREAMING &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED &&
                    state != CacheState.PLAYING &&
                    state != CacheState.PAUSED)
                result = true;
        }
        return result;
    }

    /**
     * Returns the cache service's state for file. NONE, or no bound service, maps to ifNone.
     */
    private CacheState resolveCacheState(String file, CacheState ifNone) {
        CacheState state = CacheState.NONE;
        if (cacheService != null)
            state =
                    cacheService.getState(file);
        if (state == CacheState.NONE)
            state = ifNone;
        return state;
    }

    /**
     * Looks the seek bar up only when the field is null, so it can return null while the layout
     * holds no bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            // Load and configure the seekbar
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Starts playback of the shown track using the first rule that applies. Local files,
     * resources and live streams are played directly. A cached remote file is played from the
     * cache. In STREAM mode the remote file is streamed. In any other mode a downloadable file is
     * downloaded first with autoplay on. Items that are neither local nor remote get no action.
     */
    private void playEpisode(PlayerType type) {
        // Returns without doing anything unless trackIndex is valid in the playlist.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Hand our playlist to the audio service
        if (audioService != null) {
            // The playlist goes to the service before any PLAY intent, so the TRACK_INDEX extra
            // refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;

        // Local files, assets and live streams need no cache, so they play straight away from the
        // seek bar's position.
        if (track.isLocalFile() || track.isAsset() || track.type.isLiveStream()) {
            // Local content is played directly
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            // The start position is read from the seek bar and also saved as the track's progress,
            // so a later visit shows the same spot.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            if (cacheService != null)
                cacheService.setProgress(track.uri, position);
            setStatusState(CacheState.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        // Whatever is left that is not remote has no way to be played, so nothing happens.
        if (track.type.isLiveStream() || !track.isRemote())
            return;

        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The status reads STREAMING only when the service is already streaming this same file;
        // otherwise PLAYING.
        if (cacheService.isCached(track.uri)) {
            // Play the cached file
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            cacheService.setProgress(track.uri, position);
            setStatusState(audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming() ?
                    CacheState.STREAMING : CacheState.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        // The reverse choice: PLAYING when the service already plays this file from the cache,
        // otherwise STREAMING.
        if (type == PlayerType.STREAM) {
            // Stream the remote file
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            cacheService.setProgress(track.uri, position);
            setStatusState(audioService != null &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingFromCache() ?
                    CacheState.PLAYING : CacheState.STREAMING);
            startAndBindAudio(intent);
            return;
        }

        // In any other mode an allowed download is started with its second argument true, the
        // autoplay case, after the seek position is saved; a failed start or missing external
        // storage shows a toast. A file whose state blocks downloading gets no action.
        if (isDownloadable(track.uri)) {
            // Download the file first
            String file = track.uri;
            if (file != null && file.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(track.uri, getSeekPosition());
                    if (!cacheService.download(file, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starting the service keeps it running beyond this screen's binding. A new binding is
     * requested only when not bound; when already bound the seek bar is refreshed at once, since
     * no connection callback will run.
     */
    private void startAndBindAudio(Intent intent) {
        // Start the audio service
        startService(intent);

        // Bind to the audio service if we aren't already bound to it
        if (!audioBound) {
            audioBinding = true;
            bindService(
                    intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Brings the buttons, blinking and status text in line with the service. It does nothing while
     * unbound; when the service is on another track the controls show play without blinking.
     */
    private void syncWithService() {
        if (audioService == null)
            return;

        // Another track is not this screen's to show as playing
        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        // Adjust the play button
        updatePlayPauseButtons(audioService.isPlaying());

        // Adjust the status text
        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            // NONE from the cache, or no cache service, reads as PLAYING, so the status never goes
            // blank while audio plays; a known cache state such as STREAMING is shown instead.
            setStatusState(resolveCacheState(
                    getCurrentFile(), CacheState.PLAYING));
        }
        else if (state == PlaybackState.Paused) {
            startBlinking();
            setStatusState(CacheState.PAUSED);
        }
        else if (state == PlaybackState.Stopped) {
            // Stopped returns the bar to 0:00 and shows the cache state, which falls back to
            // STOPPED and so to an empty status text.
            resetSeekBar();
            stopBlinking();
            setStatusState(resolveCacheState(
                    getCurrentFile(), CacheState.STOPPED));
        }
        else if (state == PlaybackState.Preparing) {
            // Only a remote, uncached track shows buffering while preparing; other tracks keep
            // their current status.
            stopBlinking();

            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.isRemote() &&
                            (cacheService == null ||
                                    !cacheService.isCached(track.uri)))
                        updateStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Unlike setupSeekBar it needs no service, and it sets the time text to 0:00 even when the bar
     * is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");

    }

    /**
     * Always looks the seek bar up again, then acts only while the service is bound. When the
     * service is prepared on this episode the bar takes the live duration and position and the
     * once-a-second updater starts; otherwise it shows the cache's saved progress for the shown
     * track. It also attaches the user-seek listener and sets the play or pause button.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Check if the current service is servicing this episode
            boolean curepi = false;
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentIndex == trackIndex)
                        curepi = true;
                }
            }

            // See if the audio service is already prepared and playing or
            // paused and set the seek bar and time
            if (audioService.isPrepared() && curepi) {
                // The live duration from the service replaces the max taken from the track
                // metadata in showTrack.
                seekBar.setMax(audioService.getDuration());
                int current = audioService.getPosition();
                if (current > 0) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.formatTime(current));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less shows 0:00 as the total.
                int end = audioService.getDuration();
                String endText = "0:00";
                if (end > 0)
                    endText = TimeFormatter.formatTime(end);
                setTotalTime(endText);

                // If the audio service is playing, set a timer to update the
                // seek bar and time
                if (audioService.isPlaying()) {
                    // Wait 1 second and check the position again
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Otherwise show the saved seek position if available
                AudioItem track = null;
                // Saved progress is used when both the cache service and the track exist;
                // otherwise the bar just goes to 0 and the time text is left as it was.
                if (playlist != null)
                    track = playlist.getItem(trackIndex);
                if (cacheService != null && track != null) {
                    int current = cacheService.getProgress(track.uri);
                    if (current > 0) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.formatTime(current));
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

            // Allow the user to seek while playing
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public void onStopTrackingTouch(SeekBar bar) {

                        }

                        public void onStartTrackingTouch(SeekBar bar) {

                        }

                        // Only drags by the user count; updates made in code pass fromUser false
                        // and are ignored. While the service is bound it seeks only when on this
                        // episode, but the time text and saved progress follow the drag either
                        // way, so a later play starts there.
                        public void onProgressChanged(SeekBar bar, int progress,
                                                      boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    // Check if the current service is servicing this episode
                                    boolean curepi = false;
                                    if (playlist != null) {
                                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                            if (audioService.currentIndex == trackIndex)
                                                curepi = true;
                                        }
                                    }

                                    if (curepi)
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.formatTime(progress));

                                    // Save to cache
                                    if (cacheService != null)
                                        cacheService.setProgress(getCurrentFile(), progress);
                                }
                            }
                        }
                    });

            // The pause button shows only while the service is playing and on this episode.
            boolean on = audioService.isPlaying() &&
                    (curepi);

            updatePlayPauseButtons(on);
        }
    }

    /**
     * Each text setter finds its view once and reuses it; with no such view in the layout the text
     * is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText =
                    (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText =
                    (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Does nothing until currentTimeText has been looked up, since there is no label to restore
     * yet.
     */
    private void stopBlinking() {
        // Stop the blink timer and make sure the current time is shown
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Compares only the playlist's current index with trackIndex, with no service involved.
     */
    private boolean isCurrentTrack() {
        boolean result = false;
        if (playlist != null)
            if (playlist.getCurrentIndex() == trackIndex)
                result = true;
        return result;
    }

    /**
     * Stricter than isCurrentTrack: the bound service must hold the same playlist and be at
     * trackIndex. It checks only which track the service holds, not whether audio is playing;
     * callers test isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        boolean result = false;
        if (audioService != null &&
                playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex)
                result = true;
        }

        return result;
    }

    /**
     * An empty string when there is no playlist or no item at trackIndex; the receivers reject
     * empty file names first, so that value never matches a broadcast.
     */
    private String getCurrentFile() {
        String result = "";

        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                result = track.uri;
        }

        return result;
    }

    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 &&
                file.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String file) {
        CacheState state = CacheState.NONE;
        if (cacheService != null)
            state = cacheService.getState(file);
        return state;
    }

    /**
     * STOPPED and READY show an empty status; every other state shows its own label.
     */
    private void setStatusState(CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheState.STOPPED ||
                    state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private void updateStatusText(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Leaves the status untouched while the cache service is unbound.
     */
    private void updateCacheStatus(String file) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(file);
            setStatusState(state);
        }
    }

    /**
     * QUEUED or DOWNLOADING makes the Cancel entries available; false while unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(file);
        return state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING;
    }

    /**
     * Blocks a download only while the file is queued, downloading, downloaded or playing; PAUSED
     * and STREAMING still allow one. Unbound, it returns false.
     */
    private boolean isDownloadable(String file) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(file);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    private boolean isDownloading(String file) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(file);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Same per-state handling as syncWithService, driven by a broadcast state instead of asking
     * the service; the pause button shows only for Playing.
     */
    private void updatePlaybackState(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            setStatusState(resolveCacheState(
                    getCurrentFile(), CacheState.PLAYING));
        }
        else if (state == PlaybackState.Paused) {
            startBlinking();
            setStatusState(CacheState.PAUSED);
        }
        else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusState(resolveCacheState(
                    getCurrentFile(), CacheState.STOPPED));
        }
        else if (state == PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.isRemote() &&
                            (cacheService == null ||
                                    !cacheService.isCached(track.uri)))
                        updateStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this screen's track, marking the cache entry PAUSED
     * before sending the PAUSE intent; otherwise a tap does nothing.
     */
    private void pausePlayback() {
        // Pause the audio service
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex) {
                // Update the cache status
                if (cacheService != null)
                    cacheService.setState(
                            getCurrentFile(), CacheState.PAUSED);

                // Pause
                Intent intent = new Intent(
                        "com.mivorio.dev430593.app473830.audio.action.PAUSE",
                        null,
                        this.getApplicationContext(),
                        AudioService.class
                );
                startService(intent);
            }
        }
    }

    /**
     * 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int result = 0;
        SeekBar sb = getSeekBar();
        if (sb != null)
            result = seekBar.getProgress();
        return result;
    }

    /**
     * Handles playback broadcasts. STATE_CHANGED updates the controls only for this screen's track
     * and resets them for any other; POSITION_CHANGED moves the bar and saves progress for the
     * shown file; TRACK_CHANGED follows the service to a new index of our playlist; ERROR sets the
     * error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE",
                        0);
                AudioItem track = (AudioItem) intent.getParcelableExtra(
                        "com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // If an audio item is specified, make sure it's the same as
                // our track
                boolean sameTrack = false;
                // Only player type 2 counts, and the playlist's current index must be the shown
                // track with an item matching the broadcast's.
                if (playerType == 2 &&
                        playlist != null &&
                        track != null) {
                    // Check if the correct player is active and the current
                    // track is the same
                    if (playlist.getCurrentIndex() == trackIndex &&
                            track.isSameAs(playlist.getCurrentItem())) {
                        // The current track is the same
                        sameTrack = true;
                    }
                }

                PlaybackState state;
                if (sameTrack) {
                    // stateName must be the name of a PlaybackState constant, since Enum.valueOf
                    // throws for null or an unknown name.
                    state = PlaybackState.valueOf(stateName);
                    updatePlaybackState(state);
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        // A track that starts playing can change whether the goto item should
                        // show.
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Another track is affected, so reset our controls.
                    // If it's relevant, a POSITION_CHANGED notification
                    // will follow with the correct seek position info.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(
                    action)) {
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FILE");
                // Positions for other files are ignored; for the shown file the bar moves and the
                // position is saved as its progress.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev430593.app473830.extra.SEEK_POSITION",
                            0);
                    SeekBar sb = getSeekBar();
                    if (sb != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(
                                TimeFormatter.formatTime(pos));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(file, pos);
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Moves to the service's new index only while the service plays our playlist and
                // the index differs from the shown one.
                int index = intent.getIntExtra(
                        "com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);

                // Update the state and text when the service plays this playlist
                if (index != trackIndex && isPlaylistActive())
                    showTrack(index);
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Show the error state
                if (audioService != null) {
                    // The error status is shown only while bound.
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to progress, cancel and error broadcasts about the shown file only; each also
     * refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Progress
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra(
                                "com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        // With a known total the status shows progress of total and the bar moves;
                        // with a total of 0 or less only the bytes so far are shown and the bar is
                        // left as it was.
                        if (total > 0) {
                            updateStatusText(
                                    TimeFormatter.formatProgress(
                                            context, progress, total,
                                            context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts pass through the same conversion, so the bar's max
                            // and progress share one unit.
                            updateDownloadProgress(
                                    TimeFormatter.toProgressUnits(progress),
                                    TimeFormatter.toProgressUnits(total));
                        }
                        else {
                            updateStatusText(
                                    TimeFormatter.formatProgress(
                                            context, progress,
                                            context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Cancelled
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        setStatusState(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Download error
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String error = intent.getStringExtra(
                                "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        // A non-empty message is shown through error_message; otherwise the
                        // generic ERROR label.
                        if (error != null && error.length() > 0) {
                            updateStatusText(
                                    context.getString(
                                            R.string.error_message, error));
                        }
                        else {
                            setStatusState(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }

        }

    }

    /**
     * Reacts to cache service broadcasts; apart from LOADED, which matches by cache file name,
     * each branch acts only when the broadcast's file is the shown track's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Cache file loaded
                /////////////////////////////////////////////////////////////////
                String filename = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    // The same two file names cacheConnection selects and preloads.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast12320_cache.dat")) {
                        // Refresh cache state
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Download started
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String cur = getCurrentFile();
                    if (file.equals(cur)) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Downloaded complete
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String cur = getCurrentFile();
                    // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the bar hides, menus
                    // refresh, and the state is stored with the live position when the service is
                    // on this track.
                    if (file.equals(cur)) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusState(CacheState.DOWNLOADED);
                        updateFileCacheState(file, CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Cached file state changed
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FILE");
                if (file != null && file.length() > 0) {
                    String cur = getCurrentFile();
                    if (file.equals(cur)) {
                        String status = intent.getStringExtra(
                                "com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            // status must name a CacheState constant, as Enum.valueOf throws
                            // otherwise.
                            CacheState state = CacheState.valueOf(status);
                            setStatusState(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Deleted.
                // Check whether it was this file or not.
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String cur = getCurrentFile();
                    if (file.equals(cur)) {
                        // Update the status label to show that the file was
                        // deleted, wait 4.5 seconds then load the proper state
                        // from the services.
                        updateStatusText(context.getString(
                                R.string.status_deleted));

                        // Reload the status in 4.5 seconds
                        if (handler != null) {
                            // After 4500 ms the real status returns: playback or pause on the
                            // service wins, otherwise the cache's state for whatever file is shown
                            // by then.
                            handler.postDelayed(new Runnable() {

                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusState(CacheState.PAUSED);
                                        }
                                        else {
                                            if (cacheService != null) {
                                                setStatusState(cacheService.getState(getCurrentFile()));
                                            }
                                        }
                                    }
                                    else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService.getState(getCurrentFile()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }

                            }, 4500);
                        }

                        // Also, show a long toast.
                        Toast toast = Toast.makeText(
                                Podcast12320_Episode.this,
                                context.getString(
                                        R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Cancelled.
                // Check whether it was this file or not.
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String cur = getCurrentFile();
                    if (file.equals(cur)) {
                        setStatusState(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                /////////////////////////////////////////////////////////////////
                // Cache error
                /////////////////////////////////////////////////////////////////
                String file = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    String cur = getCurrentFile();
                    if (file.equals(cur)) {
                        // Change the status text to the error message if
                        // provided, otherwise "Error".
                        String message = intent.getStringExtra(
                                "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            updateStatusText(context.getString(
                                    R.string.error_message, message));
                        }
                        else {
                            setStatusState(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Acts only when file, cacheService and playlist are all non-null. The position is -1 unless
     * the audio service is on this track, and then just the state is stored.
     */
    private void updateFileCacheState(String file, CacheState state) {
        if (file != null)
            if (cacheService != null)
                if (playlist != null) {
                    int pos = -1;
                    // isCurrentTrackPlaying is true only with a bound service, so getPosition is
                    // called only then.
                    if (isCurrentTrackPlaying())
                        pos = audioService.getPosition();
                    if (pos != -1)
                        cacheService.setProgressState(file, pos, state);
                    else
                        cacheService.setState(file, state);
                }
    }

    /**
     * The bar shows while progress is below total and hides on completion: 40 of 100 shows it, 100
     * of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(
                    progress < total ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows file's saved playback position on the seek bar. A saved value of 0 or less returns the
     * bar to 0:00.
     */
    private void restoreDownloadProgress(String file) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            if (progress > 0) {
                // The bar is looked up if needed; with no bar the time text is not changed.
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(
                            TimeFormatter.formatTime(progress));
                }
            }
            else
                resetSeekBar();
        }
    }

    /**
     * on true means playing: the pause button shows, play hides, and a tap on the buttons area
     * pauses; false does the opposite.
     */
    private void updatePlayPauseButtons(boolean on) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(
                    on ? pauseListener : playListener);

        if (playButton != null)
            playButton.setVisibility(on ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Plays in the preferred mode and logs a play event, the same steps as the Play context item.
     */
    final class PlayClickListener implements View.OnClickListener {

        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast12320"
            );
        }

    }

    final class PauseClickListener implements View.OnClickListener {

        public void onClick(View v) {
            pausePlayback();
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics hooks return fixed values, one from a string resource and one a literal.
        return getString(R.string.Podcast12320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
}
