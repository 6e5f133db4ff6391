/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. onStart loads the playlist, binds to AudioService
 * and AudioCacheService and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters them, so the service fields can only be used between those two calls.
 * showTrack is the central path: it sets trackIndex, fills the text views, restores the saved
 * position and syncs the menus and play state. The service callbacks and the broadcasts compare
 * the service's playlist and currentIndex with trackIndex before they touch the seek bar or the
 * status, so playback of another track leaves this screen alone.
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
 * Detail screen for a single episode. The base activity builds the toolbar and menus and calls
 * back into the overrides below. All playback goes through AudioService, and all download state
 * comes from AudioCacheService.
 */
public class Podcast13701_Episode extends MivorioActivity {

    /**
     * Ids used only for context menu items. addMenuItem looks each id up before adding it, so
     * overlapping conditions in onCreateContextMenu cannot add the same entry twice.
     */
    private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUITEM_DOWNLOAD = 12;
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_STREAM = 14;
    private static final int MENUITEM_PLAY = 15;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REWIND = 18;
    private static final int MENUITEM_DELETE = 19;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * cacheBinding and audioBinding are set as soon as bindService is called, before the
     * connection arrives. They stop onStart from binding a second time, and they let onStop unbind
     * a binding that never connected.
     */
    private boolean cacheBinding;

    /**
     * True only after onServiceConnected received a non-null service; cleared on disconnect and in
     * onStop.
     */
    private boolean audioBound;

    private boolean cacheBound;

    private boolean audioBinding;

    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and is set back to null after it is unregistered in onStop, so each is registered at
     * most once.
     */
    private FileDownloaderReceiver downloadReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * Index of the shown episode in playlist. It is -1 until showTrack accepts an index, and it is
     * saved under the key "Track" when the activity is recreated.
     */
    private int trackIndex = -1;

    /**
     * Either the shared playlist from Podcast13701_PlaylistManager or, after binding, the
     * service's own instance when isSamePlaylist reports a match.
     */
    private Playlist playlist;

    private AudioService audioService;

    private AudioCacheService cacheService;

    private TextView timeCurrentView;

    private SeekBar seekBar;

    private TextView timeTotalView;

    private TextView statusView;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private MenuItem gotoItem;

    private ProgressBar downloadProgress;

    /**
     * Starts false, and while it is false onCreateOptionsMenu removes the share item from the
     * menu.
     */
    private boolean shareEnabled = false;

    private View buttonsView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Flipped by each run of blinkRunnable; it says whether the next run shows or hides the
     * elapsed time.
     */
    private boolean blinkVisible;

    private BlinkTimer blinkTimer;

    /**
     * Tint for the play and pause icons and for the control text views. applyControlColor replaces
     * it, and this start value stays only when neither a palette color nor a theme text color is
     * found.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Background color for the controls and the header, stored by onToolbarSwatchReady whenever
     * the swatch is not -1.
     */
    private int swatchColor = 0;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced in every onStart by the default play mode from the preferences. The play button and
     * the Play context item pass it to startPlayback, while the Stream item always passes STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stays -1 until onCreate resolves it; it is used only to name the podcast in the Show Track
     * analytics event.
     */
    int podcastId = -1;

    /**
     * Created along with the activity, so it posts to the thread that built the activity, and the
     * delayed status reset after a delete runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Static and shared by every instance. While it is false, the download items stay hidden in
     * the options menu and the context menu offers no download entries.
     */
    private static boolean canDownload;

    /**
     * A single listener instance that setPlayPauseVisible reuses when it swaps the click handler
     * of buttonsView.
     */
    private Podcast13701_Episode.PlayClickListener playListener = new Podcast13701_Episode.PlayClickListener();

    private Podcast13701_Episode.PauseClickListener pauseListener = new Podcast13701_Episode.PauseClickListener();

