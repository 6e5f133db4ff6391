/*
 * Shows one episode of a podcast playlist and drives its playback and offline copy through two
 * bound services. AudioService plays tracks, and AudioCacheService downloads files, caches them
 * and remembers a position for each uri. onStart restores the playlist and the displayed track,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so the service references are set only
 * between those two calls. User actions from the buttons, context menu and options menu become
 * direct service calls when a service is bound, or intents sent with startService when it is not.
 * Broadcasts from the player, downloader and cache then update the seek bar, time texts, status
 * line and menu items, and most handlers first check that the broadcast concerns the displayed
 * track.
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
 * Views are wired in onCreate, services and receivers are attached in onStart and detached in
 * onStop, and the displayed track is changed only through showTrack, which sets trackIndex.
 */
public class Podcast13698_Episode extends MivorioActivity {
    /**
     * A single instance of each listener exists, so setPlayingControls can swap the button bar's
     * click handler between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toolbar theme.
    private int toolbarColor;

    /**
     * Registered in onStart with the local broadcast manager for the five player actions in its
     * filter, and unregistered in onStop, so it receives nothing while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A state change is applied only when it comes from player type 2, the value this
            // activity puts on its start and play intents, and concerns the track shown here.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // All five conditions must hold: the player type matches, both the playlist and
                // the broadcast item exist, the playlist's current index is the displayed track,
                // and the broadcast item is the same as the playlist's current item.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf throws if the state extra is missing or names no
                    // constant, so the sender must always include a valid state name.
                    Podcast13698_Episode.this.playbackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // When playback starts, the go-to-track menu item is rechecked because the
                    // playing track may now differ from the one shown.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                        return;
                    }
                } else {
                    // Different file started. Make sure we're completely reset.
                    resetSeekBar();
                    // Shows the play button and calls startBlink, which stops the blinker and
                    // leaves the current time text visible.
                    setPlayingControls(false);
                    startBlink();
                }
                return;
            }
            // The reported position is applied to the seek bar and time text only when the file is
            // the displayed track.
            if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    // Storing the position in the cache lets restoreDownloadProgress and
                    // updateSeekBar show it again when the track is reopened.
                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPos);
                    }
                }
                return;
            }
            // This action is in the receiver's filter but is deliberately consumed without
            // changing anything on screen.
            if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the comparison reads the field
                // through the outer instance; a missing extra gives -1.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new track only when the player is using this
                // activity's playlist.
                if (trackIndex != Podcast13698_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
                return;
            }
            // A player error changes the status line only while the player service is bound.
            if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Set the message to the cache state.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Plays the displayed track in the mode read from preferences in onStart, then logs a play
     * event for analytics.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast13698");
        }
    }

    /**
     * Requests a pause; pausePlayback does nothing unless the player is on the displayed track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * Resolved once in onCreate when still -1, and then used to build the analytics category name
     * in showTrack.
     */
    int  categoryId = -1;

    // State and controls.
    private boolean shareEnabled = false;
    /**
     * Index into playlist of the track on screen; -1 means none, and it is saved and restored
     * under the key "Track".
     */
    private int     trackIndex = -1;
    /**
     * serviceConnected is set in the connection callback, while serviceBindRequested is set when
     * bindService is called, so a pending bind is not requested twice and onStop unbinds it even
     * before the callback arrives.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    /**
     * Set from the binder when the connection is made and cleared on disconnect and in onStop, so
     * every use must allow for null.
     */
    private AudioService audioService;
    /**
     * Taken from Podcast13698_PlaylistManager, or replaced by the player's own playlist when the
     * two are the same playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * These menu item fields are captured in onCreateOptionsMenu and stay null until the options
     * menu has been created.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToTrackItem;

    /**
     * These views are looked up lazily; onStop clears statusText and seekBar so they are fetched
     * again after a restart.
     */
    private TextView statusText;
    private TextView totalTimeText;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Starts as STREAM and is replaced in each onStart by the default play mode from
     * PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Static and false unless set, and both the download menu items and the download context menu
     * entries require it.
     */
    private static boolean downloadsEnabled;

