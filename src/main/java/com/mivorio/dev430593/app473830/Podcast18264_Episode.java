/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. While started, the activity binds two services. The audio
 * service owns playback and a playlist. The cache service keeps each episode's cache state and
 * saved position, keyed by URI. Three local broadcast receivers, registered in onStart and removed
 * in onStop, feed state, position, track, cache and download events back into the controls, status
 * text and menus. The shown episode is the field trackIndex, and most checks compare it with the
 * service's playlist and index to decide whether the screen mirrors live playback or the saved
 * position.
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

import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

public class Podcast18264_Episode extends MivorioActivity
{
    /**
     * Gates the download entries in both the long-press menu and the options menu; while it is
     * false those entries are neither added nor shown.
     */
    private static boolean downloadAllowed;
	/**
	 * Analytics id resolved in onCreate from the podcast activity class name, later used by
	 * showTrack to build the analytics category; -1 means not resolved yet.
	 */
	int activityId = -1;
    /**
     * Playlist index of the episode on screen, or -1 while none is shown. Only showTrack sets it,
     * and only when the playlist has an item there. It is saved under "Track" across recreation
     * and is the key for every check of whether this is the playing episode.
     */
    private int trackIndex = -1;
    /**
     * Read in onCreateOptionsMenu: when set, the share entry is pinned to the toolbar with an
     * icon; otherwise it is removed from the menu.
     */
    private boolean showShare = false;

    /**
     * Shared by all instances of the activity; answers isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Episode list, taken from Podcast18264_PlaylistManager or from a new intent. When the audio
     * service holds a matching list, its instance replaces this one so that both sides see the
     * same current index.
     */
    private Playlist playlist;

    /**
     * Mode used by the play button and the Play context entry. onStart reloads it from
     * preferences, so the STREAM default only lasts until the first start.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Posts the delayed status rebuild that follows the deletion of a cached file.
     */
    private final Handler handler = new Handler();

    /**
     * Bound audio service, or null before onServiceConnected and after disconnect or onStop.
     * audioBinding is set from bindService until onStop; audioBound is set only once a connection
     * delivered a service. onStop unbinds when either flag is set, so a pending binding is
     * released too.
     */
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBinding;
    private AudioServiceReceiver audioReceiver;
    /**
     * Status text view, found lazily; onStop clears it so the next lookup finds the view again.
     */
    private TextView statusView;

    /**
     * Bound cache service, with the same flag scheme as the audio service above. While it is null,
     * download and delete fall back to starting the service with an intent, and state queries
     * report nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Download progress, cancel and error receiver; null whenever it is not registered.
     */
    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * Background color from the toolbar swatch, applied to the controls area and episode header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts;
     * applyToolbarColor replaces it with the theme's or the swatch's title color.
     */
    private int iconColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * One listener of each kind is reused, so updatePlayPauseButtons can switch the buttons
     * container's click between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Views found lazily with findViewById and then kept. onStop nulls seekBar, which also stops
     * progressUpdater from scheduling itself again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Visibility applied on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible;

