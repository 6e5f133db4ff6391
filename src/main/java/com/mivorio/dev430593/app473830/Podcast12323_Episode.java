/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stream,
 * download, cancel or delete it. onStart loads the playlist from Podcast12323_PlaylistManager,
 * binds AudioService and AudioCacheService, and registers three local broadcast receivers. onStop
 * saves the cache, unbinds both services and unregisters the receivers, so service references and
 * receivers are only live between those two calls. trackIndex is the episode on screen, while the
 * service's currentIndex is the one that actually plays; most UI choices compare the two through
 * isSamePlaylist and index equality. State arrives through the service connections and the
 * receivers, and each path ends in showStatus, the play/pause buttons, the seek bar or the
 * download menu items.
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

import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

public class Podcast12323_Episode extends MivorioActivity {

    /**
     * Receivers are registered with this local manager only, so they hear broadcasts sent inside
     * the app process and not system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Section ID of this activity, resolved from its class name.
    int sectionId = -1;
    /**
     * Playlist drawn by this screen. onServiceConnected may swap it for the service's own instance
     * when isSamePlaylist says they match, so later reads of getCurrentIndex see the service's
     * position.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 until showTrack accepts an index for which
     * playlist.getItem returns an item. It is saved under "Track" in onSaveInstanceState and read
     * back in onCreate.
     */
    private int trackIndex = -1;

    /**
     * Menu items are cached by onCreateOptionsMenu and stay null until the menu is built, which is
     * why every toggle checks them for null first.
     */
    private MenuItem gotoCurrentItem;
    /**
     * While false, onCreateOptionsMenu removes the share action from the menu instead of pinning
     * it to the toolbar.
     */
    private boolean showShareItem = false;
    // Download-related menu items
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views here are looked up lazily on first use. onStop clears statusView, so the next use
     * after a restart looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    /**
     * Download bar, shown only while FileDownloader PROGRESS broadcasts for the shown file report
     * progress below the total.
     */
    private ProgressBar downloadProgress;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentNavigator = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // ----- Services -----

