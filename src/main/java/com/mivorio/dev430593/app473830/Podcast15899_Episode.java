/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download or delete it. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for the download cache, and in onStop it unbinds both, using bound and binding
 * flags so each is bound once per start. Three local broadcast receivers are registered in the
 * same window. They feed playback state, position, download progress and cache events back into
 * the status text, seek bar, play/pause buttons and menus. trackIndex selects the episode through
 * loadTrack and is saved across recreation, and player type 2 marks this screen's playlist inside
 * the service.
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

public class Podcast15899_Episode extends MivorioActivity
{
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15899_activity_title);
    }

    private View controlsView;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * serviceBinding is set when bindService is called and serviceBound only when
     * onServiceConnected delivers the service. onStart binds only when both are false. onStop
     * unbinds when either is true, because a binding still pending also has to be released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * -1 means no episode is shown yet. loadTrack sets it only after the playlist returns an item
     * for the index, and onSaveInstanceState keeps it across recreation so onStart can show the
     * same episode again.
     */
    private int trackIndex = -1;
    /**
     * These flags work like serviceBound and serviceBinding, but for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Overwritten from PodcastPreferences on every onStart. The play button and the context menu's
     * play entry pass it to playEpisode, while the context menu's stream entry always passes
     * STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem gotoTrackItem;
    /**
     * Flipped by the blink runnable on each tick so the current time text alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * Created while the activity is constructed, so the delayed status refresh posted after a
     * deletion runs on the activity's thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Tint for the play/pause icons and the time, status, track and date texts. It starts at this
     * ARGB value and is replaced by applyToolbarColor once a theme or swatch color is known.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Static switch for the download, cancel and delete entries of the options menu and the two
     * download entries of the context menu. onPrepareOptionsMenu hides the options entries
     * whenever it is false.
     */
    private static boolean downloadsEnabled = false;

    @Override
    public void onStart()
    {
        super.onStart();
        // The playlist is fetched from Podcast15899_PlaylistManager only when none is held yet. A
        // playlist adopted from the service in onServiceConnected is therefore kept across a stop
        // and start of the same instance.
        if (playlist == null) {
            playlist = Podcast15899_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A trackIndex restored in onCreate, or left from an earlier start, takes precedence.
            // The intent's TRACK_INDEX extra is read only when no track has been loaded yet.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START action with PLAYER_TYPE 2 binds AudioService with BIND_AUTO_CREATE, so the
        // service is created if it is not running. Setting the binding flag first blocks a second
        // bind before onServiceConnected arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT asks the system to rank it with this client while bound. When it is
        // already bound, the two cache files are selected and preloaded again, as
        // audioCacheServiceConnection does on first connect.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast15899" + "_cache.dat");
        }
        // Each receiver is registered once per start with LocalBroadcastManager and removed in
        // onStop, so events reach this screen only between onStart and onStop. The actions added
        // to each filter are the ones its onReceive compares against.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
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
        if (audioCacheReceiver == null) {
                IntentFilter filter = new IntentFilter(
                        "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
                filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheReceiver = new AudioCacheServiceReceiver();
                if (audioCacheReceiver != null) {
                    localBroadcastManager.registerReceiver(audioCacheReceiver,
                            filter);
                }
        }
        // Ends by syncing the seek bar. Until the audio service has connected this only looks up
        // the view, and onServiceConnected calls bindSeekBar again with the service available.
        bindSeekBar();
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

    @Override
    public void onStop()
    {
        super.onStop();
        // The save request comes before the cache service reference is cleared below, because that
        // reference is passed in.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding happens even if onServiceConnected has not fired yet, because bindService was
        // already called. The fields are cleared so code running later sees no service.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (audioCacheReceiver != null) {
                localBroadcastManager.unregisterReceiver(audioCacheReceiver);
                audioCacheReceiver = null;
        }
        // Blinking stops and the time text is forced visible, so a screen stopped while paused
        // does not come back with the text hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
        // Dropping these view references makes setStatusText and getSeekBar look the views up
        // again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Bundle key under which trackIndex is saved; onCreate reads it back.
     */
    private static final String BUNDLE_TRACK = "Track";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(BUNDLE_TRACK, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	private boolean shareEnabled = false;

    /**
     * Resolved once in onCreate through ActivityIdResolver. loadTrack uses it to name the podcast
     * in its Show Track analytics event.
     */
    int podcastId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart, which registers the receivers through
        // it; onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15899_activity_title);

        // The music_controls stub is replaced by the episode_controls layout. With NO_ID as the
        // inflated ID, the inflated root keeps the ID from its own layout. If inflation yields no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
                stub.setLayoutResource(R.layout.episode_controls);
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null) {
                        stub.setVisibility(View.GONE);
                }
        }

        // Play, pause and the buttons container all open the context menu on a long press. The
        // container's tap action is set later by updatePlayerButtons according to the playback
        // state.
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
        if (controlsView == null) {
                controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
                registerForContextMenu(controlsView);
        }

		if (podcastId == -1) {
                podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast15899");
        }
        // Only the track index is restored here. The episode itself is shown by onStart once the
        // playlist is known, unless a playlist is already held at this point.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(BUNDLE_TRACK);
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // With a playlist already held and no restored track, the intent's TRACK_INDEX is shown
        // after refreshing the playlist. loadTrack leaves the screen unchanged for an index whose
        // item the playlist does not return.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15899_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
		// The banner goes into contentAdLayout; onDelayedAdLoad repeats the same load.
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, container);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take the tint from the theme named by the toolbar_theme
        // attribute.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_episode_main as this activity's layout to the base class hook.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            // setIntent makes later getIntent calls, including the one in onStart, return the new
            // intent and its extras.
            setIntent(intent);

            // A playlist from the manager replaces the held one only when it is not null. The new
            // TRACK_INDEX is loaded at once, and -1 leaves the episode on screen unchanged.
            Playlist currentPlaylist = Podcast15899_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

        @Override
        protected boolean isParentReachable()
        {
                return navigationHelper.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled()
        {
                return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
                return false;
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor)
        {
            // A color of -1 means no swatch: the controls panel and header keep their backgrounds,
            // and only the text tint is applied.
            if (color != -1) {
                toolbarColor = color;
                LinearLayout buttonsPanel = (LinearLayout) findViewById(R.id.music_controls);
                if (buttonsPanel != null) {
                    buttonsPanel.setBackgroundColor(toolbarColor);
                }
                LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
                if (header != null) {
                    header.setBackgroundColor(toolbarColor);
                }
            }
            applyToolbarColor(textColor);
        }

        /**
         * A color of -1 reads the text color of the theme set in the toolbar_theme attribute. If
         * that attribute resolves to 0, the previous tintColor is kept. Any other value becomes
         * the tint directly.
         */
        private void applyToolbarColor(int color)
        {
                int tempColor;
                if (color == -1) {
                    tempColor = ThemeUtils.resolveAttr(this,
                            R.attr.toolbar_theme);
                    if (tempColor != 0) {
                        tempColor = ThemeUtils.getTextColor(ThemeUtils
                                .resolveThemeValue(this, tempColor));
                        tintColor = tempColor;
                    }
                }
                else {
                    tintColor = color;
                }
                // SRC_IN paints the tint over the icon while keeping the icon's alpha shape, so
                // the play and pause glyphs take the tint color.
                ImageView play = (ImageView) findViewById(R.id.play);
                if (play != null) {
                    play.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                }
                ImageView pause = (ImageView) findViewById(R.id.pause);
                if (pause != null) {
                    pause.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                }

            // The same tint goes to the current time, status, total time, track and date texts.
            // The title and description keep their own colors.
            TextView timeText = (TextView) findViewById(R.id.time_current);
            if (timeText != null) {
                timeText.setTextColor(tintColor);
            }
            timeText = (TextView) findViewById(R.id.status_text);
            if (timeText != null) {
                timeText.setTextColor(tintColor);
            }
            timeText = (TextView) findViewById(R.id.time_total);
            if (timeText != null) {
                timeText.setTextColor(tintColor);
            }
            timeText = (TextView) findViewById(R.id.track_text);
            if (timeText != null) {
                timeText.setTextColor(tintColor);
            }
            timeText = (TextView) findViewById(R.id.date_text);
            if (timeText != null) {
                timeText.setTextColor(tintColor);
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Item references are kept so that onPrepareOptionsMenu, updateGotoTrackItem and
        // updateMenuItems can change their visibility. They are reassigned every time the menu is
        // created.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing off, the share item is removed from the menu. With sharing on, it is forced
        // into the toolbar with the share icon.
        if (shareEnabled) {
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track shows when the service holds this same playlist and the playlist's
        // current index is set and differs from the episode on screen. Example: the current index
        // is 3 and the screen shows 5, so the item is visible and jumps to 3.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isSamePlaylist && index != -1
                        && index != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // hasUri means a remote item that is not cached yet. Download needs that plus a state
        // canDownload accepts. Cancel needs QUEUED or DOWNLOADING. Delete needs a remote item that
        // is already cached.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasUri = (item != null && item.isRemote() && !audioCacheService
                    .isCached(filename));
            if (downloadItem != null) {
                downloadItem.setVisible(hasUri && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem
                        .setVisible(hasUri && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote()
                        && audioCacheService.isCached(getCurrentFileName()));
            }
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the share and preferences cases break to the startActivity at the end. Every other
        // case returns before reaching it.
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text is the title, then in parentheses whichever of author, summary
                // and date are present, joined by commas, then a space and the item's URI.
                // Example: title Ep1, empty author, summary Intro and a parsable date give Ep1
                // (Intro, <short date>) followed by the URI.
                String message = "";
                // With no playlist, the activity title is shared instead. With a playlist but no
                // item at trackIndex, the message stays empty.
                String packageName = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String podcastName = audioItem.title;
                        String author = audioItem.artist;
                        String summary = audioItem.description;
                        String episodeDate = audioItem.date;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSummary = (summary != null && summary
                                .length() > 0);
                        boolean hasEpisodeDate = (episodeDate != null && episodeDate
                                .length() > 0);
                        if (hasAuthor || hasSummary || hasEpisodeDate) {
                            message = podcastName + " (";
                            if (hasAuthor) {
                                message += author;
                                if (hasSummary) {
                                    message += ", " + summary;
                                }
                                if (hasEpisodeDate) {
                                    // The date string goes through DateParser. When it cannot be
                                    // parsed, the date part is left out and the other parts are
                                    // kept.
                                    Date episodeDateTime = DateParser
                                            .parse(episodeDate);
                                    if (episodeDateTime != null) {
                                        message += ", "
                                                + DateUtils
                                                        .formatDateTime(
                                                                this,
                                                                episodeDateTime
                                                                        .getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE
                                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSummary) {
                                message += summary;
                                if (hasEpisodeDate) {
                                    Date episodeDateTime = DateParser
                                            .parse(episodeDate);
                                    if (episodeDateTime != null) {
                                        message += ", "
                                                + DateUtils
                                                        .formatDateTime(
                                                                this,
                                                                episodeDateTime
                                                                        .getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE
                                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasEpisodeDate) {
                                Date episodeDateTime = DateParser
                                        .parse(episodeDate);
                                if (episodeDateTime != null) {
                                    message += DateUtils.formatDateTime(this,
                                            episodeDateTime.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            message += ")";
                        }
                        else {
                            message = podcastName;
                        }
                        message += " " + audioItem.uri;
                    }
                }
                else {
                    message = packageName;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built message is inserted into the listening_to string and sent as plain
                // text through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, message));
                break;
            case R.id.goto_current_track:
                // Loads the playlist's current index. A toast reports a missing current track or a
                // missing playlist, and nothing else changes.
                if (playlist != null) {
                    int currentPlaylistIndex = playlist.getCurrentIndex();
                    if (currentPlaylistIndex != -1) {
                        loadTrack(currentPlaylistIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 whenever it holds this playlist, and stores 0 as
                // progress for the playlist's current item. The seek bar and time text reset only
                // when the service is on the track shown here.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem curItem = playlist.getCurrentItem();
                            if (curItem != null) {
                                audioCacheService.setProgress(curItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent to AudioService as a STOP intent, and only while the service holds
                // this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Cancel works only through the bound cache service. Download and delete fall back to
            // start intents carrying FROM_URI when the service is not bound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            // Preferences breaks to the shared startActivity below.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        // Entries are added only when both the cache service and the playlist are available;
        // otherwise the menu has just its title. The IDs 11 to 19 used here are the ones
        // onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch handles a remote episode that is not cached. The download entries need
            // downloads enabled and a state canDownload accepts. Cancel needs QUEUED or
            // DOWNLOADING. Pause and stop appear only when the service is on this track.
            if (item != null && item.isRemote() && !audioCacheService
                    .isCached(getCurrentFileName())) {
                if (downloadsEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentFileName();
                // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService
                            .getState(filename);
                    canStream = (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // This branch handles a local or cached episode. With no bound service,
                // isPlayingCurrentTrack is false, so the check short-circuits and only play is
                // added. With a service, play shows unless this track is playing, pause shows
                // while it plays, and stop shows while it plays or is paused.
                if (audioService == null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService
                                    .isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // In both branches, rewind appears once the seek bar is past 0 and delete appears once
            // the file is cached.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
                if (audioCacheService.isCached(getCurrentFileName())) {
                        addMenuItem(menu, 19,
                                R.string.audio_context_menu_delete);
                }
        }
    }

    /**
     * Adds an entry only if the menu has none with that ID yet. Branches that both offer the same
     * action therefore do not create duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemID,
            int labelResourceID)
    {
        boolean addItem = false;
        MenuItem item = menu.findItem(itemID);
        if (item == null) {
            addItem = true;
        }
        if (addItem) {
            menu.add(0, itemID, 0, labelResourceID);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        // Cases 11, 14 and 15 break out of the switch to log a Play analytics event; the others
        // return without logging. 11 is download and play, 12 download, 13 cancel, 14 stream, 15
        // play in the preferred mode, 16 pause, 17 stop, 18 rewind and 19 delete.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A PendingIntent for this track is built by
                        // Podcast15899.buildPlayPendingIntent with a request code from
                        // RequestCodes.next(). It is handed to the cache service as the autoplay
                        // action, either through downloadFile or through the AUTOPLAY_INTENT
                        // extra.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast15899.buildPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileName(),
                                    false, true, pi);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                    getCurrentFileName());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                    }
                    else {
                        // Without an item, or below without a playlist, nothing is started and no
                        // event is logged.
                        return true;
                    }
                }
                else {
                    return true;
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14:
                // Stream always passes PlayerType.STREAM, while play passes the mode read from
                // preferences in onStart.
                playEpisode(PlayerType.STREAM);
                break;
            case 15:
                playEpisode(playbackMode);
                break;
            case 16:
                // Pause is sent only when the service is on this track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // This is the same rewind as the options menu: it applies whenever the service
                // holds this playlist, and it redraws the bar only for this track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem curItem = playlist.getCurrentItem();
                            if (curItem != null) {
                                audioCacheService.setProgress(curItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast15899");
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again into contentAdLayout when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);
    }

    /**
     * Handles taps on the play button, and on the controls container while nothing plays. It plays
     * in the preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast15899");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Handles taps on the pause button, and on the controls container while playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Nothing happens unless trackIndex is valid for the playlist. When the service is bound, it
     * is first given this playlist as player type 2 and made active, and only then is a play
     * intent carrying TRACK_INDEX sent.
     */
    private void playEpisode(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            Intent intent;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem curItem = playlist.getItem(trackIndex);
            if (curItem != null) {
                // A local copy or a live stream plays at once from the seek bar's position, which
                // is also stored as the item's progress.
                if (curItem.isLocalFile() || curItem.isAsset() || curItem.type.isLiveStream()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(curItem.uri, progress);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                }
                else if (curItem.type.isLiveStream() || !curItem.isRemote()) {
                }
                else {
                    // For a remote episode, a cached copy always plays. Otherwise STREAM mode
                    // streams it, and any other mode downloads it with autoplay, but only when
                    // canDownload allows it and external storage is available. Each of these paths
                    // stores the seek bar position as the file's progress.
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(curItem.uri)) {
                            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(curItem.uri, progress);
                            // The status reads STREAMING only if the service is already streaming
                            // this same file; otherwise it reads PLAYING.
                            setStatusText((audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                            startAndBindService(intent);
                            return;
                        }
                        if (playerType == PlayerType.STREAM) {
                            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(curItem.uri, progress);
                            // Here the rule is reversed: the status reads PLAYING only if the
                            // service is already playing this file from the cache; otherwise it
                            // reads STREAMING.
                            setStatusText((audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache())
                                    ? CacheItem.CacheState.PLAYING
                                    : CacheItem.CacheState.STREAMING);
                            startAndBindService(intent);
                        }
                        else if (canDownload(curItem.uri)) {
                            String downloadUri = curItem.uri;
                            if (downloadUri != null && downloadUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int progress = getSeekPosition();
                                    audioCacheService.setProgress(curItem.uri, progress);
                                    boolean autoplay = true;
                                    // download returns false when it cannot start, and a toast
                                    // reports that.
                                    if (!audioCacheService.download(downloadUri, autoplay)) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Without the bound cache service, a remote episode can be neither played
                        // nor downloaded from this method.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts. STATE_CHANGED drives the buttons, blinking and status text.
     * POSITION_CHANGED moves the seek bar. TRACK_CHANGED follows the service to another track.
     * ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent
                        .getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE",
                        0);
                AudioItem currentItem = intent
                        .getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // The state is applied only when it comes from player type 2, the playlist's
                // current index is the track on screen, and the broadcast item matches that
                // playlist item. Any other state resets this screen to idle buttons and a zeroed
                // bar.
                if (playerType == 2 && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                    // IllegalArgumentException for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(playbackState);
                    updatePlayerButtons(
                            state == AudioService.PlaybackState.Playing
                                    ? true
                                    : false);
                    if (state == AudioService.PlaybackState.Playing) {
                        bindSeekBar();
                        stopBlinking();
                        // When the cache service reports a state such as DOWNLOADED, that state is
                        // shown instead of PLAYING. PLAYING is shown only when the cache reports
                        // NONE or is not bound.
                        final CacheItem.CacheState newState = resolveCacheStatus(
                                getCurrentFileName(),
                                CacheItem.CacheState.PLAYING);
                        setStatusText(newState);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        final CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                        setStatusText(newState);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        final CacheItem.CacheState newState = resolveCacheStatus(
                                getCurrentFileName(),
                                CacheItem.CacheState.STOPPED);
                        setStatusText(newState);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for a remote item that the cache service does
                        // not hold; for other items the status text is left as it was.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService.isCached(item.uri)) {
                                    setStatusMessage(
                                            getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only a Playing state re-evaluates the go to current track menu item here.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayerButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Positions for other files are ignored. The position is shown on the bar and also
                // stored as the file's progress, which bindSeekBar and restoreDownloadProgress
                // read back later.
                if (isCurrentFile(filename)) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, progress);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only while the service holds this
                // playlist. A broadcast for the track already shown is ignored.
                if (track != trackIndex && isPlaylistPlaying()) {
                    loadTrack(track);
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for the episode on screen. PROGRESS updates the status
     * text and the progress bar, while CANCELLED and ERROR set the status and hide the bar. All
     * three refresh the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    long progressSize = intent.getLongExtra(
                            "com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent
                            .getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // With a known total, the text uses downloading_x_of_y_bytesize and the bar is
                    // updated. With a total of 0, only the received bytes are shown and the bar is
                    // left as it is.
                    if (totalSize > 0) {
                        String progressText = TimeFormatter.formatProgress(
                                context,
                                progressSize,
                                totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        // Byte counts are longs but ProgressBar takes ints, so both go through
                        // TimeFormatter.toProgressUnits. The bar hides once current reaches total.
                        int currentTotal = TimeFormatter.toProgressUnits(progressSize);
                        int total = TimeFormatter.toProgressUnits(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(currentTotal);
                            downloadProgress
                                    .setVisibility(currentTotal < total ? View.VISIBLE
                                            : View.GONE);
                        }
                    }
                    else {
                        final String progressText = TimeFormatter.formatProgress(
                                context,
                                progressSize,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown through
                    // error_message; otherwise the generic ERROR state label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final String statusText = context.getString(
                                R.string.error_message, errorMessage);
                        setStatusMessage(statusText);
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCache broadcasts. Every action except LOADED is matched to the episode on
     * screen by its FROM_URI extra, or by FILE for STATUS_CHANGE. Matching events update the
     * status text and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // LOADED counts only for the two cache file names that are selected and preloaded
                // when the cache service connects.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals(
                        "Podcast15899" + "_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "no service position". With the service on this track, its
                        // current position is stored together with the DOWNLOADED state. Otherwise
                        // only the state is set.
                        int seekSeconds = -1;
                        if (isPlayingCurrentTrack()) {
                            seekSeconds = audioService.getPosition();
                        }
                        if (seekSeconds != -1) {
                            audioCacheService.setProgressState(fromFile,
                                    seekSeconds,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(fromFile,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    // The deleted message stays for 4500 ms. Then the status is rebuilt from the
                    // service's playing or paused state, or else from the file's cache state, and
                    // the menu is refreshed.
                    setStatusMessage(context
                            .getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFileName()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileName()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast15899_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    // A cancelled cache download shows the CANCELLED label, unlike the
                    // FileDownloader path it leaves the progress bar as it is.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final String statusText = context.getString(
                                R.string.error_message, errorMessage);
                        setStatusMessage(statusText);
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (fromFile != null && fromFile.length() > 0
                        && fromFile.equals(getCurrentFileName())) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the name of a CacheState constant; valueOf
                        // throws for any other string.
                        CacheItem.CacheState state = CacheItem.CacheState
                                .valueOf(status);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns false without the cache service. Otherwise a file can be downloaded unless it is
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example NONE, CANCELLED and PAUSED all pass.
     */
    private boolean canDownload(String filename)
    {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(filename);
        return (status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
    }

    /**
     * The service is started so it keeps running after this screen unbinds, and it is bound only
     * if not bound yet. When it already is bound, the seek bar is re-synced for the new playback.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            bindSeekBar();
        }
    }

    /**
     * Only the track the service is on can be paused. The cache state is set to PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileName(),
                        CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Compares the playlist's own current index, not the service's, with the track on screen.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on and whether or
     * not audio is playing.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds to isPlaylistPlaying the condition that the service's current index is the track on
     * screen. It does not check that audio is actually playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()) && audioService
                .currentIndex == trackIndex);
    }

    /**
     * The progress bar is looked up on first use and then kept in downloadProgress.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean isDownloading(String filename)
    {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(filename);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(filename);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns NONE when the cache service is not bound, so callers treat an unbound cache like an
     * unknown file.
     */
    private CacheItem.CacheState getCacheStatus(String filename)
    {
        if (audioCacheService != null) {
            return audioCacheService.getState(filename);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * The item's URI is the file name for every cache call and broadcast comparison in this
     * activity. With no item, an empty string comes back.
     */
    private String getCurrentFileName()
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Null and empty names never match, so a broadcast without a file, or a screen without an
     * item, matches nothing.
     */
    private boolean isCurrentFile(String filename)
    {
        return (filename != null && filename.length() > 0 && filename
                .equals(getCurrentFileName()));
    }

    /**
     * Exactly one of play and pause is visible at a time, and a tap on the controls container
     * performs the action of the visible button.
     */
    private void updatePlayerButtons(boolean isPlaying)
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener
                    : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the cache service's state unless it is NONE or the service is not bound; in those
     * cases defaultStatus is returned. Example: DOWNLOADED with a PLAYING default gives
     * DOWNLOADED, while NONE gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename,
            CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            newState = audioCacheService.getState(filename);
        }
        if (newState == CacheItem.CacheState.NONE) {
            newState = defaultStatus;
        }
        return newState;
    }

    /**
     * The seek bar is looked up only while the field is null; onStop clears it so it is looked up
     * again after a restart.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Only positive stored positions are applied. A 0 moves the bar and the time text back to the
     * start.
     */
    private void restoreDownloadProgress(String filename)
    {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(filename);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    int seekSeconds = seekPos;
                    seekBar.setProgress(seekSeconds);
                    setCurrentTime(TimeFormatter.formatTime(seekSeconds));
                }
            }
            else {
                resetSeekBar();
            }
        }
    }

    /**
     * Returns the seek bar position, which playEpisode sends as SEEK_TO and stores as progress.
     * Returns 0 when the view is missing.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, download progress or an error message. The next
     * setStatusText call overwrites it.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Changes visibility only when the computed value differs and then rebuilds the menu, after
     * which onPrepareOptionsMenu applies its own rule again.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying()
                    && !isCurrentTrack()) {
                newVisible = true;
            }
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu for download, cancel and delete. The menu is
     * rebuilt only when one of them actually changed, so repeated progress broadcasts do not
     * rebuild it each time.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasUri = (item != null && item.isRemote() && !audioCacheService
                    .isCached(filename));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (hasUri && canDownload(filename));
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = (hasUri && isQueuedOrDownloading(filename));
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileName()));
                if (visible != newVisible) {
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

    // Syncs buttons, blinking and status text with the service's current playback state.
    private void refreshPlaybackState()
    {
        // When the service is on another track or playlist, the screen shows idle buttons. With no
        // service bound, nothing changes.
        if (audioService != null && !isPlayingCurrentTrack()) {
            updatePlayerButtons(false);
            stopBlinking();
        } else if (audioService != null) {
            updatePlayerButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                bindSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileName(),
                        CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileName(),
                        CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()
                            && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the time text at 0:00. The bar's max and the total time text are kept.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The text shown for a zero position and for an unknown total.
     */
    private static final String ZERO_TIME = "0:00";

    private void setCurrentTime(String timeText)
    {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    // Toggles the current time text on each tick so it blinks while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing toggles until currentTimeText has been looked up by setCurrentTime.
            if (currentTimeText != null) {
                currentTimeText
                        .setVisibility(blinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The timer is stopped only once currentTimeText is known. The text is then made visible, so
     * it cannot stay hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * An index whose item the playlist does not return leaves everything unchanged, including
     * trackIndex.
     */
    private void loadTrack(int index)
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A date that DateParser can read is shown relative to now with abbreviated units.
                // An unreadable date is shown as stored, and a null or empty date hides the date
                // text.
                if (item.date != null) {
                    if (item.date.length() > 0) {
                        Date datePublished = DateParser.parse(item.date);
                        Date now = new Date();
                        if (datePublished != null) {
                            date = DateUtils.getRelativeTimeSpanString(datePublished.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                        }
                        else {
                            date = item.date;
                        }
                    }
                }

                TextView container = (TextView) findViewById(R.id.title_text);
                if (container != null) {
                    container.setText(title);
                }
                container = (TextView) findViewById(R.id.track_text);
                // The position is one-based: index 0 in a playlist of 12 passes 1 and 12 to
                // x_of_y.
                if (trackIndex != -1 && playlist != null) {
                    final String text = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (container != null) {
                        container.setText(text);
                        container.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }
                }
                container = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (container != null) {
                        container.setText(date);
                        container.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }
                }
                container = (TextView) findViewById(R.id.description_text);
                if (container != null) {
                    // A null description shows no_description. The author heading, line and text
                    // are shown or hidden together, depending on whether the artist is non-empty.
                    container.setText(description != null ? description
                            : getString(R.string.no_description));
                }
                TextView author_header = (TextView) findViewById(R.id.artist_heading);
                View author_line = findViewById(R.id.artist_line);
                TextView author_text = (TextView) findViewById(R.id.artist_text);
                String author = item.artist != null ? item.artist : "";
                if (author.length() > 0) {
                    if (author_header != null) {
                        author_header.setVisibility(View.VISIBLE);
                    }
                    if (author_line != null) {
                        author_line.setVisibility(View.VISIBLE);
                    }
                    if (author_text != null) {
                        author_text.setText(author);
                        author_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (author_header != null) {
                        author_header.setVisibility(View.GONE);
                    }
                    if (author_line != null) {
                        author_line.setVisibility(View.GONE);
                    }
                    if (author_text != null) {
                        author_text.setVisibility(View.GONE);
                    }
                }
                // The cache state goes to the status text first, and refreshPlaybackState at the
                // end can replace it when the service is on this track. The download bar stays
                // visible only for a file in DOWNLOADING.
                refreshCacheStatus(item.uri);
                CacheItem.CacheState status = getCacheStatus(item.uri);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A positive duration sets the total time text and a seek bar max of the duration
                // times 1000; for example 90 gives 90000. Otherwise the previous max and total
                // text stay.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The stored progress is applied after the max is set, because SeekBar clamps a
                // progress above its current max.
                restoreDownloadProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                // Logs a Show Track event under the podcast name resolved from podcastId, with the
                // episode title as the label.
                FirebaseTracker.logEvent("Podcast ("+ ActivityIdResolver.getName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                android.os.IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference yields the service object. When
            // that yields null, the rest is skipped and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                bindSeekBar();
                // With a playlist on screen, the two playlists are reconciled. If the service
                // holds the same one, its instance replaces ours. If it holds another one that is
                // not preparing, playing or paused, ours is handed to it as player type 2. An
                // empty service also gets ours. A busy service with another playlist is left
                // alone.
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        }
                        else {
                            if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                    && servicePlaylist.state != AudioService.PlaybackState.Playing
                                    && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The menu is rebuilt so that go to current track reflects the service that is
                    // now known.
                    supportInvalidateOptionsMenu();
                    // If the service is already paused on this very item, the time text starts
                    // blinking at once rather than waiting for a state broadcast.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null
                                && curItem.isSameAs(audioService
                                        .getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
                else {
                    // With no playlist yet, the service's playlist is adopted only if it was set
                    // by player type 2 and its className equals this class's name or is contained
                    // in it as classNameFragment. The service's current track is then shown.
                    Playlist servicePlaylist = audioService
                            .getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0
                            && audioService.playerType == 2) {
                        String namespaceClassName = Podcast15899_Episode.this.getClass().getName();
                        if (namespaceClassName.equals(servicePlaylist.className)
                                || namespaceClassName
                                        .contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes every isPlaying check and seek bar update treat the
            // service as absent until it connects again.
            serviceBound = false;
            audioService = null;
        }
    };

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                android.os.IBinder service)
        {
            // cacheBound is set even when the reference yields null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects audio_cache.dat and preloads this podcast's own cache file. A LOADED
                // broadcast for either name then refreshes the menu items.
                audioCacheService.selectFile("audio_cache.dat");
                String screenName = "Podcast15899";
                audioCacheService.preload(screenName + "_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The stored progress is restored only when the service is not on this
                        // track; otherwise bindSeekBar shows the live position.
                        boolean serviceOnThisTrack = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                        	serviceOnThisTrack = true;
                        }
                        if (!serviceOnThisTrack) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Shows the cache state of the file in the status text; does nothing when the cache service is
     * not bound.
     */
    private void refreshCacheStatus(String filename)
    {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(filename));
        }
    }

    /**
     * Looks the seek bar up anew on each call, so it keeps working after onStop cleared the
     * reference. Without a bound service, nothing beyond the lookup happens.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean serviceOnThisTrack = false;
            if (playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex) {
                serviceOnThisTrack = true;
            }
            // Here the max comes from the service's duration, while loadTrack sets it to
            // item.duration * 1000. Both values go through TimeFormatter.formatTime, so they
            // are expected in the same unit.
            if (audioService.isPrepared() && serviceOnThisTrack) {
                // While the service is prepared on this track, the max, position and total come
                // from it, and a refresh loop with a 1000 ms period starts if audio is playing.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime(ZERO_TIME);
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : ZERO_TIME);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                // Otherwise the bar shows the progress stored in the cache for this item, or 0.
                // The max set by loadTrack is kept.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int seekPos = audioCacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime(ZERO_TIME);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Only changes made by the user act on it, so
            // the service and updater moving the bar do not feed back.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser)
                {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    boolean serviceOnThisTrack = false;
                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentIndex == trackIndex) {
                        serviceOnThisTrack = true;
                    }
                    // Dragging seeks playback only when the service is on this track. Otherwise
                    // the position is just stored in the seek bar, and getSeekPosition picks it
                    // up when play is pressed.
                    if (serviceOnThisTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        String filename = getCurrentFileName();
                        audioCacheService.setProgress(filename, progress);
                    }
                }
            });

            // The buttons show pause only while the service plays this track.
            updatePlayerButtons(audioService.isPlaying() && serviceOnThisTrack ? true : false);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. After a pause or stop the loop ends
     * following one more update, and bindSeekBar starts it again. Positions are applied only while
     * the service is on this track.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean serviceOnThisTrack = false;
                if (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex) {
                    serviceOnThisTrack = true;
                }
                if (serviceOnThisTrack) {
                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime(ZERO_TIME);
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };
}