    /**
     * Options menu entries captured in onCreateOptionsMenu. They are null until the menu exists,
     * so every updater checks them first.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Stores the shown index so that onCreate can show the same episode after recreation; -1 is
     * stored when nothing was shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track",  trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Attaches the screen to its services each time it becomes visible. It first shows the track,
     * taken from the kept index or the launch intent. It then binds both services, registers the
     * receivers, and finally lets refreshSeekBar sync with the audio service. Binding is
     * asynchronous, so showTrack here normally runs without services, and the connection callbacks
     * later redo status and progress.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist is kept across stop and start, so the manager is asked only while none is
        // held.
        if (playlist == null)
        {
            playlist = Podcast18264_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            int index;
            // A known index, from saved state or an earlier showTrack, wins over the launch
            // intent's TRACK_INDEX; -1 in both leaves the screen empty.
            if (trackIndex != -1)
            {
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so changes made in PodcastPreferences take effect when the user
        // returns here.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBinding prevents a second bindService while the first is pending; only onStop
        // resets it.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            // The PLAYER_TYPE extra 2 is the same value this class writes into
            // audioService.playerType and expects on STATE_CHANGED broadcasts and when adopting
            // the service's playlist.
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class)
                .putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else
        {
            // With a connection already in place, this redoes the file selection and preload that
            // the cache connection performs on first connect.
            if (cacheBound && cacheService != null)
            {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast18264" + "_cache.dat");
            }
        }

        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // each start registers it exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // audioService is still null here unless a connection has already arrived, so this usually
        // only finds the seek bar again; the audio connection callback calls it a second time.
        refreshSeekBar();
    }

    /**
     * Saves the cache state while cacheService is still set, then releases both bindings and all
     * three receivers. Clearing statusView and seekBar forces fresh lookups on the next start and
     * makes progressUpdater stop at its next tick.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // This must come before the unbind below, which nulls cacheService.
        AudioCacheService.requestSave(this, cacheService);
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;

        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    /// <summary>
    /// Called when the activity is first created.</summary>
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager has to exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18264_activity_title);

        // The stub is replaced by the episode controls layout; if inflation returns no view, the
        // stub is hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and their container also get a long-press menu, which
        // onCreateContextMenu builds from the current cache and playback state.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // -1 means not resolved yet; a retained value skips the lookup.
        if (activityId == -1)
        {
            activityId = ActivityIdResolver.resolve(Podcast18264_Episode.this, "com.mivorio.dev430593.app473830.Podcast18264");
        }

        // On a fresh instance, playlist is still null at this point, so this only records the
        // index; onStart shows the track after fetching the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }

        }
        // Launch-intent path for when a playlist is already held but no index was restored; on a
        // fresh instance onStart handles the same case.
        if (playlist != null && trackIndex == -1)
        {
            Intent launchIntent = getIntent();
            if (launchIntent != null)
            {
                int startIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18264_PlaylistManager.getCurrentPlaylist();
                showTrack(startIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the icon color from the toolbar theme until a swatch color arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    // Toggles the current time display on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Blinking marks a time display that does not follow live playback. It is started for idle,
     * stopped, playing and preparing states and stopped on pause. Nothing starts until the time
     * view has been found by setCurrentTime.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always leaves the time view visible, so blinking never ends with the text hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String duration)
    {
        if (timeTotalView == null)
        {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(duration);
        }
    }

    private void setCurrentTime(String duration)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(duration);
        }
    }

    /**
     * Puts the seek bar at 0 and the current time at "0:00"; used on stop and on broadcasts that
     * concern another track.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");

    }

    /**
     * Returns the seek bar, finding it if needed; callers then read the field seekBar directly,
     * which this call has just filled.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Syncs the seek bar with the audio service. When the service is prepared on this episode it
     * uses the live position and duration; otherwise it uses the position saved in the cache
     * service. It always finds the view again and does nothing without a bound audio service. It
     * also installs the drag listener and sets the play and pause buttons.
     */
    private void refreshSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Active means the service holds the same playlist and its current index is the shown
            // episode.
            boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && isActiveTrack)
            {
                // Max and progress both come from the service, so the thumb sits at position over
                // duration.
                seekBar.setMax(audioService.getDuration());

                int currentPos = audioService.getPosition();
                if (currentPos > 0)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the once-a-second updater, which keeps rescheduling itself only while
                    // the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Not the active episode: show where the user left off, as stored by the cache
                // service for this URI.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && audioItem != null)
                {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without a cache service or an item, only the bar is reset; the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every refresh. Only user drags act on it; calls to
            // setProgress from code arrive with fromTouch false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch)
                {
                    if (fromTouch && audioService != null)
                    {
                        boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentIndex == trackIndex;
                        if (isActiveTrack)
                        {
                            // The service seeks only when it plays this episode. Otherwise the
                            // drag just moves the start position, which playEpisode later passes
                            // as SEEK_TO.
                            audioService.seekTo(position);
                        }

                        setCurrentTime(TimeFormatter.formatTime(position));

                        if (cacheService != null)
                        {
                            // The position is saved even when nothing plays, so it survives
                            // leaving the screen.
                            cacheService.setProgress(getCurrentUri(), position);
                        }
                    }
                }
                public void onStartTrackingTouch(SeekBar bar)
                {
                    // Not used.
                }
                public void onStopTrackingTouch(SeekBar bar)
                {
                    // Not used.
                }
            });

            // Playing requires a playing service and this episode being the active one, so another
            // episode playing leaves the play button shown.
            boolean playing = audioService.isPlaying() &&
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex);
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Shows exactly one of play or pause and points the container's click at the matching action,
     * so a tap anywhere on the buttons area toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Each id is added once. The callers below can ask for the same id twice, such as pause or
     * stop, and this keeps a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        MenuItem existing = menu.findItem(id);
        if (existing == null)
        {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * Builds the long-press menu from live state. Remote episodes without a cached copy get
     * download, cancel, stream, pause and stop choices; other episodes get play, pause and stop.
     * Rewind is added when the seek bar is past 0, and delete is added when a cached copy exists.
     * Only the title is set while the cache service is unbound or no playlist is held.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null)
        {
            AudioItem activeItem = playlist.getItem(trackIndex);
            if (activeItem != null && activeItem.isRemote() && !cacheService.isCached(getCurrentUri()))
            {
                // Example: with downloadAllowed set and state NONE, both download entries appear;
                // with state QUEUED, only the cancel entry appears.
                if (downloadAllowed && isDownloadable(getCurrentUri()))
                {
                    addMenuItem(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItem(menu,CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused; NONE, QUEUED and any other state still allow it.
                boolean canStream = false;
                if (cacheService != null)
                {
                    CacheState state = cacheService.getState(getCurrentUri());
                    canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                        && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                }
                if (canStream)
                {
                    addMenuItem(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisEpisode() && audioService.isPlaying())
                {
                    addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // With no audio service, isPlayingThisEpisode is false, so the condition holds by
                // its first operand and Play is added without reaching the service.
                if (audioService == null)
                {
                    if (!isPlayingThisEpisode() || !audioService.isPlaying())
                    {
                        addMenuItem(menu,CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isPlayingThisEpisode() || !audioService.isPlaying())
                    {
                        addMenuItem(menu,CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    // Pause and stop appear only for the episode the service is on; stop also
                    // covers the paused case.
                    if (isPlayingThisEpisode() && audioService.isPlaying())
                    {
                        addMenuItem(menu,CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu,CTX_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }

            }

            // Rewind appears whenever the seek bar is past 0, whether that position is live or
            // restored from the cache.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu,CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete requires a cached copy of the shown episode's URI.
            if (cacheService.isCached(getCurrentUri()))
            {
                addMenuItem(menu,CTX_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * True when the playlist's own current index is the shown episode; the service is not
     * consulted.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service is bound and plays from the same playlist, at any index. Stop and
     * rewind use this check, so they act on the service even if another episode of this list is
     * playing.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistActive: the service's index must also be the shown episode.
     */
    private boolean isPlayingThisEpisode()
    {
        return (audioService != null
            && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentIndex == trackIndex);
    }

    /**
     * Null or empty paths never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String filePath)
    {
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUri());
    }

    /**
     * Returns "" when no valid item is shown. Callers pass that to the cache service as it is,
     * while the broadcast handlers reject empty URIs before comparing.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Without a bound cache service, nothing counts as queued or downloading.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null) return false;
        CacheState state = cacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String uri)
    {
        if (cacheService == null) return false;
        CacheState state = cacheService.getState(uri);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable,
     * including PAUSED and STREAMING; without a bound cache service the answer is false.
     */
    private boolean isDownloadable(String uri)
    {
        if (cacheService == null) return false;
        CacheState state = cacheService.getState(uri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
            && state != CacheState.PLAYING ;
    }

    /**
     * Reports NONE when no cache service is bound.
     */
    private CacheState getCacheStatus(String uri)
    {
        return cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
    }

    /**
     * The status changes only while the cache service is bound; otherwise the previous text stays.
     */
    private void refreshStatus(String uri)
    {
        if (cacheService != null)
        {
            CacheState cacheStatus = cacheService.getState(uri);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Long-press menu item ids. onContextItemSelected switches on the literal numbers 11 to 19, so
     * a value changed here has to change in the matching case too.
     */
    int CTX_MENU_PLAY = 15;
    int CTX_MENU_STREAM = 14;
    int CTX_MENU_STOP = 17;
    int CTX_MENU_PAUSE = 16;
    int CTX_MENU_DOWNLOAD = 12;
    int CTX_MENU_CANCEL_DOWNLOAD = 13;
    int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    int CTX_MENU_REWIND = 18;
    int CTX_MENU_DELETE = 19;

    /**
     * Runs the chosen long-press action. Actions that start playback (download-and-play with an
     * item, stream, play) break out to the analytics event below, and all others return at once.
     * Download, delete and download-and-play fall back to starting the cache service with an
     * intent when it is not bound, while cancel needs the bound service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int quickAction = item.getItemId();

        switch(quickAction)
        {
        // Download and play: the pending intent lets the cache service start playback of this
        // track once the file has arrived. A new request code from RequestCodes keeps each pending
        // intent distinct.
        case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestId = RequestCodes.next();
                        PendingIntent playIntent = Podcast18264.buildPlayPendingIntent(Podcast18264_Episode.this, playlist, trackIndex, audioItem.title, requestId);
                        if (cacheService != null)
                        {
                            // The bound call passes false, true and the play intent; the intent
                            // fallback below sends AUTOPLAY true with the same pending intent.
                            cacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        }
                        else
                        {
                            Intent downloadAndPlay = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAndPlay.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                            downloadAndPlay.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            downloadAndPlay.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadAndPlay);
                        }
                        break;
                    }
                }
                // Without a playlist or an item, nothing is done and the analytics event is
                // skipped.
                return true;
            }
        case 12:
            // Download
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    Intent download = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    download.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            }
        case 13:
            {
                if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
                return true;
            }
        case 14:
            {
                playEpisode(PlayerType.STREAM);
                break;
            }
        case 15:
            {
                playEpisode(playMode); // Play mode, not stream.
                break;
            }
        case 16:
            {
                // Pause acts only on this episode; it never touches another playing track.
                if (isPlayingThisEpisode())
                {
                    pausePlayback();
                }
                return true;
            }
        case 17:

            {
                // Stop goes to the service whenever it plays this playlist, even when a different
                // episode of it is playing.
                if (isPlaylistActive())
                {
                    Intent stop = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,  getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;
            }
        case 18:
            {
                if (isPlaylistActive())
                {
                    // Rewind resets the service position and the saved progress of the playlist's
                    // current item, which may differ from the shown one. The seek bar moves only
                    // when the shown episode is the playing one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null) cacheService.setProgress(activeItem.uri, 0);
                    }
                    {
                        if (getSeekBar() != null && isPlayingThisEpisode())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
        case 19:

            if (cacheService != null)
            {
                cacheService.deleteCachedFile(getCurrentUri());
            }
            else
            {
                Intent delete = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                delete.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                startService(delete);
            }

            return true;

        default:
            return super.onContextItemSelected(item);
        }
        // Reached only through break: case 11 with an item, and cases 14 and 15.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18264");

        return true;
    }

    /**
     * A play button tap plays in the preferred mode and logs the same analytics event as the menu
     * path.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast18264");
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Marks the cache entry PAUSED before asking the service to pause, so readers see PAUSED even
     * before the service's STATE_CHANGED broadcast. Nothing happens while another episode is
     * active.
     */
    private void pausePlayback()
    {
        if (audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentIndex == trackIndex)
        {
            if (cacheService != null) cacheService.setState(getCurrentUri(), CacheState.PAUSED);

            Intent stop = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,  getApplicationContext(), AudioService.class);
            startService(stop);
        }
    }

    /**
     * Starts playback of the shown episode in the given mode. A bound service first receives this
     * playlist, so that TRACK_INDEX refers into it. Local files, assets and live streams play at
     * once. Remote episodes play from the cache if cached, stream in STREAM mode, and are
     * otherwise downloaded. Each play path sends the seek bar position as SEEK_TO and stores it as
     * the saved progress.
     */
    private void playEpisode(PlayerType playerType)
    {
        // An invalid index, including -1, does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The same type value 2 that onStart sends and that the STATE_CHANGED handler
                // checks.
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                // Local, already downloaded and live-stream files play directly. The cache checks
                // below apply only to items that are not streamable but can be downloaded.
                if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.type.isLiveStream())
                {
                    Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
                    play.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                    // Playback starts wherever the seek bar stands, for example at 0 after a
                    // rewind or at the position restored from the cache.
                    int seekPosition = getSeekPosition();
                    play.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    setStatusText(CacheState.PLAYING);
                    startAudio(play);
                }
                else if (!audioItem.type.isLiveStream() && audioItem.isRemote())
                {
                    // Only remote episodes that are not live streams reach this point. Without a
                    // cache service, the user gets a toast and nothing plays.
                    if (cacheService != null)
                    {
                        if (cacheService.isCached(audioItem.uri))
                        {
                            Intent play = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
                            play.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            play.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.uri, seekPosition);

                            // The status reads STREAMING only if the service is already on this
                            // file and streaming; otherwise it reads PLAYING.
                            setStatusText(audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudio(play);
                        }
                        else if (playerType == PlayerType.STREAM)
                        {
                            // STREAM mode with no cached copy: the episode plays over the network,
                            // and the status says PLAYING only if the service is already on this
                            // file from the cache.
                            Intent playCached = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
                            playCached.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            playCached.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            playCached.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.uri, seekPosition);

                            setStatusText(audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudio(playCached);
                        }
                        else if (isDownloadable(audioItem.uri))
                        {
                            // Download mode, and the episode is not already queued, downloading,
                            // downloaded or playing. The URI is passed as the file to download,
                            // and an empty one is skipped without a message.
                            String downloadFileName = audioItem.uri;
                            if (downloadFileName != null && downloadFileName.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // The seek position is stored before the download starts, so
                                    // it stays with the cache entry.
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());

                                    // false means the cache service did not accept the request,
                                    // which is reported with a toast.
                                    boolean okay = cacheService.download(downloadFileName, true);
                                    if (!okay)
                                    {
                                        Toast.makeText(Podcast18264_Episode.this,
                                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(Podcast18264_Episode.this,
                                        R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast18264_Episode.this,
                            R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service and reconciles playlists. A matching service playlist replaces
     * ours, so both share one object. An idle service is given ours. With no playlist of our own,
     * the service's list is adopted if it belongs to this activity class. Afterwards the options
     * menu is rebuilt for the go-to entry.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service. If it yields null, the connection
            // stays unmarked, but audioBinding remains set, so onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            audioBound = true;

            // This runs before the reconciliation below, so the seek bar is compared against the
            // playlist held at this moment.
            refreshSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same list on both sides: take the service's instance. A different list
                    // replaces the service's only while the service is not preparing, playing or
                    // paused, so ongoing playback of another list continues.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                        && servicePlaylist.state != AudioService.PlaybackState.Playing
                        && servicePlaylist.state != AudioService.PlaybackState.Paused)
                    {
                        // Update the service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // A missing or empty service playlist is replaced with this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Show/hide "Now Playing" menu option.
                supportInvalidateOptionsMenu();

                // The shown episode is the current, paused one, so the blinking that showTrack may
                // have started is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlinking();
                    }
                }
            }
            else
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist here: take the service's list if it was started with player type 2
                // and names this activity class, or a class containing its name fragment, then
                // show its current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2)
                {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears the service but leaves audioBinding, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Sends the play intent, then binds if needed so the result shows once the connection arrives;
     * when already bound, the seek bar syncs right away.
     */
    private void startAudio(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Receives the cache service. It selects the shared cache file and preloads this podcast's
     * file, then refreshes the status. It restores the saved position unless the audio service
     * already plays this episode, and it updates the menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference yields null, unlike the audio connection.
            cacheBound = true;
            if (cacheService != null)
            {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast18264" + "_cache.dat");

                if (playlist != null)
                {
                    boolean currentSelected = false;
                    AudioItem audioItem = null;

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        refreshStatus(audioItem.uri);

                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentIndex == trackIndex))
                        {
                            currentSelected = true;
                        }

                        // The playing episode's position comes from the audio service through
                        // refreshSeekBar, so the saved value is not applied over it.
                        if (!currentSelected)
                        {
                            restoreProgress(audioItem.uri);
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

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Example: a URI whose cache state is NONE returns the caller's default, such as PLAYING,
     * while a URI in state STREAMING returns STREAMING. Without a bound cache service, the default
     * is returned.
     */
    private CacheState resolveStatus(String uri, CacheState defaultStatus)
    {
        CacheState cacheState = (cacheService != null) ? cacheService.getState(uri) : CacheState.NONE;
        if (cacheState == CacheState.NONE)
        {
            return defaultStatus;
        }
        return cacheState;
    }

    /**
     * A saved position of 0 or less resets the seek bar and the time text; nothing changes while
     * the cache service is unbound.
     */
    private void restoreProgress(String uri)
    {
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(uri);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * 0 when the seek bar cannot be found.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Renders one episode and makes it the shown one. The parameter shadows the field, and the
     * field changes only when the playlist has an item at that index, so an index with no item
     * leaves the screen as it was. After filling the texts, it updates status, duration, saved
     * position, menus and play state, then logs a Show Track event.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // The date is shown relative to now at minute resolution, with abbreviated units
                // and months. A string that DateParser cannot read is shown as given, and an empty
                // date hides the view.
                if (audioItem.date != null && audioItem.date.length() > 0)
                {
                    Date d = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (d != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = audioItem.date;
                    }
                }

                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackTextView = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // The count is 1-based: index 0 in a list of 12 fills x_of_y with 1 and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackTextView != null)
                    {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    // A null description shows the no_description string.
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                // The artist heading, line and text are shown together or hidden together, based
                // on a non-empty artist.
                String author = audioItem.artist != null ? audioItem.artist : "";

                if (author.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(author);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(audioItem.uri);

                // The download bar stays only while the episode is DOWNLOADING; progress
                // broadcasts show it again.
                if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // A duration of 0 or less keeps the previous total text and max. Otherwise the max
                // is 1000 times the duration, so a duration of 90 gives a max of 90000.
                if (audioItem.duration > 0)
                {
                    String durationText = TimeFormatter.formatDuration(audioItem.duration);
                    setTotalTime(durationText);
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.duration * 1000);
                    }

                }
                restoreProgress(audioItem.uri);
                updateGotoItem();
                updateMenuItems();
                // This has to come after restoreProgress. When the service plays this episode,
                // refreshSeekBar inside it overwrites the restored position with the live one.
                syncWithService();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(Podcast18264_Episode.this, activityId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Matches the controls to the audio service. While another episode is active, the shown one
     * looks idle: play button shown and time blinking. For this episode, each playback state sets
     * the buttons, blinking and status, as the STATE_CHANGED handler does. Without a service,
     * nothing changes.
     */
    private void syncWithService()
    {
        if (audioService != null && !isPlayingThisEpisode())
        {
            updatePlayPauseButtons(false);
            startBlinking();
        }
        else if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing)
            {
                refreshSeekBar();
                startBlinking();
                String uri = getCurrentUri();
                CacheState defaultState = CacheState.PLAYING;
                CacheState cacheState = resolveStatus(uri, defaultState);
                setStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                CacheState defaultState = CacheState.PAUSED;
                setStatusText(defaultState);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlinking();
                String uri = getCurrentUri();
                CacheState defaultState = CacheState.STOPPED;
                CacheState cacheState = resolveStatus(uri, defaultState);
                setStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The buffering text appears only for remote episodes that are not in the
                        // cache; a cached one keeps its previous status.
                        if (audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri)))
                        {
                            String bufferingText = getString(R.string.buffering);
                            showStatusText(bufferingText);
                        }
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void setStatusText(CacheState cacheState)
    {
        if (statusView == null)
        {
            statusView = findViewById(R.id.status_text);
        }
        String label = "";
        if (statusView != null)
        {
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
            {
                label = cacheState.getLabel(this);
            }
            statusView.setText(label);
        }
    }

    private void showStatusText(String statusText)
    {
        if (statusView == null)
        {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            statusView.setText(statusText);
        }
    }

    /**
     * Visible only when the service is bound, a track is shown, the service uses this playlist and
     * that playlist's current index is another episode. The menu is rebuilt only when the
     * visibility changes.
     */
    private void updateGotoItem()
    {
        if (gotoItem != null)
        {
            boolean oldVisible = gotoItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (oldVisible != visible)
            {
                gotoItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Aligns the download, cancel and delete entries with the shown episode's cache state and
     * rebuilds the menu only when one of them changed. Unlike onPrepareOptionsMenu, it does not
     * check downloadAllowed; that check is applied at the next menu preparation.
     */
    private void updateMenuItems()
    {
        boolean needRefresh = false;
        if (cacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem activeItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote episodes without a cached copy; delete
            // applies only to remote episodes with one.
            boolean downloadable = activeItem != null && activeItem.isRemote() && !cacheService.isCached(currentUri);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(currentUri);
                if (visible != newVisible)
                {
                    needRefresh = true;
                    downloadItem.setVisible(newVisible);
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isQueuedOrDownloading(currentUri);
                if (visible != newVisible)
                {
                    needRefresh = true;
                    cancelDownloadItem.setVisible(newVisible);
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = activeItem != null && activeItem.isRemote() && cacheService.isCached(getCurrentUri());

                if (visible != newVisible)
                {
                    needRefresh = true;
                    deleteItem.setVisible(newVisible);
                }
            }
        }
        else
        {
            // Without a cache service or a playlist, all three entries are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                needRefresh = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                needRefresh = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                needRefresh = true;
                deleteItem.setVisible(false);
            }
        }
        if (needRefresh)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Turns audio service broadcasts about state, position, track changes and errors into screen
     * updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

                AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // Handled only when the broadcast comes from player type 2, the playlist's current
                // index is the shown episode, and the broadcast's item is the playlist's current
                // item. Anything else falls through to the reset below.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex)
                {
                    AudioItem activeItem = playlist.getCurrentItem();
                    if (audioItem.isSameAs(activeItem))
                    {
                        // state has to name a PlaybackState constant; valueOf throws for any other
                        // value.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                        String uri;
                        CacheState defaultState;
                        CacheState cacheState;

                        if (playbackState == AudioService.PlaybackState.Playing)
                        {
                            refreshSeekBar();
                            startBlinking();
                            uri = getCurrentUri();
                            defaultState = CacheState.PLAYING;
                            cacheState = resolveStatus(uri, defaultState);
                            setStatusText(cacheState);
                        }
                        else if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            stopBlinking();
                            defaultState = CacheState.PAUSED;
                            setStatusText(defaultState);
                        }
                        else if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            resetProgress();
                            startBlinking();
                            uri = getCurrentUri();
                            defaultState = CacheState.STOPPED;
                            cacheState = resolveStatus(uri, defaultState);
                            setStatusText(cacheState);
                        }
                        else if (playbackState == AudioService.PlaybackState.Preparing)
                        {
                            startBlinking();
                            if (playlist != null)
                            {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if (currentItem != null)
                                {
                                    if (currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri)))
                                    {
                                        String bufferingText = getString(R.string.buffering);
                                        showStatusText(bufferingText);
                                    }
                                }
                            }
                            // Preparing returns here and skips the go-to menu update.
                            return;
                        }

                        // Show/hide "Now Playing" menu option.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        {
                            updateGotoItem();
                        }
                        return;
                    }
                }
                // A state change for another episode or player: the shown episode is reset to 0,
                // shown as idle, and its time blinks.
                resetProgress();
                updatePlayPauseButtons(false);
                startBlinking();
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only positions for the shown episode's URI move the seek bar, and each one is
                // also saved as its progress.
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (isCurrentFile(uri))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress(uri, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now-playing text changes are ignored here.
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Only a change of index on this playlist redraws the screen. showTrack keeps the
                // old track when the new index has no item.
                if (trackIndex != Podcast18264_Episode.this.trackIndex && isPlaylistActive())
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
            {
                // The error is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into status and menu updates. Except for LOADED, each one
     * acts only when its URI matches the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Loading either the shared cache file or this podcast's file can change cache
                // states, so the menus are recomputed.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast18264" + "_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Finished or already cached: the download bar goes away, the status shows
                // DOWNLOADED, and the entry is marked DOWNLOADED.
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);

                    if (uri != null && cacheService != null && playlist != null)
                    {
                        // -1 stands for no bound audio service on this episode. In that case only the
                        // DOWNLOADED state is stored and the saved position is left alone.
                        int currentPosition = isPlayingThisEpisode() ? audioService.getPosition() : -1;

                        if (currentPosition != -1)
                        {
                            // Stores the live playback position together with the new state, so
                            // the saved position matches where playback had got to.
                            cacheService.setProgressState(uri, currentPosition, CacheState.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setState(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    // The deleted text shows for 4500 ms. Then the status is rebuilt: PLAYING or
                    // PAUSED from a bound service, otherwise the cache state, and the menus are
                    // updated.
                    String rawMessage = context.getString(R.string.status_deleted);
                    showStatusText(rawMessage);
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                        {
                                            setStatusText(cacheService.getState(getCurrentUri()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                    {
                                        setStatusText(cacheService.getState(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, in addition to the temporary status text.
                    Toast.makeText(Podcast18264_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                    // error_message wraps the broadcast's text; with no text, the generic ERROR
                    // label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        String rawMessage = context.getString(R.string.error_message, errorMessage);
                        showStatusText(rawMessage);
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (statusName != null)
                    {
                        // statusName has to be the name of a CacheState constant, as valueOf
                        // requires.
                        CacheState cacheStatus = CacheState.valueOf(statusName);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns file downloader broadcasts about the shown episode's progress, cancellation and errors
     * into status, progress bar and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows done and total sizes, and the bar is
                    // scaled through toProgressUnits into int values; it hides once progress
                    // reaches the total. A total of 0 means unknown, so only the downloaded size
                    // is shown.
                    if (totalBytes > 0)
                    {
                        String rawMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(rawMessage);

                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String rawMessage = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(rawMessage);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        String rawMessage = context.getString(R.string.error_message, errorMessage);
                        showStatusText(rawMessage);
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays. It reposts itself on the seek bar
     * only while playing, so pausing, stopping, unbinding or onStop's clearing of seekBar ends the
     * loop. Positions appear only when the service is on the shown episode, but the loop continues
     * while any track plays.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                // A paused service still gets one position update but no further schedule.
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean isActivePlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex;
                    if (isActivePlayer)
                    {
                        int position = audioService.getPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the options menu and keeps the entries that onPrepareOptionsMenu, updateMenuItems
     * and updateGotoItem toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Delegates to the base class's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Menu actions that match the long-press actions for download, cancel, delete, rewind and
     * stop. Share and preferences break out of the switch to start runIntent; every other case
     * returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent runIntent;
        int position;
        switch (item.getItemId())
        {
        case R.id.download:
            if (cacheService != null)
            {
                cacheService.download(getCurrentUri(), false);
            }
            else
            {
                Intent download = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                download.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                startService(download);
            }
            return true;
        case R.id.cancel_download:
            if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
            return true;
        case R.id.delete:
            if (cacheService != null)
            {
                cacheService.deleteCachedFile(getCurrentUri());
            }
            else
            {
                Intent delete = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                delete.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                startService(delete);
            }
            return true;

        case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported with a toast.
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(Podcast18264_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Podcast18264_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        case R.id.rewind:

            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null) cacheService.setProgress(activeItem.uri, 0);
                    }
                    {

                        if (getSeekBar() != null && isPlayingThisEpisode())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            return true;
        case R.id.stop:
            if (isPlaylistActive())
            {
                runIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,  getApplicationContext(), AudioService.class);
                startService(runIntent);
            }
            return true;
        case R.id.share:
            // With a track, the share text is the title, details in parentheses and the URI;
            // without a playlist, it is the activity title.
            String presentText = "";
            String shareText = getTitle().toString();
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    String trackTitle = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String date = audioItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;

                    // Example: title T with artist A, album B and a readable date gives "T (A, B,
                    // <date>) <uri>". Album and date alone give "T (B, <date>) <uri>", and a date
                    // alone gives "T (<date>) <uri>". With no details the text is "T <uri>". A
                    // date that cannot be parsed adds nothing.
                    if (hasArtist || hasAlbum || hasDate)
                    {
                        String artistAlbum = trackTitle + " (";
                        if (hasArtist)
                        {
                            artistAlbum += artist;
                            if (hasAlbum)
                            {
                                artistAlbum += (", " + album);
                            }
                            if (hasDate)
                            {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                {
                                    artistAlbum += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                        }
                        else
                        {
                            if (hasAlbum)
                            {
                                artistAlbum += album;
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        artistAlbum += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                        }
                        if (hasDate && !hasArtist && !hasAlbum)
                        {
                            Date d = DateParser.parse(date);
                            if (d != null)
                                artistAlbum += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        artistAlbum += ")";
                        presentText = artistAlbum;
                    }
                    else
                    {
                        presentText = trackTitle;
                    }
                    presentText += " ";
                    presentText += audioItem.uri;
                }
                shareText = presentText;
            }
            runIntent = new Intent(Intent.ACTION_SEND);
            runIntent.setType("text/plain");
            // The final text is the listening_to string filled with the share text, sent as plain
            // text.
            String listeningText = getString(R.string.listening_to, shareText);
            runIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            break;
        case R.id.preferences:
            runIntent = new Intent(this, PodcastPreferences.class);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        startActivity(runIntent);
        return true;
    }

    /**
     * Recomputes menu visibility on each preparation. Go-to shows when the service plays this
     * playlist and its current index is a track other than the shown one. The download entries
     * also need downloadAllowed, a bound cache service and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean gotoVisible = isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex;
                gotoItem.setVisible(gotoVisible);
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }
        if (downloadAllowed && cacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem activeItem = playlist.getItem(trackIndex);
            boolean downloadable = activeItem != null && activeItem.isRemote() && !cacheService.isCached(currentUri);
            if (downloadItem != null)
            {
                downloadItem.setVisible(downloadable && isDownloadable(currentUri));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(activeItem != null && activeItem.isRemote() && cacheService.isCached(getCurrentUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Stops the blink timer so it no longer toggles the view once the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        stopBlinking();
        super.onDestroy();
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
     * A bgColor of -1 leaves the backgrounds unchanged. The title color is still applied, and -1
     * there makes applyToolbarColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * -1 takes the text color of the toolbar theme, and if that attribute resolves to 0, the
     * current iconColor stays. The chosen color tints the play and pause icons and the time,
     * status, track and date texts.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int value = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (value != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, value));
            }
        }
        else {
            iconColor = titleColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
	
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast18264_activity_title);
    }

    /**
     * Loads the banner again into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /// <summary>
    /// Returns whether the current activity is a detail activity </summary>
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /// <summary>
    /// Procedure that is called when a new intent is passed to a running activity</summary>
    /// <param name="intent"></param>
    @Override
    public void onNewIntent(Intent intent)
    {
        // The new intent becomes getIntent's result, so a later onStart reads its TRACK_INDEX. The
        // playlist is replaced only when the manager returns one, and -1 keeps the shown episode.
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast18264_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }
}