    private AudioService audioService;
    /**
     * serviceBound turns true only after onServiceConnected gets a live AudioService.
     * serviceBinding is raised before bindService, so onStop still unbinds a connection that has
     * not completed yet.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference that can be empty. In that case
            // audioService stays null and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Refreshes the seek bar as soon as the service is reachable, because updateSeekBar
            // changes no progress while audioService is null.
            updateSeekBar();
            // There are three cases when this screen already has a playlist. The service may have
            // none, hold the same one, or hold a different one, which is only replaced when idle.
            // For example, a different playlist in state Paused stays in the service while this
            // screen keeps its own. isPlaylistActive then stays false and stop or rewind are
            // ignored until playTrack hands the service this playlist.
            if (playlist != null) {
                // If the service already has a playlist, we may want to continue with it
                // rather than overwrite it.
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    // No playlist yet - give it ours (player type 2: podcast player).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(existing)) {
                    // We have the exact same playlist loaded. Reuse the service's one.
                    playlist = existing;
                } else {
                    // Only Preparing, Playing and Paused count as in use. Any other state of the
                    // existing playlist lets this screen's playlist replace it.
                    AudioService.PlaybackState playbackState = existing.state;
                    if (playbackState != AudioService.PlaybackState.Preparing &&
                        playbackState != AudioService.PlaybackState.Playing &&
                        playbackState != AudioService.PlaybackState.Paused) {
                        // The service's playlist is not in use. Replace with ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Asks for onPrepareOptionsMenu to run again, so the goto-current-track item
                // reflects the service that just connected.
                supportInvalidateOptionsMenu();
                // When the service sits paused on the shown track, the current time stops
                // blinking, which matches the Paused branch of refreshPlaybackUi.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // The service is still paused on this same track
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist yet. See if the service has one we can use.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopts the service's playlist only when it came from the podcast player (type
                // 2). The owning class must also match exactly, or this class name must contain
                // the playlist's classNameFragment. Lists from other sections are ignored.
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.playerType == 2) {
                    // The runtime class name is matched exactly, or it must contain the playlist's
                    // classNameFragment. A playlist built for another podcast section fails both
                    // tests and is left alone.
                    String myClassName = Podcast12323_Episode.this.getClass().getName();
                    if (myClassName.equals(servicePlaylist.className) ||
                        myClassName.contains(servicePlaylist.classNameFragment)) {
                        // Likely made for us.
                        playlist = servicePlaylist;
                        // Adopting the service's playlist also shows its current index, so opening
                        // the screen without a track lands on what the service is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection to the service is lost, not on unbindService.
            // onStop clears the same fields itself.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Uses the same bound/binding pairing as AudioService, and onStop reads it to decide whether
     * to unbind.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Unlike the audio connection, cacheBound is set even when the reference is empty.
            // Later uses check audioCacheService for null instead.
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this section's own file. The LOADED
                // receiver refreshes the download items when a broadcast names either of them.
                audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
                audioCacheService.preload("Podcast12323_cache.dat");
                if (playlist != null) {
                    // We may already have a playlist
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // Saved progress is restored only when the service is not on this exact
                        // track. If it is, updateSeekBar shows the live position, and restoring
                        // would overwrite it.
                        if (audioService == null ||
                                playlist.isSamePlaylist(audioService.getPlaylist()) == false ||
                                audioService.currentIndex != trackIndex) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Runs once the cache service is set, so isCached and getState can answer.
                    // Before that, updateDownloadMenuItems takes its else branch and hides all
                    // three items.
                    updateDownloadMenuItems();
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Default play mode, reloaded from PodcastPreferences in every onStart. The play button and
     * context item 15 use it, while context item 14 always forces STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;


    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // Uses the preference-driven mode, so a non-STREAM preference downloads an uncached
            // remote episode instead of streaming it (see playTrack).
            playTrack(playerType);
            // The returned title is not used; the event is logged with fixed labels.
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12323");
        }
    }

    private PlayClickListener playListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // pausePlayback acts only when the service holds this playlist at the shown index.
            pausePlayback();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar config via functions defined in MivorioActivity.
        setToolbarTitle(R.string.Podcast12323_activity_title);

        // The stub is replaced by the episode_controls layout. setInflatedId(View.NO_ID) leaves
        // the inflated root without an id, and the stub is hidden if inflation yields no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are found after inflation. Registering them for a context menu makes a long
        // press open the menu built by onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        // This is the controlsView field, the R.id.buttons area, since the inflated view above was
        // held in a local. updatePlayPauseButtons later sets its click listener.
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // sectionId later supplies the analytics category in showTrack through
        // ActivityIdResolver.getName.
        if (sectionId == -1) {
            sectionId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast12323");
        }

        // Get trackIndex from savedInstanceState:
        if (savedInstanceState != null) {
            // Restores the index stored by onSaveInstanceState; Bundle.getInt yields 0 when the
            // key is missing.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        // Falls back to the TRACK_INDEX extra. showTrack does nothing when getItem returns no item
        // for the index, so trackIndex is left unchanged.
        if (playlist != null && trackIndex == -1) {
            Intent startingIntent = this.getIntent();
            if (startingIntent != null) {
                int requestedTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12323_PlaylistManager.getLoadedPlaylist();
                showTrack(requestedTrackIndex);
            }
        }

        // The banner goes into contentAdLayout, and onDelayedAdLoad loads into the same layout
        // again.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys then change the music stream's volume while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color.WHITE tells applyToolbarColors to take the icon color from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the swatch's text color.
        applyToolbarColors(Color.WHITE);
    }

    private SeekBar getSeekBar() {
        // Looked up lazily because onStop clears seekBar. Callers check the result for null and
        // then use the field directly.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private CacheState resolveCacheStatus(String filename, CacheState fallback) {
        // The cache state wins over the playback fallback unless it is NONE. Example: a playing
        // file whose cache state is DOWNLOADED shows the DOWNLOADED label. With no cache service,
        // or with state NONE, it shows PLAYING.
        CacheState cacheState = audioCacheService != null
                ? audioCacheService.getState(filename)
                : CacheState.NONE;
        return cacheState != CacheState.NONE ? cacheState : fallback;
    }

    /**
     * toolbarColor keeps the last non-white swatch color. iconColor starts at a fixed ARGB value
     * until applyToolbarColors overwrites it.
     */
    private int toolbarColor;
    private int iconColor = 0xdfffffff;

    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        // Keeps one entry per id, so a menu that already has an item with this id does not get a
        // second one.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    private void applyToolbarColors(int textColor) {
        // Color.WHITE (-1) means: take the color from the toolbar theme
        if (textColor == Color.WHITE) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A zero attribute means the theme defines no toolbar theme, and iconColor keeps its
            // previous value.
            if (theme != 0) {
                int iconColorStyle = ThemeUtils.resolveThemeValue(this, theme);
                int colorFromStyle = ThemeUtils.getTextColor(iconColorStyle);
                iconColor = colorFromStyle;
            }
        } else {
            iconColor = textColor;
        }

        // SRC_IN keeps each icon's shape and replaces its colors with iconColor.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date texts all follow the same icon color, so they stay
        // readable on the toolbar-colored rows.
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(iconColor);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(iconColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is taken from the shared manager only when none is held yet, so an existing
        // one, possibly the service's, is kept.
        if (playlist == null) {
            playlist = Podcast12323_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex wins over the intent, so returning from another screen keeps the
            // episode that was shown.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent startingIntent = this.getIntent();
                if (startingIntent != null) {
                    int requestedTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrackIndex != -1) {
                        showTrack(requestedTrackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag stops a second bindService while the first is pending. The intent
        // carries player type 2, the podcast player value also used in onServiceConnected.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (cacheBound == false && cacheBinding == false) {
            cacheBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it alive after onStop unbinds.
            // BIND_IMPORTANT raises the priority of the bound service.
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preload("Podcast12323_cache.dat");

        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls it, so each start/stop pair registers it exactly once.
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

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Runs last so the seek bar reflects any playlist or track chosen above. Without a bound
        // service it only looks up the bar, and onServiceConnected repeats the call.
        updateSeekBar();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // White means no swatch color. The two rows then keep their layout background, but text
        // and icon colors are still applied.
        if (color != Color.WHITE) {
            toolbarColor = color;

            LinearLayout detailRow = (LinearLayout) findViewById(R.id.music_controls);
            if (detailRow != null) {
                detailRow.setBackgroundColor(toolbarColor);
            }

            detailRow = (LinearLayout) findViewById(R.id.episode_header);
            if (detailRow != null) {
                detailRow.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is requested before unbinding, while audioCacheService may still be set.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding clears both flags, so the next onStart binds afresh instead of assuming a live
        // connection.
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The views are dropped so the lazy lookups run again after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and leaves the current time visible.
        stopBlinking();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent actionIntent;

        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                actionIntent = new Intent(this, PodcastPreferences.class);
                startActivity(actionIntent);
                break;
            case R.id.share:
                // listeningTo is built from the title, an optional part in parentheses and the
                // uri. With title T, artist A, album B and a parsable date D it reads "T (A, B, D)
                // uri". Album and date alone give "T (B, D) uri", and a date alone gives "T (D)
                // uri". With no artist, album or date it reads "T uri".
                String listeningTo = "";

                Intent shareIntent;

                // Title of this activity, shared when there is no playlist.
                String shareTitle = getTitle().toString();

                // When a playlist exists but has no item at trackIndex, shareTitle becomes the
                // still-empty listeningTo rather than the activity title.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String trackArtist = audioItem.artist;
                        String trackAlbum = audioItem.album;
                        String trackDate = audioItem.date;
                        boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean haveDate = trackDate != null && trackDate.length() > 0;
                        if (haveArtist ||haveAlbum || haveDate) {
                            StringBuilder songInfo = new StringBuilder().append(trackTitle);
                            songInfo.append(" (");
                            boolean needComma = false;
                            if (haveArtist) {
                                needComma = true;
                                songInfo.append(trackArtist);
                                if (haveAlbum) {
                                    songInfo.append(", ");
                                    songInfo.append(trackAlbum);
                                }
                                if (haveDate) {
                                    // Dates that DateParser cannot read are left out of the text,
                                    // together with their leading comma.
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        songInfo.append(", ");
                                        songInfo.append(DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (haveAlbum) {
                                needComma = true;
                                songInfo.append(trackAlbum);
                                if (haveDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        songInfo.append(", ");
                                        songInfo.append(DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            // Date-only case: needComma is false because neither an artist nor an
                            // album was written, so the date goes in without a leading comma.
                            if (!needComma && haveDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    songInfo.append(DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            songInfo.append(")");
                            listeningTo = songInfo.toString();
                        } else {
                            listeningTo = trackTitle;
                        }
                        listeningTo += " " + audioItem.uri;
                    }
                    shareTitle = listeningTo;
                }

                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string resource, which takes shareTitle
                // as its argument.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));

                startActivity(shareIntent);
                break;
            // Jumps the screen to the playlist's current index. -1 there means nothing is current,
            // and a toast says so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int newTrack = playlist.getCurrentIndex();
                    if (newTrack != -1) {
                        showTrack(newTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // With the cache service bound it downloads directly. Otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts the service so it can download.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                // Cancelling needs the bound service; without it the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            // STOP is sent to AudioService as a start command, and only when the service holds
            // this screen's playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    actionIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(actionIntent);
                }
                break;
            // Rewind seeks whatever the service is playing and resets the stored progress of the
            // playlist's current item. The on-screen bar and time reset only when the shown track
            // is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Menu items are looked up once here and kept in fields. updateDownloadMenuItems and
        // updateGotoItem toggle them later without rebuilding the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        MenuItem shareItem;
        if (showShareItem){
            shareItem = menu.findItem(R.id.share);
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto-current-track is visible only when the service holds this playlist, the playlist
        // has a current index, and that index is not the shown one. Example: shown 3 and current 5
        // shows it; shown 5 and current 5 hides it.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(playlistMatches && currentIndex != -1 &&
                        currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // The download items need downloads enabled, a bound cache service and a playlist.
        // Otherwise all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // downloadable means a remote item with no cached copy. Download also needs a state
            // that isDownloadable accepts, cancel needs QUEUED or DOWNLOADING, and delete needs
            // the cached copy.
            boolean downloadable = item != null && item.isRemote() && audioCacheService.isCached(filename) == false;
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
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
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Ids 11 to 19 are the entries onCreateContextMenu adds; the string resources there
            // name each action. Here a PendingIntent for this track, with a fresh request code,
            // goes to the cache service with autoplay true. Only when an item exists does this
            // case break to the analytics logging; otherwise it returns true without logging.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // A new request code per call keeps the PendingIntents of different
                        // requests from being merged by the system.
                        int requestId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast12323.buildPlayPendingIntent(Podcast12323_Episode.this, playlist, trackIndex, playlistItem.title, requestId);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Plain download, the same as the options menu's download item.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM mode regardless of the preference, then falls through to the
            // analytics logging.
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            // Play uses the preference mode, so it may download first.
            case 15:
                playTrack(playerType);
                break;
            // Pauses only when the service's current track is the shown one.
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same behavior as the options menu's rewind item.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default: return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break: 11 with an item, 14 and 15.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast12323");

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every entry depends on the cache service and a playlist. Without them the menu shows
        // only its header title.
        if (audioCacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            // Remote, uncached items get download, cancel and stream entries. Cached or non-remote
            // items get play, pause and stop instead.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile());
            if (downloadable) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getState(getCurrentFile());
                    streamable =
                            state != CacheState.STREAMING &&
                                    state != CacheState.DOWNLOADING &&
                                    state != CacheState.DOWNLOADED &&
                                    state != CacheState.PLAYING &&
                                    state != CacheState.PAUSED;
                }
                if (streamable) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop are offered only when the service is on this exact track.
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {

                if (audioService == null) {
                    if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play appears unless this track is already playing, pause while it plays, and
                    // stop while it plays or is paused.
                    if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears once the seek bar is past zero, whether or not this track is playing.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

			// Delete appears for any cached copy of the shown file.
			if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        // Called when the activity is reused for a new intent. setIntent makes later getIntent
        // calls in onStart see the new TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            // The manager's playlist replaces the current one only when the manager has one
            // loaded.
            Playlist newPlaylist = Podcast12323_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate; -1 is saved when no track was ever shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private boolean isPlaylistActive() {
        // Just require that the playlists match.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without a cache service no state is known, so these helpers answer false.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(filename) == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(filename);
        return state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING;
    }

    /**
     * Refuses only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. NONE, CANCELLED, ERROR and the
     * other states allow a new download.
     */
    private boolean isDownloadable(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(filename);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    /**
     * Returns the shown item's uri, or an empty string when there is none. The broadcast handlers
     * reject empty names before comparing them with this.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Reads only the playlist's own current index, not the service. isCurrentTrackPlaying also
     * requires the service to hold the same playlist at the same index.
     */
    private boolean isCurrentTrack() {
        if (playlist == null) {
            return false;
        }
        return playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Null or empty names never match, so an empty getCurrentFile result can never match a
     * broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is unbound, which showTrack treats as not downloading.
     */
    private CacheState getCacheStatus(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getState(filename);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Looked up lazily and shared by onCreate, updatePlayPauseButtons and updateSeekBar.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private SeekBar seekBar;

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the service's current
     * state, so the screen is right after showTrack without waiting for a broadcast. Keep the two
     * in step when changing either.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && !isCurrentTrackPlaying()) {
            // Another track is not this screen's to show as playing
            updatePlayPauseButtons(false);
            startBlinking();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState serviceState = audioService.getState();
            CacheState destState;
            // Playing restarts seek bar updates and shows the cache state if there is one, else
            // PLAYING. Paused stops blinking. Stopped resets progress and blinks.
            if (serviceState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String url = getCurrentFile();
                destState = resolveCacheStatus(url, CacheState.PLAYING);
            } else if (serviceState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                destState = CacheState.PAUSED;
            } else if (serviceState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                String url = getCurrentFile();
                destState = resolveCacheStatus(url, CacheState.STOPPED);
            } else {
                // Preparing shows the buffering text only for remote uncached items, then returns
                // before showStatus. Any other state also returns and leaves the status unchanged.
                if (serviceState == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() &&
                                (audioCacheService == null || audioCacheService.isCached(item.uri) == false)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            showStatus(destState);
        }
    }

    /**
     * Shared cache file that both the cache connection and onStart select; this section's own file
     * is Podcast12323_cache.dat.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Static, so all instances share it. While it is false, onPrepareOptionsMenu hides the
     * download items and the context menu leaves out its two download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * The start command is delivered even when already bound. If no binding exists yet, the same
     * intent also binds, so the screen receives the service reference.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Starts the shown track. Precondition: trackIndex must be a valid index of the
     * playlist, otherwise nothing happens. Local files, content uris and live streams are played directly.
     * Remote items that are unplayable or not downloadable do nothing. A cached copy is played if
     * present. STREAM mode streams. Any other mode downloads first.
     */
    private void playTrack(PlayerType playbackType) {
        // The service gets this playlist and player type 2 before any command, so the TRACK_INDEX
        // in the PLAY intent refers to this playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, assets and live streams take the direct-play else branch below.
                // Other items go through the cache checks only if remote; an item that is none of
                // these does nothing.
                if (!item.isLocalFile() && !item.isAsset() && !item.type.isLiveStream()) {
                    if (!item.type.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                // Play the downloaded copy
                                Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                // The seek bar position is sent as SEEK_TO and also stored as the
                                // file's progress, so a later restore starts there too.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // The label is STREAMING only if the service is already on this
                                // file and streaming; otherwise it is PLAYING.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startAndBindService(playIntent);
                                return;
                            }
                            if (playbackType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // Here STREAMING is the default, and it becomes PLAYING only when
                                // the service already plays this file from the cache.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBindService(playIntent);
                                return;
                            }
                            // Download-first path for non-STREAM modes. If isDownloadable refuses,
                            // for example because the file is already QUEUED, nothing happens.
                            if (isDownloadable(item.uri)) {
                                // Download first; playback starts afterwards
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // External storage must be available. The seek position is
                                    // stored first, so playback after the download can start from
                                    // it.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // Passes true as the second argument where the menu's
                                        // download passes false. A false result only produces a
                                        // toast.
                                        if (!audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A remote item cannot be checked against the cache without the
                            // service, so only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    // Direct playback always shows PLAYING, whatever the cache holds.
                    showStatus(CacheState.PLAYING);
                    startAndBindService(playIntent);
                }
            }
        }
    }

    /**
     * With showPause true, the pause button shows and a tap on the controls area pauses. With
     * false it is the reverse.
     */
    private void updatePlayPauseButtons(boolean showPause) {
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
            // Tapping the controls area pauses while playing and plays otherwise
            controlsView.setOnClickListener(showPause ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same check as isCurrentTrackPlaying. The cache state is set to PAUSED before the PAUSE
     * command is sent, so the status reads paused even before the service broadcasts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Only a positive saved position is applied; 0 or none returns the seek bar and time to the
     * start.
     */
    private void restoreCachedProgress(String filename) {
        // Example: a saved progress of 90000 sets the bar to 90000 and the time text through
        // TimeFormatter.formatTime. A saved value of 0 or below resets to 0:00. A positive value
        // with no seek bar changes nothing.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else if (progress <= 0) {
                resetProgress();
            }
        }
    }

    /**
     * Lazy lookup of the total-time view; nothing is shown if the layout lacks it.
     */
    private void setTotalTime(String display) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(display);
        }
    }

    private void setCurrentTime(String display) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(display);
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    private void hideDownloadProgress() {
        // Hidden whenever the shown file is not downloading, and after a download ends, is
        // cancelled or fails.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Draws everything for one track: header texts, artist row, status, duration, restored
     * progress, menus and playback state. trackIndex changes only when the playlist has an item at
     * track, so a bad index leaves the previous track shown.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String title = item.title;
                String description = item.description;
                String dateStr = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units. An unparsable one is shown as stored.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
                    // x_of_y string.
                    String trackOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackOf);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateStr);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description becomes the no_description text, while an empty one is
                    // shown as is.
                    if (description == null) description = getString(R.string.no_description);
                    descriptionView.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, line and text are shown together or hidden together,
                // depending on whether the artist is non-empty.
                String artistText = item.artist != null ? item.artist : "";
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                String uri = item.uri;
                refreshStatus(item.uri);
                // The download bar stays only while this file is downloading; a new track never
                // inherits another file's bar.
                if (getCacheStatus(uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Example: a duration of 1800 seconds sets a seek bar max of 1800000. A zero or
                // negative duration leaves the previous max and total time in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // Duration is in seconds, the seek bar in milliseconds
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Order matters: cached progress is applied first. refreshPlaybackUi then calls
                // updateSeekBar when this track is playing, which replaces it with the live
                // position.
                restoreCachedProgress(uri);
                updateGotoItem();
                updateDownloadMenuItems();
                refreshPlaybackUi();

                getActivityTitleForAnalytics();
                // The analytics category carries the section name resolved from sectionId, and the
                // label is the episode title.
                FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, sectionId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Toggles and invalidates only when the visibility really changes, so repeated updates do not
     * rebuild the menu each time.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label from getLabel.
     */
    private void showStatus(CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheState.STOPPED ||
                    state == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Collects changes and invalidates the menu once, and only if at least one item flipped.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && audioCacheService.isCached(filename) == false;
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(filename);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isQueuedOrDownloading(filename);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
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
     * Does nothing while the cache service is unbound, leaving the old status text.
     */
    private void refreshStatus(String filename) {
        if (audioCacheService != null) {
            CacheState newState = audioCacheService.getState(filename);
            showStatus(newState);
        }
    }

    /**
     * Handles AudioService broadcasts. It is registered in onStart and unregistered in onStop, so
     * it runs only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int serviceType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem serviceItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // Only state changes from the podcast player (type 2) on this screen's track
                // count. Anything else means the shown track is not playing, so the else branch
                // gives it an idle look.
                if (serviceType == 2 &&
                        playlist != null && serviceItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        serviceItem.isSameAs(playlist.getCurrentItem())) {

                    // stateStr must name a PlaybackState constant; Enum.valueOf throws otherwise.
                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateStr);

                    // The play/pause swap comes before the branches, so even the Preparing and
                    // unknown states that return early update the buttons.
                    updatePlayPauseButtons(serviceState == AudioService.PlaybackState.Playing);

                    CacheState destState;
                    if (serviceState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String url = getCurrentFile();
                        destState = resolveCacheStatus(url, CacheState.PLAYING);
                    } else if (serviceState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        destState = CacheState.PAUSED;
                    } else if (serviceState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String url = getCurrentFile();
                        destState = resolveCacheStatus(url, CacheState.STOPPED);
                    } else if (serviceState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null &&
                                    item.isRemote() &&
                                    (audioCacheService == null ||
                                            audioCacheService.isCached(item.uri) == false)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else return;
                    showStatus(destState);

                    // After Playing, the goto item is rechecked. Here the playlist's current index
                    // equals trackIndex, so it ends hidden.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. For the shown file the value drives the
                // bar and is also stored as cached progress, so it survives leaving the screen.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int timePos = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(timePos);
                        setCurrentTime(TimeFormatter.formatTime(timePos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, timePos);
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 when the extra is missing, and showTrack then draws nothing.
                int newSelectedTrack = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Only redraws when the service moved, in this playlist, to a different index than
                // the one shown.
                if (newSelectedTrack != trackIndex && isPlaylistActive()) {
                    showTrack(newSelectedTrack);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // An error is shown only while the audio service is bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
        
    }

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Handles FileDownloader broadcasts for the shown file only, and each handled action ends by
     * refreshing the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // Without a known total, only the byte count is shown and the bar is left as
                    // it was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(
                                context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are long, but ProgressBar takes int, so both are passed
                        // through TimeFormatter.toProgressUnits first. The bar hides itself once
                        // progress reaches total.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // Example: progress 512 of a total of 1024 units keeps the bar
                            // visible, while 1024 of 1024 hides it.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(
                                context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    // A non-empty message is shown through the error_message text; otherwise the
                    // generic ERROR label appears.
                    String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Apart from LOADED, each action applies only when the
     * named uri is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    // LOADED carries a cache file name, not a uri. Either of the two files this
                    // screen selects or preloads triggers a menu refresh.
                    if (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals("Podcast12323_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null) {
                    if (filename.length() > 0 &&
                            filename.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null) {
                    if (filename.length() > 0 &&
                            filename.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showStatus(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null)  {
                            // Keep the current playback position for the downloaded file
                            int currentProgress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (currentProgress != -1) {
                                audioCacheService.setProgressState(filename,
                                        currentProgress, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(filename, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null) {
                    if (filename.length() > 0 &&
                            filename.equals(getCurrentFile())) {

                        // The deleted notice is temporary. After 4500 ms the runnable restores
                        // PLAYING, PAUSED or the cache state, then refreshes the menu items.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Show the regular status again after a while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast12323_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null) {
                    if (filename.length() > 0 &&
                            filename.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null) {
                    if (filename.length() > 0 &&
                            filename.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showStatus(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    String newStateStr = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (newStateStr != null) {
                        // newStateStr must name a CacheState constant; Enum.valueOf throws
                        // otherwise.
                        CacheState newState = CacheState.valueOf(newStateStr);
                        showStatus(newState);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread; it runs the delayed status restore after a
     * deletion.
     */
    private final Handler handler = new Handler();
    /**
     * blinkOn flips on every tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkOn;

    /**
     * Ticks do nothing until setCurrentTime has looked up currentTimeView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Leaves the time visible, whichever phase the blinking stopped in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs currentTimeView to be found already; until setCurrentTime runs once, blinking does not
     * start.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Resets the seek bar and the current time display. */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service is prepared on this track, max and
     * position come from the service; otherwise the cached progress is used. The method then
     * installs the seek listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int serviceCurrentIndex = audioService.currentIndex;
            final boolean trackMatches = playlistMatches && serviceCurrentIndex == trackIndex;
            if (audioService.isPrepared() && trackMatches) {
                seekBar.setMax(audioService.getDuration());
                int timePos = audioService.getPosition();
                if (timePos > 0) {
                    seekBar.setProgress(timePos);
                    setCurrentTime(TimeFormatter.formatTime(timePos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Example: a service duration of 0 leaves the total time at 0:00.
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatTime(duration);
                }
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    // Keep updating the seek bar every second while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not live: the cached progress for the shown uri is displayed. Without a cache
                // service or an item, the bar resets but the time text is left as it was.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    String uri = item.uri;
                    int timePos = audioCacheService.getProgress(uri);
                    if (timePos > 0) {
                        seekBar.setProgress(timePos);
                        setCurrentTime(TimeFormatter.formatTime(timePos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Seeks in the service only when it plays this track, but always updates the time text
            // and cached progress. A position picked while idle therefore becomes the start point
            // that getSeekPosition hands to playTrack.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        int currentIndex = audioService.currentIndex;
                        final boolean trackMatches = playlistMatches && currentIndex == trackIndex;

                        if (trackMatches) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

            });
            // Pause shows only when the service is playing and this is its track.
            updatePlayPauseButtons(audioService.isPlaying() && trackMatches);
        }
    }
    /**
     * Reschedules itself every 1000 ms while the service plays. Pausing or stopping ends the
     * chain, and updateSeekBar starts it again when playback is next refreshed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                // While paused it still updates once from the service position, then stops
                // rescheduling.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = audioService.currentIndex;
                    boolean trackMatches = playlistMatches && currentIndex == trackIndex;
                    if (trackMatches) {
                        int timePos = audioService.getPosition();
                        if (timePos > 0) {
                            seekBar.setProgress(timePos);
                            setCurrentTime(TimeFormatter.formatTime(timePos));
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
        }
    };
}