    /**
     * Connection for AudioService. When it connects, it reconciles this screen's playlist with the
     * one the service holds, so reopening the screen during playback shows the live state and does
     * not replace a queue that is in use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If that reference yields null,
            // audioBound stays false and nothing else runs, while audioBinding stays true until
            // onStop.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Runs before the playlist is reconciled, so at this point the seek bar shows live
            // values only if the service already holds this playlist and track.
            updateSeekBarUi();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. An empty service takes this playlist. An equal playlist replaces
                // ours, so both share the service's copy and its current index. A different
                // playlist is replaced only when it is not preparing, playing or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.state == AudioService.PlaybackState.Playing ||
                            servicePlaylist.state == AudioService.PlaybackState.Paused) {
                        // Another playlist is active in the service; leave it alone
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can set the go-to item for the
                // new playlist state.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Blinking starts only when the playlist's current track is the shown one, the
                    // service is paused and the service's item is the same item. A paused episode
                    // therefore blinks its elapsed time when the screen is reopened.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                // This item is paused in the service, so blink the elapsed time
                                startBlinking();
                            }
                        }
                    }
                }

            } else {
                // Adopt the service's playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, this screen takes the service's playlist only if it
                // was set by this player type and its className matches exactly or contains
                // classNameFragment.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // Example: with no playlist yet, a non-empty service playlist that was set by
                    // player type 2 and whose className equals this class name is adopted, and its
                    // current track is shown.
                    if (audioService.playerType == 2) {
                        String thisClassName = Podcast13701_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.className) ||
                                thisClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for AudioCacheService. When it connects, it points the service at the shared
     * cache file, preloads this podcast's file, and then refreshes the status, the saved position
     * and the download items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set before the null check, so onStop still unbinds when the service reference is
            // null.
            cacheBound = true;

            if (cacheService != null) {
                // These are the same two file names onStart selects when the service is already
                // bound, and the only names the LOADED branch of AudioCacheServiceReceiver reacts
                // to.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast13701_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // If the service is on this very track, updateSeekBarUi already shows the
                        // live position, so the saved progress is skipped rather than written over
                        // it.
                        boolean serviceOnThisTrack = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex) {
                                serviceOnThisTrack = true;
                            }
                        }

                        if (serviceOnThisTrack == false) {
                            restoreCachedProgress(item.uri);
                        }
                    }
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

    /**
     * Each run flips the elapsed-time view between visible and invisible. BlinkTimer, built in the
     * constructor with this runnable, decides when it runs.
     */
    private Runnable blinkRunnable = new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Refreshes the seek bar once a second while the service plays. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the loop, and updateSeekBarUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            boolean serviceOnThisPlaylist = false;
            // The position is copied only when the service holds this playlist and sits on
            // trackIndex. While the service plays another track, the loop keeps running without
            // changing the view.
            if ((audioService.isPlaying() || audioService.isPaused())) {
                if (playlist != null) {
                    serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                if (serviceOnThisPlaylist == true && audioService.currentIndex == trackIndex) {
                    int position = audioService.getPosition();
                    // A position of zero or less shows 0 and the text 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The timer is built here rather than in onCreate, so the null checks on blinkTimer pass from
     * the first lifecycle call on.
     */
    public Podcast13701_Episode() {
        super();

        blinkTimer = new BlinkTimer(blinkRunnable);

    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource, which the base activity uses when it
        // looks for a parent screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class. The layout holds the music_controls stub that onCreate fills.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers; it delivers
        // only broadcasts sent inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13701_activity_title);

        // Inflate the playback controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with episode_controls before any button lookup, because play, pause
        // and buttons are found by id afterwards. With NO_ID, the inflated view keeps the id from
        // its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not found yet, and setPlayPauseVisible repeats the
        // lookup. Both buttons and the buttons container open the same context menu on a long
        // press.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved from the activity name; the -1 check keeps a value that is already set.
        if (podcastId == -1) {
            podcastId =  ActivityIdResolver.resolve(this,"com.mivorio.dev430593.app473830.Podcast13701");
        }

        if (savedInstanceState != null) {
            // The saved index goes into trackIndex; onStart shows it once the shared playlist has
            // been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast13701_PlaylistManager.getSharedPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means there is no palette color yet, so the control color comes from the toolbar
        // theme until onToolbarSwatchReady supplies one.
        applyControlColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (blinkTimer != null) {
            // Stops blinking before the activity is destroyed.
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The header title is set whenever a menu exists. The entries below depend on the cache
        // and playback state of the shown track.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu has only its title, because every
        // entry depends on the cache state.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // isCached is true unless the shown item exists, is remote and is missing from the cache.
        // Example: a local file, or no item at trackIndex, counts as cached and gets the play
        // entries; a remote episode that is not cached gets the download and stream entries.
        boolean isCached = !(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()) == false);
        if (isCached) {

            if (audioService == null) {
                if (isCurrentTrackActive() == false || audioService.isPlaying() == false) {
                    addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                }


            } else {
                // Play appears unless this track is the one playing. Pause appears only while it
                // plays, and Stop while it plays or is paused.
                if (isCurrentTrackActive() == false || audioService.isPlaying() == false) {
                    addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                }

            }

        } else {

            // Downloadable
            if (canDownload == true && isDownloadable(getCurrentUri()) == true) {
                // The download entries need the static canDownload flag and a cache state other
                // than queued, downloading, downloaded or playing.
                addMenuItem(menu, MENUITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri()) == true) {
                // Cancel appears while the file is queued or downloading, whatever canDownload
                // says.
                addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream
            String url = getCurrentUri();
            if (cacheService != null) {
                CacheItem.CacheState state = cacheService.getState(url);
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. A QUEUED file can still be streamed.
                if (state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED) {
                    // We can stream this file
                    addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
                }
            }

            boolean isCurrentTrack = isCurrentTrackActive();
            if (isCurrentTrack == true && audioService.isPlaying() == true) {
                addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrack == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
                addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears once the seek bar is past zero, whether or not the service is on this
        // track.
        if (seekBar != null) {
            int position = seekBar.getProgress();
            if (position > 0) {
                addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
            }
        }

        // Delete is offered whenever the file is in the cache, in either branch above.
        if (cacheService.isCached(getCurrentUri())) {
            addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if no item with that id is present. Every item goes into group 0 with
     * order 0, so items keep the order in which they are added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept in fields so onPrepareOptionsMenu, updateDownloadMenuItems and updateGotoMenuItem
        // can change visibility without searching the menu again.
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater, the menu and the flag true to finish building the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            case R.id.stop:

                // Stop is sent only when the service holds an equal playlist, so playback of
                // another playlist is not stopped from this screen.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.share:
                String name = "";
                String selectedUriName = "";
                String artist = "";
                String album = "";

                // The activity title is used when there is no playlist. With a playlist but no
                // item at trackIndex, the shared name is empty.
                name = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        artist = audioItem.artist;
                        album = audioItem.album;
                        selectedUriName = audioItem.title;
                        String pubDate = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // The parenthesis lists artist, album and an abbreviated date, in that
                        // order, from whichever are present. Example: title T, artist A, album B
                        // and no date give "T (A, B)" followed by a space and the item's uri. A
                        // date that DateParser cannot read adds nothing.
                        if (hasArtist || hasAlbum || hasDate) {
                            selectedUriName += " (";
                            if (hasArtist) {
                                selectedUriName += artist;
                                if (hasAlbum) {
                                    selectedUriName += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        selectedUriName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                            } else if (hasAlbum) {
                                selectedUriName += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        selectedUriName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    selectedUriName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            selectedUriName += ")";
                        }
                        selectedUriName += " ";
                        selectedUriName = selectedUriName + audioItem.uri;
                    }
                    name = selectedUriName;
                }
                // Starts any activity that accepts ACTION_SEND with plain text; the listening_to
                // string wraps the name built above.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item, which can differ from the shown track. The seek bar is reset only when the
                // shown track is the one in the service.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, which is reported with a toast.
                    int index = playlist.getCurrentIndex();
                    if (index == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        showTrack(index);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // With the cache service bound, the download request is direct; otherwise a
                // DOWNLOAD intent starts the service with autoplay off. Cancel has no intent path
                // and does nothing while the service is unbound.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Delete follows the same pattern as download: a direct call while bound,
                // otherwise a DELETE intent with the shown uri.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: when the service holds this playlist at index 4 and trackIndex is 2, the go-to
        // item shows. At index 2 or -1 it is hidden, and it is also hidden while no playlist or
        // service is present.
        if (gotoItem != null) {
            if (playlist == null || audioService == null) {
                gotoItem.setVisible(false);
            } else {
                boolean serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(serviceOnThisPlaylist && index != -1 && index != trackIndex);
            }
        }

        // With downloads disabled, the cache unbound or no playlist, all three download items are
        // hidden.
        if (canDownload == false || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {

            String url = getCurrentUri();


            AudioItem ai = playlist.getItem(trackIndex);
            // The inverse of isCached in the context menu: only a remote item that is not cached
            // can show the download or cancel items.
            boolean isDownloadable = (ai != null && ai.isRemote() && cacheService.isCached(url) == false);


            if (downloadItem != null) {

                downloadItem.setVisible(isDownloadable && isDownloadable(url));
            }

            if (cancelDownloadItem != null) {

                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url) == true);
            }

            if (deleteItem != null) {

                // Delete depends only on whether the file is cached, so it can show for local
                // items too.
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENUITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // The request code comes from RequestCodes.next, and the pending intent
                        // plays this track by index and title after the download. The download
                        // then runs with autoplay, either as a direct call or as a DOWNLOAD intent
                        // that carries the pending intent.
                        int requestCode = RequestCodes.next();
                        // Autoplay after the download goes through this pending intent. Each
                        // request code comes from RequestCodes.next, so separate
                        // pending intents stay distinct.
                        PendingIntent pendingPlayIntent = Podcast13701.createPendingPlayIntent(this, playlist, trackIndex, ai.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true, pendingPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        // Logs a Play analytics event for the download-and-play request.
                        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13701");
                    }
                }
                return true;
            case MENUITEM_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENUITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case MENUITEM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case MENUITEM_PLAY:
                // Play uses the preferred player type. Stream always passes STREAM, so it streams
                // even when the preference is to download first.
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13701");
                return true;
            case MENUITEM_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13701");
                return true;
            case MENUITEM_PAUSE:
                // Pause acts only when the service is on this track; pausePlayback checks the same
                // condition again.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENUITEM_STOP:
                // Like the Stop options item, this stops the service only when it holds an equal
                // playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENUITEM_REWIND:
                if (isPlaylistActive()) {
                    // Same steps as the Rewind options item.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Recomputes the three download items from the cache state and rebuilds the menu only when a
     * visibility changed. It is called after the cache connects, after showTrack and after cache
     * or download broadcasts. While onCreateOptionsMenu has not run, the items are null and
     * nothing changes.
     */
    private void updateDownloadMenuItems() {
        // Without the cache service or a playlist, every visible download item is hidden.
        if (cacheService == null || playlist == null) {

            boolean changed = false;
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
            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        boolean changed = false;

        String url = getCurrentUri();

        AudioItem ai = playlist.getItem(trackIndex);
        // Example: a remote item in state QUEUED is not cached, so the flag is true. Cancel shows,
        // and download stays hidden because isDownloadable(url) rejects QUEUED.
        boolean isDownloadable = (ai != null && ai.isRemote() && cacheService.isCached(url) == false);

        if (downloadItem != null) {
            boolean visible = isDownloadable && isDownloadable(url);
            if (downloadItem.isVisible() != visible) {
                downloadItem.setVisible(visible);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = isDownloadable && isQueuedOrDownloading(url);
            if (cancelDownloadItem.isVisible() != visible) {
                cancelDownloadItem.setVisible(visible);
                changed = true;
            }
        }
        if (deleteItem != null) {
            boolean visible = cacheService.isCached(getCurrentUri());
            if (deleteItem.isVisible() != visible) {
                deleteItem.setVisible(visible);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling; both end the activity.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is loaded only when none is held yet, so a playlist adopted from the
        // service is kept.
        if (playlist == null) {
            playlist = Podcast13701_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            int trackIndex;
            // A trackIndex restored from saved state or set earlier wins; the intent's TRACK_INDEX
            // is read only when no index is set, and -1 shows nothing.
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

        // Default play mode from the preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already binding. The START intent carries player type
        // 2. The audio service is bound here but not started, unlike the cache service.
        if (audioBound == false && audioBinding == false) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }
        if (cacheBound == false && cacheBinding == false) {
            cacheBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_WAIVE_PRIORITY keeps this binding from raising the service's
            // scheduling priority.
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound == true) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast13701_cache.dat");
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered right after it is created. onStop unregisters it and sets
            // the field to null, so the next onStart registers a fresh one.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Refreshes the seek bar. It returns early while the audio service is unbound, and the
        // connection callback calls it again once the service connects.
        updateSeekBarUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before unbinding, so the cacheService reference is still set when it is passed
        // along.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds whenever a bind was requested, including one still pending, and then resets both
        // flags so the next onStart binds again.
        if (audioBound || audioBinding) {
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

        // Cleared so that the next use looks the view up again. timeCurrentView, timeTotalView and
        // the buttons keep their references.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        super.onSaveInstanceState(outState);

        // Read back in onCreate as the starting trackIndex.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls see the new extras. The shared playlist
            // replaces the current one only when it exists, and an index other than -1 is shown at
            // once.
            setIntent(intent);
            Playlist plist = Podcast13701_PlaylistManager.getSharedPlaylist();
            if (plist != null) {
                playlist = plist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13701_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteSwatchColor) {
        // -1 means there is no swatch. The backgrounds stay unchanged, but the palette color is
        // still passed on to applyControlColor.
        if (swatchColor != -1) {
            // Store this away for later use
            this.swatchColor = swatchColor;

            LinearLayout sourceButtons = (LinearLayout) findViewById(R.id.music_controls);
            if (sourceButtons != null) {
                sourceButtons.setBackgroundColor(this.swatchColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.swatchColor);
            }
        }

        applyControlColor(paletteSwatchColor);
    }

    /**
     * Resolves the tint, then applies it to the play and pause icons with SRC_IN, which keeps each
     * icon's shape and replaces its color, and to the status, time, track and date texts. Views
     * missing from the layout are skipped.
     */
    private void applyControlColor(int paletteSwatchColor) {

        // Without a palette color, take the control color from the toolbar theme
        if (paletteSwatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and controlColor keeps its
            // previous value.
            if (themeId != 0) {
                paletteSwatchColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeId));
                controlColor = paletteSwatchColor;
            }
        } else {
            controlColor = paletteSwatchColor;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(controlColor);
        }

        TextView time = (TextView)findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(controlColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(controlColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(controlColor);
        }
    }

    /**
     * Returns without any change when the playlist is null or has no item at index, so trackIndex
     * keeps its old value on an index with no item.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;

        String dateStr = "";
        // A parsed date is shown as time relative to now, with minute resolution and abbreviated
        // month and units. A date DateParser cannot read is shown as given, and no date at all
        // hides the view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (date != null) {
                dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                dateStr = item.date;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        TextView track = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Example: index 0 in a 12-item playlist fills x_of_y with 1 and 12.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (track != null) {
                track.setText(text);
                track.setVisibility(View.VISIBLE);
            }
        } else {
            if (track != null) {
                track.setVisibility(View.GONE);
            }
        }
        TextView date = (TextView)findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (date != null) {
                date.setText(dateStr);
                date.setVisibility(View.VISIBLE);
            }
        } else {
            if (date != null) {
                date.setVisibility(View.GONE);
            }
        }
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionText.setText(description);
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        // A null artist is treated as empty, which hides the heading, the separator line and the
        // text together.
        String artist = item.artist != null ? item.artist : "";
        if (artist.length() > 0) {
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

        updateStatus(item.uri);

        // The download progress bar stays visible only while this file is downloading.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Example: a duration of 95 sets the seek bar max to 95000, and the total time text comes
        // from formatDuration(95). With a duration of 0, the max and the total text keep their
        // previous values.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restores the saved position. syncPlaybackState, which runs next, refreshes it from the
        // service only while this track plays.
        restoreCachedProgress(item.uri);

        updateGotoMenuItem();
        updateDownloadMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")", "Show Track", title);
    }

    private void startPlayback(PlayerType playerType) {
        // isValidIndex must succeed first; an index that is out of range or unset starts nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service is given this playlist and made active before any PLAY intent, so the
        // TRACK_INDEX in that intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        Intent intent;
        int seekTo;

        // The order of the branches matters. Local, bundled and live-stream items play at once.
        // Items that cannot be downloaded do nothing. Cached files play from the cache. Stream
        // mode plays while the file is uncached. Anything else is downloaded first.
        if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
            // Local items play directly
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            // The start position is the current seek bar value, and it is also saved as this
            // file's progress so the position is kept for the next start.
            seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        // Past the first branch only remote items continue; any other item returns without a
        // message.
        if (item.type.isLiveStream() || !item.isRemote()) {
            return;
        }

        // Every remaining branch needs the cache state, so an unbound cache ends here with a
        // toast.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.isCached(item.uri)) {
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            cacheService.setProgress(item.uri, seekTo);
            // The status is STREAMING when the service is already streaming this very uri,
            // otherwise PLAYING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }

        if (playerType == PlayerType.STREAM) {
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            cacheService.setProgress(item.uri, seekTo);
            // The status is PLAYING when the service already plays this uri from the cache,
            // otherwise STREAMING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBindService(intent);
            return;
        }

        // Otherwise download the file first and play it from the cache
        if (isDownloadable(item.uri)) {
            // Reached only in download mode. The position is saved, then download(uri, true) is
            // asked to fetch the file with autoplay, and a false result shows an error toast.
            // Without external storage a different toast appears, and an empty uri does nothing.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(item.uri, getSeekPosition());
                    if (!cacheService.download(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pausePlayback() {
        // Nothing is sent while the service is on another playlist or track. Otherwise the cache
        // state is set to PAUSED first, then a PAUSE intent goes to the service.
        if (audioService != null && playlist != null) {
            boolean serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (serviceOnThisPlaylist && audioService.currentIndex == trackIndex) {

                if (cacheService != null) {
                    String fileUri = getCurrentUri();
                    cacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Seek bar progress, or 0 when the seek bar view is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * A null or empty uri never matches, so the empty fallback of getCurrentUri cannot match a
     * broadcast without a file.
     */
    private boolean isCurrentFile(String uri) {
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
            return true;
        }
        return false;
    }

    /**
     * Compares against the playlist's own current index, so it can be true even while the service
     * holds another playlist.
     */
    private boolean isCurrentTrack() {
        if (playlist != null) {
            return playlist.getCurrentIndex() == trackIndex;
        }
        return false;
    }

    /**
     * True only when the service holds an equal playlist and its currentIndex is the shown track.
     */
    private boolean isCurrentTrackActive() {
        if (audioService != null && playlist != null) {
            boolean serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            return (serviceOnThisPlaylist && audioService.currentIndex == trackIndex);
        }
        return false;
    }

    private void updateGotoMenuItem() {
        if (gotoItem != null) {
            boolean visible = gotoItem.isVisible();
            // Visible when the service is bound and holds this playlist, a track is shown, and the
            // playlist's current track is another one. The menu is rebuilt only when the
            // visibility changes.
            boolean isVisible = ((audioService != null && trackIndex != -1 && isPlaylistActive() && isCurrentTrack() == false));

            if (visible != isVisible) {
                gotoItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            // Equality is decided by isSamePlaylist, not by identity, so a playlist the service
            // rebuilt still counts as this one.
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isSame) {
                return true;
            }
        }

        return false;
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        // True only while the cache reports DOWNLOADING; false while the cache is unbound.
        return getCacheState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = getCacheState(uri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * PAUSED, STREAMING, NONE and any other state outside the four listed count as downloadable;
     * false while the cache is unbound.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = getCacheState(uri);
        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    private CacheItem.CacheState getCacheState(String uri) {
        if (cacheService != null) {
            return cacheService.getState(uri);
        }
        // Returns NONE while the cache is unbound, which every caller treats as having no cache
        // entry.
        return CacheItem.CacheState.NONE;
    }

    /**
     * Brings the buttons, the blinking and the status in line with the service after a track is
     * shown. The same mapping runs in AudioServiceReceiver for STATE_CHANGED broadcasts. When the
     * shown track is not in the service, play is shown, blinking stops and the status is left as
     * it was.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        if (!isCurrentTrackActive()) {
            setPlayPauseVisible(false);
            stopBlinking();
            return;
        }

        setPlayPauseVisible(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {

            updateSeekBarUi();

            stopBlinking();

            String playUri = getCurrentUri();
            setStatusState(resolveCacheState(playUri, CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {

            startBlinking();

            setStatusState(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {

            resetProgress();

            stopBlinking();

            String playUri = getCurrentUri();

            setStatusState(resolveCacheState(playUri, CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            AudioItem item;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || cacheService.isCached(item.uri) == false)) {
                    // Buffering is shown only for a remote file that is not cached; local or
                    // cached files keep their current status while preparing.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * The cache state wins unless it is NONE. Example: a downloaded file that plays shows
     * DOWNLOADED, while a file with no cache entry shows the passed PLAYING or STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String playUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState;
        if (cacheService != null) {
            // See if it's cached
            cacheState = cacheService.getState(playUri);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }

        return defaultState;
    }

    /**
     * Starts the service with the intent and also binds with it when not bound yet. When already
     * bound, only the seek bar is refreshed; otherwise the connection callback refreshes it.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (audioBound == false) {
            audioBinding = true;
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarUi();
        }
    }

    /**
     * visible means playing: the pause icon shows, the play icon hides, and a tap on buttonsView
     * pauses. false reverses all three.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(visible ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            // Looked up again after onStop cleared the field.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Puts the saved position on the seek bar, or resets it to 0 and 0:00 when none is saved. Does
     * nothing while the cache is unbound.
     */
    private void restoreCachedProgress(String fileUri) {
        if (cacheService != null) {

            int progress = cacheService.getProgress(fileUri);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    private void updateSeekBarUi() {
        // Always looks the seek bar up again, since onStop clears the field. Live values are used
        // only when the service holds this playlist, is on trackIndex and is prepared; otherwise
        // the saved cache progress is shown.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        boolean serviceOnThisPlaylist = false;
        if (playlist != null) {
            serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        if (serviceOnThisPlaylist && audioService.currentIndex == trackIndex && audioService.isPrepared()) {
            // The max comes from the service's duration here, replacing the value showTrack
            // derived from the item's duration.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime > 0) {
                setTotalTime(TimeFormatter.formatTime(totalTime));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the progressUpdater loop, which keeps reposting itself while the service
                // plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (cacheService != null && item != null) {
                int progressInMilliseconds = cacheService.getProgress(item.uri);
                if (progressInMilliseconds > 0) {
                    seekBar.setProgress(progressInMilliseconds);
                    setCurrentTime(TimeFormatter.formatTime(progressInMilliseconds));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is set on every call. A drag by the user seeks the service only when it
        // is on this track, but while the audio service is bound the time text and the saved cache
        // progress follow the drag in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {

                        boolean serviceOnThisPlaylist = false;
                        if (playlist != null) {
                            serviceOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        }

                        if (serviceOnThisPlaylist && audioService.currentIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // noop
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // noop
            }
        });

        // Shows pause only when the service is playing this exact track.
        setPlayPauseVisible(audioService.isPlaying() && serviceOnThisPlaylist && audioService.currentIndex == trackIndex);
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only once the time view has been found, and sets the view visible so that
     * stopping mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The shown item's uri, or an empty string when there is no playlist or no item at trackIndex.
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

    private void updateStatus(String uri) {
        if (cacheService != null) {
            setStatusState(cacheService.getState(uri));
        }
    }

    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY show an empty status; every other state shows its own label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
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
     * Pauses the shown track through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {}

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preferred player type and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {}

        @Override
        public final void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast13701");
        }
    }

    /**
     * Handles FileDownloader progress, cancel and error broadcasts, and acts only when FROM_URI
     * equals the shown track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows bytes done of the total, and the bar
                    // uses toProgressUnits of both values; once progress reaches the total, the
                    // bar hides. With a total of 0 or no total, only the bytes done are shown.
                    if (totalBytes > 0) {
                        String statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusText);
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int totalSeconds = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSeconds);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < totalSeconds ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String statusText = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusText);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the label of the ERROR state is shown.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String statusText = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(statusText);
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Every branch except LOADED acts only when the uri in the
     * broadcast is the shown track's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheLoaded = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (cacheLoaded != null) {
                    // Either selected cache file finishing loading can change the cache state of
                    // the shown file, so the download items are recomputed.
                    if (cacheLoaded.equals("audio_cache.dat") ||
                            cacheLoaded.equals("Podcast13701_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A finished download, or a file already in the cache, hides the progress
                        // bar, refreshes the menu and shows DOWNLOADED.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        if (playlist != null && fromUri != null && cacheService != null) {
                            // -1 means there is no service position on this track; then only the
                            // DOWNLOADED state is stored.
                            int progress = -1;
                            // When this track is active in the service, its position is stored
                            // together with DOWNLOADED; otherwise only the state changes.
                            if (isCurrentTrackActive()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The deleted message stays for 4500 milliseconds. Then the status is
                        // rebuilt from the service's play state, or from the cache state, and the
                        // download items are refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusState(cacheService.getState(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getState(getCurrentUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast uses the activity as its context, not the receiver's context.
                        Toast.makeText(Podcast13701_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String statusText = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusText);
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the uri in FILE, not FROM_URI. STATUS must be the name of a
                // CacheState constant, because valueOf throws on any other name.
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            setStatusState(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts for state, position, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                boolean isSameItem = false;
                // A state change is applied only for a player type 2 broadcast whose item is the
                // playlist's current item while that current index is the shown track. Any other
                // broadcast, or no playlist, resets the progress, shows play and stops blinking.
                if (playerType == 2 && playlist != null && item != null) {
                    isSameItem = (playlist.getCurrentIndex() == trackIndex
                            && item.isSameAs(playlist.getCurrentItem()));
                }

                if (!isSameItem) {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlinking();
                    return;
                }
                // STATE must name a PlaybackState constant; valueOf throws on null or on an
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);

                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBarUi();

                    stopBlinking();

                    String playUri = getCurrentUri();
                    setStatusState(resolveCacheState(playUri, CacheItem.CacheState.PLAYING));
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();

                    setStatusState(CacheItem.CacheState.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {

                    resetProgress();

                    stopBlinking();

                    String playUri = getCurrentUri();
                    setStatusState(resolveCacheState(playUri, CacheItem.CacheState.STOPPED));
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() && (cacheService == null || cacheService.isCached(trackItem.uri) == false)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // The go-to item is refreshed only when playback starts.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoMenuItem();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Matches by file uri, not by index, and stores the reported position as this
                // file's saved progress as well as showing it.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // When a different index arrives while the service holds an equal playlist, the
                // screen follows the service to that track; showTrack ignores an index with no
                // item.
                if (trackIndex != Podcast13701_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

}