    /**
     * Created when the activity is constructed, on the main thread, so the delayed status reset
     * after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * cacheBound and cacheBindRequested work the same way for the cache service as
     * serviceConnected and serviceBindRequested do for the player.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Toggles the current time text on and off while the blinker runs.
    private boolean blinkVisible;
    /**
     * Each tick shows the current time text if blinkVisible is true and hides it if false, then
     * flips the flag, so successive ticks alternate visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Default tint, which applyTint replaces with the toolbar text color or the theme's text
     * color.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Cached lookups of the play and pause buttons and the bar around them; onCreate and
     * setPlayingControls both fill them on demand.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    /**
     * Asks the shared checker whether the parent is reachable, passing this activity and the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Don't adjust the window color, let the theme handle everything the way we want.
        return false;
    }

    /**
     * Receives the toolbar's swatch colors; a background of -1 leaves the control and header
     * backgrounds unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // Style the user controls based on the swatch colors.
        if (bgColor != -1) {
            // Keeps the background color in toolbarColor and paints both the controls row and the
            // episode header with it.
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        // Forwards the text color, where -1 makes applyTint fall back to the theme's text color.
        applyTint(textColor);
    }

    // Get the seekbar, caching as necessary.
    private SeekBar getSeekBar() {
        // Fetches the seek bar once and reuses it; because onStop nulls the field, the next call
        // after a restart looks it up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Determine the cache status to use.
    private CacheItem.CacheState resolveCacheStatus(final String uri,
                                                    final CacheItem.CacheState defaultState) {
        // Get the status of the cache.
        CacheItem.CacheState cacheState;
        // Without a cache service the state counts as NONE. For example, a DOWNLOADED cache state
        // with a default of PLAYING returns DOWNLOADED, while NONE returns the default.
        if (cacheService != null) {
            cacheState = cacheService.getState(uri);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        // If the cache is "none", use the default state. Otherwise use the cache state.
        return cacheState == CacheItem.CacheState.NONE ? defaultState : cacheState;
    }

    /**
     * Chooses a tint and applies it as a color filter on the play and pause icons and as the text
     * color of the time, status, track and date texts.
     */
    private void applyTint(int tintColor) {
        if (tintColor == -1) {
            // With -1, the tint comes from the text color of the theme referenced by the
            // toolbar_theme attribute.
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If that attribute resolves to 0, the stored tint is left as it was and is still
            // applied below.
            if (theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        // Each view is looked up afresh and skipped when the current layout does not contain it.
        ImageView  playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView  pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.tintColor);
        }
        TextView txtView = (TextView) findViewById(R.id.status_text);
        if (txtView != null) {
            txtView.setTextColor(this.tintColor);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(this.tintColor);
        }
        txtView = (TextView) findViewById(R.id.track_text);
        if (txtView != null) {
            txtView.setTextColor(this.tintColor);
        }
        txtView = (TextView) findViewById(R.id.date_text);
        if (txtView != null) {
            txtView.setTextColor(this.tintColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the views looked up below come from the layout it installs
        // through setContentView.
        super.onCreate(savedInstanceState);

        // Get a reference to the broadcast manager - used for receiving status messages.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the activity title string.
        setToolbarTitle(R.string.Podcast13698_activity_title);

        // Connect the button views.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the episode controls into the stub's place. After inflation the stub is gone
        // from the view tree, so later lookups find the inflated views instead.
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it, rather than
            // the stub's id.
            mcStub.setInflatedId(View.NO_ID);
            View inflated = mcStub.inflate();
            // Hides the stub when inflation yields no view.
            if (inflated == null) {
                mcStub.setVisibility(View.GONE);
            }
        }

        // The play button, pause button and button bar each get a click handler and a long-press
        // context menu built by onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // registerForContextMenu makes a long press on this view open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Resolved from the podcast's class name string, only while categoryId still holds -1.
        if (categoryId == -1) {
            categoryId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast13698");
        }

        // Restores the displayed track index after recreation; onStart then uses it to show the
        // track once the playlist is loaded.
        if (savedInstanceState != null) {
            // Get the track index from the saved state.
            trackIndex = savedInstanceState.getInt("Track");

            // Refresh the current playlist.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get the track index that the user selected.
            Intent intent = getIntent();
            if (intent != null) {
                int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the current playlist.
                playlist = Podcast13698_PlaylistManager.getCurrentPlaylist();

                // Update the screen.
                showTrack(selectedIndex);
            }
        }

        // Loads a banner ad into the content ad layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply any already-available theme colors.
        applyTint(-1);
    }

    // Add a context menu item, unless it's already there.
    private static void addContextMenuItem(ContextMenu menu, int itemId, int titleId) {
        // Adds an entry only when its id is not already in the menu, so several branches can
        // request the same entry without duplicating it.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the controls using ids 11 to 19, which
        // onContextItemSelected handles; nothing is added unless both the cache service and the
        // playlist are available.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote tracks that are not cached get download, cancel, stream, pause and stop
            // entries according to their cache and player state.
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {
                // Download entries also require downloadsEnabled and a cache state other than
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                CacheItem.CacheState cacheState;
                boolean streamable;
                // Streaming is offered only when the cache state is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, so a track already streaming,
                // playing, paused or downloading gets no stream entry.
                if (cacheService != null && (cacheState = cacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING
                        && cacheState != CacheItem.CacheState.PAUSED) {
                    streamable = true;
                } else {
                    streamable = false;
                }
                if (streamable) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the player to be on this track and playing; stop also accepts
                // paused.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the cached seek bar field is set and past its start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered when a cached copy of the displayed track exists.
            if (cacheService.isCached(getCurrentUri())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu from XML resources.
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the options menu and keeps references to the items whose visibility is later
        // changed by onPrepareOptionsMenu, updateDownloadMenuItems and updateGoToItem.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is always shown in the toolbar with its share
        // icon; otherwise it is removed from the menu.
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

        // Hands the inflater and menu to the base class's three-argument variant to finish
        // building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handles the options menu; goto, rewind, download, cancel, delete, share, preferences and
        // stop are consumed here, and anything else goes to the base class.
        int id = item.getItemId();
        switch (id) {
            // Jumps to the playlist's current track, or shows a toast when there is no playlist or
            // no current index.
            case R.id.goto_current_track:
                int notifyStringId;
                if (playlist != null) {
                    int n = playlist.getCurrentIndex();
                    if (n != -1) {
                        showTrack(n);
                        return true;
                    }
                    notifyStringId = R.string.no_current_track;
                } else {
                    notifyStringId = R.string.error_no_playlist;
                }
                Toast.makeText(this, notifyStringId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.rewind:
                // Set the position to 0.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset the remembered position of the player's current track.
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // With the cache service bound, the download is requested directly; otherwise a
            // DOWNLOAD intent with autoplay false starts the service and carries the request.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound cache service; without it the item does nothing.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Deletes the cached copy of the displayed track, directly or through a DELETE intent
            // when the cache service is not bound.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Shares a text line built from the track: title, then a bracketed list of artist,
            // album and date, then the uri.
            case R.id.share:
            {
                String url = "";
                String title = getTitle().toString();

                // Get the selected track title.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackTitle = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String dateString = trackItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        // Example: title "Ep 1", artist "A", no album and a date that parses gives
                        // "Ep 1 (A, <formatted date>) " followed by the uri. A date alone gives
                        // "Ep 1 (<formatted date>) ", and no artist, album or date gives "Ep 1 ".
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // Attempt to parse the date and format it.
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    // Attempt to parse the date and format it.
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // Attempt to parse the date and format it.
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        // A space always separates the built title from the uri.
                        trackTitle += " ";
                        url = trackTitle + trackItem.uri;
                    }
                    title = url;
                }

                // Format a sharing intent.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);
            }
            return true;

            case R.id.preferences:
                // Launch Preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Stop is sent as an intent only when the player is using this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        // Items not handled above, including the home button, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the long-press entries added by onCreateContextMenu. Cases that break, rather
        // than return, fall through to the play analytics event at the end.
        switch (item.getItemId()) {
            // Download and play: builds a pending intent that plays this track and passes it with
            // the download, so playback starts once the file is cached.
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code from RequestCodes keeps this pending intent
                        // separate from earlier ones.
                        int autoPlayCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast13698.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, autoPlayCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true/*autoplay*/, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        // Breaks to log a play event; when there is no track item the case returns
                        // without logging.
                        break;
                    }
                }
                return true;

            case 12:
                // Download.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // Cancel download.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Streams regardless of the preferred play mode.
            case 14:
                // Stream
                playTrack(PlayerType.STREAM);
                break;

            case 15:
                // Play.
                playTrack(playbackMode);
                break;

            // Pauses only when the player is on the displayed track.
            case 16:
                // Pause.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same steps as the options menu's rewind.
            case 18:
                // Rewind.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset the remembered position of the player's current track.
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 19:
                // Delete.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break, so only play, stream and download-and-play log
        // this event.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13698");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Make sure goto track is only enabled when needed.
        if (goToTrackItem != null) {
            // The go-to-track item shows only when the player holds this playlist, the playlist
            // has a current index, and that index differs from the displayed track.
            if (playlist != null && audioService != null) {
                // Check only if the current playlist is active and we're not already on the playing track.
                boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                goToTrackItem.setVisible(b && i != -1 && i != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Download items need downloadsEnabled, the cache service and a playlist; without all
        // three, every download item is hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Make sure download menu items are only enabled when needed.
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean b = item != null && item.isRemote() && !cacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(b && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(b && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                // Delete shows for remote tracks that have a cached copy.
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
    public void onDelayedAdLoad() {
        // Reloads the banner ad after the base class handles the delayed ad load.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // Calls finish before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep running after the activity is destroyed.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Get the track index that the user selected.
        if (intent != null) {
            // Replaces the stored intent so a later getIntent, as in onStart, sees the new
            // TRACK_INDEX.
            setIntent(intent);

            // Adopts the manager's current playlist when it has one, and otherwise keeps the
            // existing playlist.
            Playlist managerPlaylist = Podcast13698_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }

            // Shows the requested track only when the intent names one.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
               showTrack(trackIndex);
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
        // Saves the displayed track so onCreate can restore it under the key "Track".
        super.onSaveInstanceState(outState);

        // Save the selected track.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Receives the player service and reconciles its playlist with this activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to the service, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            // If the reference returns null, the method returns before marking the connection, so
            // serviceConnected stays false.
            audioService = (AudioService) binder.serviceReference.get();

            // Perform any initialization required now that the service is connected.
            if (audioService == null) {
                return;
            }

            // Marks the connection before refreshing the seek bar, which needs audioService to
            // show live progress.
            serviceConnected = true;
            updateSeekBar();

            // Three cases: an empty player gets this playlist without starting playback, the same
            // playlist is adopted from the player so both share one object, and a different
            // playlist replaces the player's only when it is not preparing, playing or paused.
            if (playlist != null) {
                // We have a list. Get the player's list. If it's empty, initialize the player, but don't start playback.
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty player playlist is filled with this activity's playlist and
                // tagged with player type 2.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Make sure we use the player's playlist, if it's for this activity.
                    playlist = serviceList;
                } else {
                    // The playlists are different. Change the player to this playlist, but only if the player isn't actively doing something.
                    if (serviceList.state != AudioService.PlaybackState.Preparing &&
                            serviceList.state != AudioService.PlaybackState.Playing &&
                            serviceList.state != AudioService.PlaybackState.Paused) {
                        // The player is idle, so switching it to this activity's playlist
                        // interrupts nothing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt because the go-to-track item depends on the player's
                // playlist.
                supportInvalidateOptionsMenu();

                // If the player is paused on this track, start the blinker.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // When the player is paused on the displayed track and holds the same item,
                    // stopBlink starts the blinker to show the time text flashing.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the player's playlist when it
                // is non-empty, has player type 2 and names this class.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0) {
                    // See if the player's playlist belongs to this activity.
                    if (audioService.playerType == 2) {
                        String myName = Podcast13698_Episode.this.getClass().getName();
                        // Matches on either the playlist's full class name or the fragment it
                        // stores, then shows the player's current track.
                        if (myName.equals(p.className) || myName.contains(p.classNameFragment)) {
                            playlist = p;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The connection was lost, so the service reference is dropped and the next onStart
            // binds again.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, selects and preloads the cache files, and refreshes the status
     * of the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Perform any initialization required now that the service is connected.
            if (cacheService != null) {
                // The same two file names are used in onStart and in the LOADED broadcast check.
                cacheService.selectFile("audio_cache.dat");

                // Make sure the local cache is loaded.
                cacheService.preload("Podcast13698_cache.dat");

                // Update the UI with the current state.
                if (playlist != null) {
                    // Shows the cache status of the displayed track and, unless the player is on
                    // it, the position stored in the cache.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // If this isn't the currently playing track, restore from cache. Otherwise let the player handle it.
                        boolean currentIsPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        // When the player is on this track, its own position is left alone.
                        if (!currentIsPlaying) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // Download menu visibility depends on cache state, so it is rechecked once the
                    // service is available.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    public void onStart() {
        // Restores the playlist and track, then binds the services and registers the receivers;
        // onStop undoes each step.
        super.onStart();

        // Restore the playlist, if possible.
        if (playlist == null) {
            // Each start takes the manager's current playlist when none is held.
            playlist = Podcast13698_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A saved or earlier track index wins; otherwise the track comes from the intent's
            // TRACK_INDEX, and -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedIndex != -1) {
                        showTrack(selectedIndex);
                    }
                }
            }
        }

        // Re-read on every start so a change in preferences applies to the next play.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service.
        if (!serviceConnected && !serviceBindRequested) {
            // The bind uses the player's START action and player type 2, and runs only when no
            // connection or pending request exists.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service.
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Start the service.
            startService(startIntent);
            // Bind to the service.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // When already bound, the cache files are selected and preloaded again on each start.
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");

                // Make sure the local cache is loaded.
                cacheService.preload("Podcast13698_cache.dat");
            }
        }

        // Start receiving status change messages.
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // nulls the fields, so each start and stop pair registers each receiver once.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null) {
            // Download progress, completion, cancel and error broadcasts go to
            // FileDownloaderReceiver, which does not act on DOWNLOADED.
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            // Cache broadcasts, including the LOADED event sent after preloading, go to
            // AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Refreshes the seek bar with whatever services are already connected; the connection
        // callbacks refresh it again later.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves and detaches in the reverse order of onStart.
        super.onStop();

        // Called before the cache service reference is cleared below, so the save request still
        // receives the bound service.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the service.
        if (serviceConnected || serviceBindRequested) {
            // Unbinding covers a pending bind as well as a live connection, then clears both flags
            // and the reference.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Unbind from the cache service.
        if (cacheBound || cacheBindRequested) {
            // Unbinds only; the cache service started in onStart is not stopped here.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Stop receiving status messages.
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers new ones.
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

        // Release the view references.
        statusText = null;
        // Dropping the cached status text and seek bar makes the next access look them up again.
        seekBar = null;
    }

    /**
     * A uri can be downloaded when the cache service is bound and its state is none of QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; with no service the answer is false.
     */
    private boolean isDownloadable(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = cacheService.getState(fileName);
        boolean b = cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
        return b;
    }

    private boolean isDownloading(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = cacheService.getState(fileName);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(final String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = cacheService.getState(fileName);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    // Display the specified track.
    private void showTrack(final int trackIndex) {
        // Does nothing when there is no playlist or no item at the index; otherwise it sets
        // trackIndex and refreshes every part of the screen from that item.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The field changes only for a valid item, so a bad index leaves the previous
                // track on screen.
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateString = "";

                // Attempt to parse the date and format it in a relative style.
                if (item.date != null && item.date.length() > 0) {
                    // Parsed dates become relative text measured in minutes, such as a span of
                    // hours or days; a date that does not parse is shown as written.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateString = item.date;
                    }
                }
                TextView titleTv = (TextView) findViewById(R.id.title_text);
                if (titleTv != null) {
                    titleTv.setText(title);
                }

                TextView tv = (TextView) findViewById(R.id.track_text);
                String trackText = null;
                if (this.trackIndex != -1 && playlist != null) {
                    // Positions are shown from 1; for example, index 2 in a playlist of 10 formats
                    // x_of_y with 3 and 10.
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                }
                if (trackText != null) {
                    if (tv != null) {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView) findViewById(R.id.date_text);
                // The date row is hidden when there is no date text.
                if (dateString != null && dateString.length() > 0) {
                    if (tv != null) {
                        tv.setText(dateString);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A missing description shows the no_description string instead.
                    tv.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeadingTv = (TextView) findViewById(R.id.artist_heading);
                View artistLineV = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);

                // The artist heading, line and text show together, or hide together when the
                // artist is missing or empty.
                String artistText = item.artist != null ? item.artist : "";
                if (artistText.length() > 0) {
                    if (artistHeadingTv != null) {
                        artistHeadingTv.setVisibility(View.VISIBLE);
                    }
                    if (artistLineV != null) {
                        artistLineV.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(artistText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTv != null) {
                        artistHeadingTv.setVisibility(View.GONE);
                    }
                    if (artistLineV != null) {
                        artistLineV.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Update the download indicators using the current track uri.
                updateCacheStatus(item.uri);
                // The download bar stays visible only while this track is downloading.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Update the display if necessary.
                if (item.duration > 0) {
                    // Items with no positive duration keep the previous total time text and seek
                    // bar maximum.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // The maximum is the duration times 1000, so a duration of 90 gives 90000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Reapplies the stored position, or resets the bar to 0 when there is none.
                restoreDownloadProgress(item.uri);

                // These three refresh the menu items and the play controls for the newly shown
                // track.
                updateGoToItem();
                updateDownloadMenuItems();
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                // The analytics category includes the name resolved for categoryId, and the label
                // is the track title.
                FirebaseTracker.logEvent(
                        "Podcast (" + ActivityIdResolver.getName(this, categoryId) + ")",
                        "Show Track",
                        title
                );
            }
        }
    }

    // Indicate what the current playback state is. Useful for transient events like 'buffering'.
    private void setStatusMessage(final String message) {
        // Writes free text to the status line, such as buffering, download progress or error
        // messages.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    // Indicate what the current cache status is.
    private void setStatusText(final CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its own label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    // Show the play or pause button, and set what a click on the button bar does.
    private void setPlayingControls(final boolean fIsPlaying) {
        // Playing shows the pause button and makes the button bar pause on click; otherwise the
        // play button shows and the bar plays.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            // The bar's click handler changes together with the visible button, so a tap anywhere
            // on the bar matches it.
            buttonsLayout.setOnClickListener(fIsPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(fIsPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(fIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Show the download progress bar while the download is incomplete.
    private void showDownloadProgress(final int progress, final int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar hides once progress reaches the maximum; for example, 50 of 100 shows it and
            // 100 of 100 hides it.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    // Store the state for the specified uri, along with the player's position if it has one.
    private void saveCacheState(final String uri, final CacheItem.CacheState state) {
        // The player's position is stored with the state when it plays this track. A position of
        // -1 means there is none, and only the state is saved.
        if (uri != null && cacheService != null && playlist != null) {
            // The position is read only when the player is on this track and the cache service and
            // playlist exist.
            int pos;
            if (isCurrentPlaying()) {
                pos = audioService.getPosition();
            } else {
                pos = -1;
            }
            if (pos != -1) {
                cacheService.setProgressState(uri, pos, state);
                return;
            }
            cacheService.setState(uri, state);
        }
    }

    // Play the current track. This might be called from the button bar or a context menu.
    private void playTrack(final PlayerType playerType) {
        // Does nothing for a missing playlist or an invalid trackIndex, and otherwise hands the
        // playlist to the bound player before deciding how to play.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The player takes this playlist, player type 2 and the active flag even when no
                // play request follows.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, resources and live streams play directly. Remote non-stream items
                // go through the cache: cached files play, STREAM mode streams, and otherwise a
                // download starts if one is allowed. Items that are neither remote nor local send
                // no request.
                if (!item.isLocalFile() && !item.isAsset() && !item.type.isLiveStream()) {
                    // Remote items need the cache service; without it the item is not played and a
                    // toast reports the cache as unavailable.
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            // A cached copy plays through a PLAY intent starting at the seek bar's
                            // position, which is also stored as the item's progress.
                            if (cacheService.isCached(item.uri)) {
                                Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                                // Pass the progress info.
                                int pos = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", pos);
                                cacheService.setProgress(item.uri, pos);

                                // Shows STREAMING if the player is already streaming this file,
                                // and PLAYING otherwise.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }

                                // startAndBind sends the intent and binds if needed.
                                startAndBind(playIntent);
                                return;
                            }
                            // In STREAM mode an uncached item plays from its uri through the same
                            // PLAY intent.
                            if (playerType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                                // Pass the progress info.
                                int pos = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", pos);
                                cacheService.setProgress(item.uri, pos);

                                // Shows PLAYING if the player is already playing this file from
                                // the cache, and STREAMING otherwise.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                }

                                startAndBind(playIntent);
                                return;
                            }
                            // In other modes the item is downloaded; if it is already queued or
                            // downloading, nothing is sent.
                            if (isDownloadable(item.uri)) {
                                // Download the file, then start playback when the download completes.
                                String fileName = item.uri;
                                if (fileName != null && fileName.length() > 0) {
                                    // Downloading needs external storage; without it a toast
                                    // reports that storage is unavailable.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekProgress());

                                        // Stores the starting position first, then requests the
                                        // download with true as the second argument, where the
                                        // download menu passes false; a refused start shows a
                                        // toast.
                                        boolean started = cacheService.download(fileName, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                // Also reached when the uri is empty, with no request and no
                                // message.
                                return;
                            }
                        } else {
                            // The cache service is not bound, so the remote item cannot be played.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files, assets and live streams play directly from the seek bar's
                    // position, and the position is stored only when the cache service is bound.
                    Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                    // Pass the progress info.
                    int pos = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", pos);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, pos);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);

                    startAndBind(playIntent);
                }
            }
        }
    }

    // Pause the current track.
    private void pausePlayback() {
        // A pause is sent only when the player holds this playlist and its current index is the
        // displayed track.
        boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        if (isPlaying) {
            if (cacheService != null) {
                // The cache records PAUSED for the displayed track before the PAUSE intent goes
                // out.
                cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // Start or stop the blinker.
    private void startBlink() {
        // Stops the blinker and leaves the time text visible; it needs the time text view to have
        // been fetched, otherwise nothing changes.
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    private void stopBlink() {
        if (blinker != null) {
            // Starts the blinker, which alternates the time text's visibility; it is used when
            // playback is paused.
            blinker.start();
        }
    }

    // Poll for updated progress info.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the seek bar is set and the player is playing or paused; when the
            // bar is cleared in onStop the chain ends.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // If we're on the current track, update the slider position.
                boolean isActiveService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isActiveService && audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int seekPos = audioService.getPosition();
                    // Non-positive positions show as the start of the bar with "0:00".
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Repeat execution every second, if still playing.
                if (audioService.isPlaying()) {
                    // Reschedules itself 1000 ms later while playing, so a pause lets the chain
                    // end after one more update.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Restore the playback position from the cached value.
    private void restoreDownloadProgress(final String uri) {
        // Only positive stored positions are applied; otherwise the seek bar returns to the start.
        if (cacheService != null) {
            // Called from showTrack and from the cache connection; without the cache service it
            // leaves the bar unchanged.
            int progress = cacheService.getProgress(uri);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else {
                // A stored position of 0 or less resets both the bar and the time text.
                resetSeekBar();
            }
        }
    }

    // Update the controls and status for a new player state.
    private void playbackStateChanged(final AudioService.PlaybackState state) {
        // Enable or disable the controls, based on the new state.
        setPlayingControls(state == AudioService.PlaybackState.Playing);

        // Indicate the state.
        if (state == AudioService.PlaybackState.Playing) {
            // Playing refreshes the bar and its polling, stops blinking, and shows the cache state
            // of the track, or PLAYING when the cache has none.
            updateSeekBar();
            startBlink();

            setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            // Paused starts the blinker and shows PAUSED.
            stopBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped returns the bar to 0 and shows the cache state, or clears the status when
            // the cache has none, since STOPPED shows no text.
            resetSeekBar();
            startBlink();

            setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                // If the current item isn't in the cache, display 'buffering' while we wait.
                AudioItem item = playlist.getItem(trackIndex);
                // While preparing, "buffering" appears only for remote tracks with no cached copy.
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isCached(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Update the controls and status from the player's current state.
    private void refreshPlaybackState() {
        // Reads the state from the player rather than from a broadcast; with no player bound
        // nothing changes, and a player on another track shows the play button.
        if (audioService != null && !isCurrentPlaying()) {
            setPlayingControls(false);
            startBlink();
        } else if (audioService != null) {
            // The remaining branches match playbackStateChanged state by state.
            setPlayingControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();

                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();

                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    // If the current item isn't in the cache, display 'buffering' while we wait.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Return the URI for the current track. It represents the URL or local file name and can be used to lookup cache status.
    private String getCurrentUri() {
        // Returns the uri of the displayed item, or the empty string when there is no playlist or
        // item, so the result is never null.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    // Return whether the specified uri is the current file.
    private boolean isCurrentFile(final String uri) {
        // Empty uris never match, so broadcasts cannot match a track that failed to resolve.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    // Update the status text based on the current state of the cache for the specified file URI.
    private void updateCacheStatus(final String fromUri) {
        if (cacheService != null) {
            // Shows the cache state's label, or leaves the status unchanged when the cache service
            // is not bound.
            setStatusText(cacheService.getState(fromUri));
        }
    }

    // Return the cache status for the specified uri.
    private CacheItem.CacheState getCacheStatus(final String fromUri) {
        // Reports NONE when the cache service is not bound.
        return cacheService != null ? cacheService.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    // Reset the seekbar and time text.
    private void resetSeekBar() {
        // Resets both the bar and the time text, even when the bar cannot be found.
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // If the player is on this track, update the seek bar with the total time and progress, otherwise use the cached progress.
    // Also, initialize the listener that handles user requests to change the seek position.
    private void updateSeekBar() {
        // Looks the seek bar up every time and does nothing more unless the player is bound; each
        // call also installs a new change listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // If we're on the current track, update the slider position.
            boolean isActiveService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isActiveService && audioService.currentIndex == trackIndex;
            // With the player prepared on this track, the bar uses the player's duration and
            // position and starts polling if playing.
            if (audioService.isPrepared() && isCurrentTrack) {
                // Set the maximum seek position.
                seekBar.setMax(audioService.getDuration());

                // Display the current position.
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Set the total time.
                int totalTime = audioService.getDuration();
                // Non-positive durations display as "0:00".
                setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Get the cached progress info to display.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                // Otherwise the bar shows the position stored in the cache for the displayed
                // track, or 0 when there is none.
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item, only the bar is reset and the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // Handle user requests to change the seek position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged (SeekBar seekBar,
                                               int progress,
                                               boolean fromUser) {
                    // Only user drags act; progress set by code is ignored, and nothing happens
                    // when the player is not bound.
                    if (fromUser) {
                        if (audioService != null) {
                            // If we're on the current track, update the audio player.
                            boolean isActiveService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = isActiveService && audioService.currentIndex == trackIndex;
                            // The player seeks only when it is on the displayed track, but the
                            // time text and stored position update in either case.
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }

                            // Update the time text.
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            // Remember the seek position.
                            if (cacheService != null) {
                                // The dragged position is stored for the displayed track, so later
                                // plays start there through getSeekProgress.
                                cacheService.setProgress(getCurrentUri(), progress);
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

            // Display play or pause, based on state.
            setPlayingControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    // Return whether the player is using this activity's playlist.
    private boolean isPlaylistActive() {
        // True when the player is bound and holds the same playlist as this activity, whatever
        // track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Return whether the displayed track is the playlist's current track.
    private boolean isCurrentTrack() {
        // Compares with the playlist's current index, not the player's, and needs no service.
        boolean b = playlist != null && playlist.getCurrentIndex() == trackIndex;
        return b;
    }

    // Return whether the displayed track is the player's current track.
    private boolean isCurrentPlaying() {
        // Same as isPlaylistActive, plus the player's current index must be the displayed track.
        boolean b = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        return b;
    }

    // Handle download progress, cancellation and errors for the current track.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Ignores broadcasts for any uri other than the displayed track's, and for the DOWNLOADED
         * action in its filter.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Indicate the current status.
                    long current = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads x of y and the bar shows both values
                    // converted to progress units; with an unknown total only the bytes so far are
                    // shown.
                    if (max > 0) {
                        // Display progress as 'x of y'.
                        setStatusMessage(TimeFormatter.formatProgress(context, current, max, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // The total size is known, so update the progress bar.
                        showDownloadProgress(TimeFormatter.toProgressUnits(current), TimeFormatter.toProgressUnits(max));
                    } else {
                        // The total size is unknown. Just display the number of bytes downloaded.
                        setStatusMessage(TimeFormatter.formatProgress(context, current, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu visibility is rechecked on each progress update, and the menu is
                    // rebuilt only if something changed.
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A specific error message is shown inside the error_message string; otherwise
                    // the status shows the standard ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // If we have a specific error message, display it after the standard 'Error: ' message.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Otherwise, set the text to the standard cache error message.
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    private void hideDownloadProgress() {
        // Looks the bar up lazily and hides it; nothing happens if the layout has no such bar.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Handle cache changes for the current track.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Both newly downloaded and already cached files mark the displayed track DOWNLOADED,
            // keeping the player's position when it is on this track.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if the status names no cache state, so senders must use
                        // constant names.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusText(state);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deleted message stays for 4500 ms, then the status returns to
                        // PLAYING, PAUSED or the cache state, whichever applies at that moment.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Reset the status to match whether the player is playing, paused or stopped.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // A toast also confirms the deletion.
                    Toast.makeText(Podcast13698_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // If we have a specific error message, display it after the standard 'Error: ' message.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // Otherwise, set the text to the standard cache error message.
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                // If this is the original cache, or the podcast cache, update the menu items.
                String cacheFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two cache files this activity selects and preloads cause a refresh.
                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast13698_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            }
        }
    }

    // Update the menu to match the current download status.
    private void updateDownloadMenuItems() {
        // Sets each download item's visibility from the current cache state and rebuilds the menu
        // only when at least one item changed.
        boolean change = false;

        if (cacheService != null && playlist != null) {
            // Get the status of the current track.
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need a remote track with no cached copy; download also needs
            // isDownloadable and cancel needs a queued or running download.
            boolean fEnableDownloadCommands = item != null && item.isRemote() && !cacheService.isCached(uri);
            if (downloadItem != null) {
                boolean fVisible = fEnableDownloadCommands && isDownloadable(uri);
                boolean fFoundChange = downloadItem.isVisible() != fVisible;
                if (fFoundChange) {
                    downloadItem.setVisible(fVisible);
                    change = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean fVisible = fEnableDownloadCommands && isQueuedOrDownloading(uri);
                boolean fFoundChange = cancelDownloadItem.isVisible() != fVisible;
                if (fFoundChange) {
                    cancelDownloadItem.setVisible(fVisible);
                    change = true;
                }
            }
            if (deleteItem != null) {
                // Delete shows for remote tracks that have a cached copy.
                boolean fVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentUri());
                boolean fFoundChange = deleteItem.isVisible() != fVisible;
                if (fFoundChange) {
                    deleteItem.setVisible(fVisible);
                    change = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                change = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                change = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                change = true;
            }
        }

        // Let the menu know that something changed.
        if (change) {
            // Asks the toolbar to rebuild the menu, which calls onPrepareOptionsMenu again.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the go-to-track item when the player is bound, a track is shown, the player holds this
     * playlist, and the playlist's current index differs from the displayed track.
     */
    private void updateGoToItem() {
        if (goToTrackItem != null) {
            // Only show the option when the player is on another track of this playlist.
            boolean fVisible = goToTrackItem.isVisible();

            // For example, with the player on index 4 of this playlist while index 2 is shown, the
            // item becomes visible.
            boolean fFoundCurrent = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (!(fVisible == fFoundCurrent)) {
                goToTrackItem.setVisible(fFoundCurrent);

                // Let the menu know that something changed.
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Set the total time text.
    private void setTotalTime(final String s) {
        // Looks the text up lazily and ignores the call when the layout has none.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    // Set the current time text.
    private void setCurrentTime(final String s) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(s);
        }
    }

    // Start the player and bind to it, if not already bound.
    private void startAndBind(Intent startIntent) {
        // Sends the intent to the player, then binds with the same intent if not connected; once
        // connected, the callback refreshes the seek bar.
        startService(startIntent);

        // An existing connection refreshes the bar at once instead of binding again.
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // We're already bound; update the seek bar.
            updateSeekBar();
        }
    }

    // Get the seek bar's position.
    private int getSeekProgress() {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        int pos = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }
}
