/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * share, download, cancel a download or delete the cached audio. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * every service reference can be null outside that window and each helper checks for it. The
 * episode on screen is trackIndex within playlist: loadTrack fills the views, and most checks
 * compare that index and playlist with the service's playlist and current index before applying
 * playback state here. Playback commands reach AudioService as start intents with action strings,
 * while cache work goes through the bound AudioCacheService or, when it is not bound, through a
 * start intent to it. Broadcasts from the player, the downloader and the cache update the status
 * text, seek bar, play/pause buttons and menu visibility.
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

import com.mivorio.dev430593.app473830.AudioService.PlaybackState;
import com.mivorio.dev430593.app473830.CacheItem.CacheState;

import java.util.Date;

public class Podcast30485_Episode extends MivorioActivity {

    /**
     * Download settings
     */
    private static boolean downloadEnabled = false;

    /**
     * -1 means not resolved yet; onCreate fills it through ActivityIdResolver, and loadTrack uses
     * it to build the analytics category name for each shown track.
     */
    int categoryId = -1;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Null until onStart, onNewIntent or the audio connection supplies one. The audio connection
     * can swap in the service's own object when it reports the same playlist, so the current index
     * is then shared with the player.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * audioBinding is set as soon as bindService is called and audioBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean audioBound, audioBinding;
    private AudioCacheService audioCacheService;

    /**
     * Same two-flag scheme as the audio service: binding set at bindService in onStart, bound set
     * in cacheConnection, both cleared in onStop.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Index of the shown item in playlist, -1 when none is shown. It is saved under "Track" and
     * compared with the service's currentIndex to decide whether service state belongs to this
     * screen.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Cached from onCreateOptionsMenu and null until the menu exists, so every updater checks them
     * before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private ImageButton playButton, pauseButton;
    private View buttons;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Default for play taps and for context item 15; onStart replaces it with the default play
     * mode from PodcastPreferences. Context item 14 always streams regardless of this value.
     */
    private PlayerType startMode = PlayerType.STREAM;
    /**
     * Looked up lazily by hideDownloadProgress and the downloader receiver.
     */
    private ProgressBar downloadProgress;

    /**
     * Lazy lookup. Callers often call this only for its side effect and then use the field seekBar
     * directly, which works because this assigns it; onStop clears the field so the next call
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The container's click target follows the state: while playing it pauses, otherwise it plays.
     * Example: playing=true hides play, shows pause and points buttons at pauseClickListener.
     * Views are looked up on demand, so this works before onCreate's wiring has run.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }

        if (buttons != null) {
            buttons.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Built with no Looper argument, so it posts to the thread that created the activity; the
     * DELETED handler uses it to restore the status text after a delay.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Flipped by the blinker on each tick to alternate the current-time label between shown and
     * hidden.
     */
    private boolean labelVisible;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * False while the cache service is unbound. Otherwise it is false only for QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so a file that is STREAMING or PAUSED can still be
     * offered for download.
     */
    private boolean canDownload(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(currentFile);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    /**
     * True only in the DOWNLOADING state; QUEUED counts as false here, unlike in
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(currentFile);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Decides whether cancel is offered, covering both a download waiting in the queue and one in
     * progress; false while unbound.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(currentFile);
        return state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING;
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
     * trackIndex is out of range, so callers never get null from here.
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
     * Null and empty never match, so a broadcast without a file cannot be taken for an empty
     * screen, where getCurrentFile returns an empty string.
     */
    private boolean isCurrentFile(String currentFile) {
        return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile()));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared parentChecker using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {

            // Item 14 always streams, whatever default play mode the preferences hold.
            case 14:
                playEpisode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30485");

                return true;

            case 15:
                // Item 15 plays in the preferred mode read in onStart, so it may stream or start a
                // download.
                playEpisode(startMode);

                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30485");

                return true;

            case 16:
                // Pauses only when the player is on this playlist and this index; otherwise the
                // item does nothing but is still consumed.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // A STOP intent is sent only when the player holds this playlist, so playback
                // started from another list is left running.
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistActive()) {

                    // audioService is non-null here because isPlaylistActive checked it. The
                    // stored cache progress is reset for the playlist's current item, while the
                    // bar and time label reset only when the player is on the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                audioCacheService.setProgress(item.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            // Download and play: a play PendingIntent is made for the shown track and handed to
            // the cache, which can fire it once the download is done.
            case 11: {
                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {

                        // A new request code for each PendingIntent keeps it distinct from earlier
                        // ones that would otherwise match and be reused.
                        int code = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast30485.getPlayPendingIntent(this, playlist, trackIndex, item.title, code);

                        if (audioCacheService != null) {
                            // The two booleans passed to downloadFile are used as given; the
                            // intent fallback below asks for the same thing through AUTOPLAY=true
                            // and AUTOPLAY_INTENT.
                            audioCacheService.downloadFile(
                                    getCurrentFile(),
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            // Fallback while the cache service is unbound: a DOWNLOAD start intent
                            // carrying the uri, the autoplay flag and the pending intent.
                            intent = new Intent(
                                    "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);

                            this.startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30485");
                    }
                }

                return true;
            }

            // Item 12 downloads without playing: AUTOPLAY is false and no pending intent is sent.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }

            // Cancel only works through the bound cache service; there is no intent fallback, so
            // while unbound the item does nothing.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            // Delete goes through the bound service or, when unbound, through a DELETE start
            // intent carrying the uri.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    this.startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so setContentView has been applied before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30485_activity_title);

        // The controls layout is put into the stub. With the inflated id set to View.NO_ID, the
        // inflated root keeps its own layout id instead of taking the stub's.
        ViewStub music_controls = findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.episode_controls);
            music_controls.setInflatedId(View.NO_ID);
            View view = music_controls.inflate();
            if (view == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Play and pause get click listeners, and play, pause and their container are all
        // registered for the context menu, so a long press on any of them opens
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }
        if (buttons != null) {
            registerForContextMenu(buttons);
        }

        if (categoryId == -1) {
            categoryId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast30485");
        }

        // getInt returns 0 if "Track" is missing; onSaveInstanceState always writes it, so after a
        // restore this is the index last shown.
        if (savedInstanceState != null) {

            trackIndex = savedInstanceState.getInt("Track");

            // playlist is only set from onStart onward, so this reload and the intent lookup below
            // run only if it already holds a value; onStart loads the saved or intent index again
            // anyway.
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {

            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // The manager's current playlist replaces the field before the intent's
                // TRACK_INDEX is loaded; loadTrack ignores -1 or any other index with no item.
                playlist = Podcast30485_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout; onDelayedAdLoad does the same again.
        AdLoader.loadBanner(this, adHolder);

        /* handling volume change */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the toolbar theme attribute until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built from scratch on each long press, so it reflects the cache and player
        // state at that moment.
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without both the cache service and a playlist only the header is shown.
        if (audioCacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote item not yet cached. Cached and local items go to the
            // else branch and get plain play, pause and stop.
            boolean downloadable = (item != null && item.isRemote()) &&
                    !audioCacheService.isCached(getCurrentFile());
            if (downloadable) {
                // Download entries need the static downloadEnabled flag as well as a state that
                // canDownload accepts.
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. Example: QUEUED still allows streaming while the
                // download waits.
                boolean canStream = false;
                String currentFile = getCurrentFile();
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getState(currentFile);
                    canStream = state != CacheState.STREAMING &&
                            state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED &&
                            state != CacheState.PLAYING &&
                            state != CacheState.PAUSED;
                }

                if (canStream) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the player on this track and actually playing; stop also accepts
                // paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar has moved past 0. It reads the seekBar field as
            // it stands, so it is skipped if the bar has not been looked up since the last onStop.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete appears for any cached file, whichever branch was taken above.
            if(audioCacheService.isCached(getCurrentFile())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * findItem checks the id first, so an id already in the menu is not added twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int text) {
        if(menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The menu items that later code shows and hides are fetched right after inflation;
        // onPrepareOptionsMenu and updateMenuItems work on these references.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache the menu items we need to manipulate
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the item is pinned to the toolbar and gets the share icon; with it off,
        // the item is removed.
        if(shareEnabled) {
            //Style share button
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Chain up to super class
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same holder after the superclass's delayed-ad step.
        super.onDelayedAdLoad();

        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adHolder);
    }

    @Override
    public void onDestroy() {
        // Receivers and bindings are released in onStop, not here.
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            // Keep track of the latest intent that was launched with this activity
            this.setIntent(intent);

            // Take over the current playlist, if there is one
            Playlist playlist = Podcast30485_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                // The manager's playlist replaces the field only when there is one; a null result
                // keeps the playlist already shown.
                this.playlist = playlist;
            }

            // Get the track index from the calling intent
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the shown track stays as it was.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds "title (artist, album, date) uri", leaving out whatever is missing. Example:
            // title "Ep", artist "A", album "B", no date gives "Ep (A, B)" then a space and the
            // uri.
            case R.id.share:

                String message = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out, but the
                                    // brackets stay; a date-only item whose date fails to parse
                                    // gives "Ep () " followed by the uri.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;

                        message = title;
                    }
                    // With a playlist, the share text becomes the composed message, or empty if
                    // trackIndex has no item; without a playlist the window title is shared
                    // instead.
                    activityTitle = message;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is passed through the listening_to format string and sent as a
                // plain-text ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                return true;

            case R.id.stop:
                // Same rule as context item 17: stop is sent only when the player holds this
                // playlist.
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {

                    // Same steps as context item 18: seek the player to 0, reset the stored
                    // progress of the playlist's current item, and reset the bar only if the
                    // player is on the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            // Same as context item 12: download without autoplay, by a direct call or a start
            // intent.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // As with context item 13, cancel has no fallback while the cache is unbound.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    this.startService(intent);
                }
                return true;
            }

            case R.id.goto_current_track: {

                message = "";

                if (playlist != null) {

                    // Jumps to the playlist's current index; -1 means nothing is current and a
                    // toast explains why.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences:
                // Opens PodcastPreferences; the default play mode set there is read again in the
                // next onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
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

        // Should we show the goto current track menu item?
        if (gotoTrackItem != null) {
            // Go-to-track is shown only when the player holds this playlist, it has a current
            // index, and that index is not the one shown.
            if (playlist != null && audioService != null) {
                boolean canGo = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(canGo && index != -1 && index != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download, cancel and delete items are hidden unless downloadEnabled is set and both
        // the cache service and a playlist are present.
        if (downloadEnabled && audioCacheService != null && playlist != null) {

            String currentFile = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote()) &&
                    !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                // Delete is limited to remote items that are cached, whether or not downloads are
                // possible right now.
                deleteItem.setVisible((item != null && item.isRemote()) && audioCacheService.isCached(getCurrentFile()));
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
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // trackIndex is written after the superclass, and onCreate reads it back under the same
        // "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps a playlist set by onNewIntent and only falls back to the manager's current
        // playlist when none is set.
        if (playlist == null) {
            playlist = Podcast30485_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;
            // A saved or already shown index takes priority over the launching intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        startMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag stops a second bind while one is pending. The START intent carries
        // PLAYER_TYPE 2, the same value the receivers and audioConnection check for.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises the bound service's importance while this screen is
            // bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When the service is already bound, the cache files are selected and preloaded again
            // here, as cacheConnection does on connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast30485_cache.dat");
        }

        // Each receiver is registered only if its field is null; onStop nulls them, so every start
        // registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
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
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Does nothing useful until audioService is set; on a fresh bind, audioConnection calls it
        // again once the service is connected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save request is made before the cache reference is cleared below, since it is passed
        // in.
        AudioCacheService.requestSave(this, audioCacheService);
        // Started again when the next start reconnects to a paused service on this track.
        stopBlink();
        // Both flags are checked so that a bind still pending at stop is also unbound, and the
        // reference is dropped so no code uses an unbound service.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached view references are dropped; lazy lookups find them again, and progressUpdater
        // stops posting because it finds seekBar null.
        statusText = null;
        seekBar = null;
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference read; if that gives
            // null, the method returns without marking the service bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;

            audioBound = true;
            // The seek bar is refreshed right away now that the position and duration can be read.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty player takes this playlist; the same playlist means the service's
                // object is adopted so indexes are shared; a different one replaces the player's
                // list only when it is not preparing, playing or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    if (servicePlaylist.state != PlaybackState.Preparing &&
                            servicePlaylist.state != PlaybackState.Playing &&
                            servicePlaylist.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The options menu is rebuilt so go-to-track and the other items reflect the new
                // service.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the shown track is the playlist's current one, the player is paused and
                    // it holds the same item, the time label starts blinking to show the pause.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            AudioItem serviceItem;
                            AudioItem localItem = playlist.getCurrentItem();
                            if (localItem != null) {
                                serviceItem = audioService.getCurrentItem();
                                if (localItem.isSameAs(serviceItem)) {
                                    startBlink();
                                }
                            }
                        }
                    }
                }

            } else {
                // With no local playlist, the player's list is adopted only if it came from player
                // type 2 and its className equals this class or its classNameFragment is contained
                // in this class name; then its current index is loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    int playerType = audioService.playerType;
                    if (playerType == 2) {
                        String playerClassName = Podcast30485_Episode.this.getClass().getName();
                        if (playerClassName.equals(servicePlaylist.className) ||
                                playerClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and reference are cleared; audioBinding is left as it was, so
            // onStop may still call unbindService.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * True when the player holds this playlist at the shown index, whether it is playing, paused
     * or stopped; callers check isPlaying or isPaused separately.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    private boolean isPlaylistActive() {
        // Like isPlayingCurrentTrack but ignores which index the player is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceBound is set even if the reference is null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Both cache files are selected and preloaded on each connect; the LOADED
                // broadcast for either name later refreshes the menu.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast30485_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        // Stored progress is restored only when the player is not on this track;
                        // otherwise the player's live position from updateSeekBar takes priority.
                        boolean resetProgress = true;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentIndex == trackIndex) {
                                    resetProgress = false;
                                }
                            }
                        }

                        if (resetProgress) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Returns NONE while unbound, so callers can compare without a null check.
     */
    private CacheState getCacheStatus(String currentFile) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(currentFile);
        }

        return state;
    }

    /**
     * Uses the playlist's own current index rather than the player's, which is the same object
     * after audioConnection adopts the service's playlist.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Does nothing when there is no playlist or no item at index, so trackIndex only changes to a
     * valid item. The steps run in order: views, cache status, duration, stored progress, menus,
     * then player state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String name = item.title;
                String description = item.description;
                String album = "";

                String dateString = "";
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        // The date is shown relative to now with minute resolution and abbreviated
                        // units; a date DateParser cannot read is shown as its raw string.
                        dateString = DateUtils.getRelativeTimeSpanString(
                                d.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView nameText = findViewById(R.id.title_text);
                if (nameText != null) {
                    nameText.setText(name);
                }

                // Update current track indicator
                TextView trackNumberText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: index 0 of a 12-item playlist is formatted from 1 and 12.
                    String ofText = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());

                    if (trackNumberText != null) {
                        trackNumberText.setText(ofText);
                        trackNumberText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackNumberText != null) {
                        trackNumberText.setVisibility(View.GONE);
                    }
                }

                // Hide date
                TextView dateText = findViewById(R.id.date_text);
                // An empty date string hides the date row instead of showing a blank line.
                if (dateString == null || dateString.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artisTitle = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                // album is set to an empty string above and not changed, so this takes the else
                // branch and hides the artist heading, line and text.
                boolean hasAlbum = album.length() > 0;
                if (hasAlbum) {
                    if (artisTitle != null) {
                        artisTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(album);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artisTitle != null) {
                        artisTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                String currentFile = item.uri;
                // The status text reflects the cache state of the new file, and a download bar
                // left over from another file is hidden unless this file is downloading.
                refreshStatus(currentFile);

                CacheState state = getCacheStatus(currentFile);
                if (state != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                int duration = item.duration;
                // The bar's max is duration times 1000, e.g. 125 gives 125000, the scale the
                // positions from restoreProgress are set in; a duration of 0 or less leaves the
                // total and max as they were.
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax((duration * 1000));
                    }
                }

                restoreProgress(currentFile);

                updateGotoTrackItem();

                updateMenuItems();

                // After loading a track, the buttons, blink and status are brought in line with
                // the player in case it is already on this track.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                // The event category names this podcast's category, resolved from categoryId in
                // onCreate.
                FirebaseTracker.logEvent(
                        "Podcast (" + ActivityIdResolver.getName(this, categoryId) + ")",
                        "Show Track",
                        name);
            }
        }
    }

    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows the text its
            // getLabel gives.
            if (state == CacheState.STOPPED ||
                    state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Free text such as buffering, byte progress or error messages, as opposed to the state labels
     * from setStatusText.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void refreshStatus(String currentFile) {
        // Leaves the status text unchanged while the cache service is unbound.
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(currentFile);
            setStatusText(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Visibility is set from cache state without the downloadEnabled check, and the menu is
     * rebuilt only when something changed. The rebuild runs onPrepareOptionsMenu, which applies
     * the flag again.
     */
    private void updateMenuItems() {

        if (audioCacheService != null && playlist != null) {

            String path = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote()) &&
                    !audioCacheService.isCached(path);
            // Tracks whether any item changed, so supportInvalidateOptionsMenu runs at most once
            // and only when needed.
            boolean refresh=false;

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = downloadable && canDownload(path);
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = downloadable && isQueuedOrDownloading(path);
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = (item != null && item.isRemote()) && audioCacheService.isCached(getCurrentFile());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    refresh = true;
                }
            }

            if(refresh) {
                supportInvalidateOptionsMenu();
            }

        } else {

            // Without the cache service or a playlist, all three items are hidden, again
            // rebuilding the menu only if one was visible.
            boolean refresh=false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                boolean visible = false;
                deleteItem.setVisible(visible);
                refresh=true;
            }

            if(refresh) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {

            boolean visible = gotoTrackItem.isVisible();
            // Visible when the player holds this playlist, a track is shown and it is not the
            // playlist's current index. The menu is rebuilt only on a change.
            boolean newVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateSeekBar() {
        // The bar is always looked up again here, unlike getSeekBar, and nothing happens until
        // both the bar and the audio service exist.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean sameTrack = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex;

            // With the player prepared on this track, the bar takes the player's duration and live
            // position; otherwise it shows the position stored in the cache for this file.
            if (audioService.isPrepared() && sameTrack) {

                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration <= 0) {
                    setTotalTimeText("0:00");
                } else {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                }

                // Starts the one-second progress loop only while playing; progressUpdater posts
                // itself again after that.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem currentItem = null;
                if (playlist != null ) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no stored progress available, only the bar is reset and the time text
                    // is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // Seek the player and remember the position when the user drags the bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean sameTrack = playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex;

                            if (sameTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                String file = getCurrentFile();
                                audioCacheService.setProgress(file, progress);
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

            // Playing on another track counts as not playing here, so this screen shows the play
            // button.
            boolean playing = audioService.isPlaying() && sameTrack;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Refreshes the bar from the player once a second. The loop ends when playback is no longer
     * playing, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean sameTrack = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentIndex == trackIndex;
                    // The position is applied only when the player is on this track, but the loop
                    // keeps going while anything is playing.
                    if (sameTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies the player's state to this screen without waiting for a broadcast, with the same
     * per-state steps as the STATE_CHANGED handler. Nothing happens while the audio service is
     * unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlink();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                String currentFile = getCurrentFile();
                CacheState cacheState = resolveStatus(currentFile, CacheState.PLAYING);
                setStatusText(cacheState);
            } else if (state == PlaybackState.Paused) {
                // Paused starts the blink and shows PAUSED whatever the cache says.
                startBlink();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                // Stopped clears the bar and shows the cache state, or STOPPED, which
                // setStatusText shows as blank.
                resetProgress();
                stopBlink();
                String currentFile = getCurrentFile();
                CacheState cacheState = resolveStatus(currentFile, CacheState.STOPPED);
                setStatusText(cacheState);
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Buffering is shown only for remote items that are not cached, since
                        // cached files play from local storage.
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to defaultStatus when the cache has no state or is unbound. Example: unbound with
     * default PLAYING returns PLAYING; a DOWNLOADED file returns DOWNLOADED.
     */
    private CacheState resolveStatus(String currentFile, CacheState defaultStatus) {
        CacheState cacheState = CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getState(currentFile);
        }
        if (cacheState == CacheState.NONE) {
            cacheState = defaultStatus;
        }

        return cacheState;
    }

    /**
     * Resets both the bar and the time label to zero; the cache's stored progress is not touched.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        // How blinking is timed is up to BlinkTimer; this only starts it.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Stops only when the label exists, then forces it visible so a stop between ticks cannot
        // leave it hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time label on every tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // labelVisible starts false, so the first tick hides the label and later ticks
            // alternate.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors. Each
     * one is checked against the shown playlist and track before it changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // Only player type 2 with an item attached is applied; the item must match the
                // playlist's current item at the shown index. Otherwise the screen is reset to
                // stopped.
                if (playerType == 2 && playlist != null && audioItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioItem.isSameAs(playlist.getCurrentItem())) {

                        // strState must name a PlaybackState constant, because valueOf throws for
                        // any other string.
                        PlaybackState state = PlaybackState.valueOf(strState);
                        updatePlayPauseButtons(state == PlaybackState.Playing);
                        if (state == PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlink();
                            String currentFile = getCurrentFile();
                            CacheState cacheState = resolveStatus(currentFile, CacheState.PLAYING);
                            setStatusText(cacheState);
                        } else if (state == PlaybackState.Paused) {
                            startBlink();
                            setStatusText(CacheState.PAUSED);
                        } else if (state == PlaybackState.Stopped) {
                            resetProgress();
                            stopBlink();
                            String currentFile = getCurrentFile();
                            CacheState cacheState = resolveStatus(currentFile, CacheState.STOPPED);
                            setStatusText(cacheState);
                        } else if (state == PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Go-to-track is refreshed only when playback starts.
                        if (PlaybackState.valueOf(strState) == PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }
                    } else {
                        // A different track started playing...
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }
                } else {
                    // A different player started playing...
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Applies only to the shown file; the position updates the bar and label and is
                // also stored as the file's progress in the cache.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used on this screen
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field. The track is reloaded only when the
                // service plays this playlist and the broadcast index differs from the one shown.
                if (trackIndex != Podcast30485_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // An error occurred!
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts that name the shown file: progress updates the status and bar,
     * while cancel and error hide the bar and refresh the menus. Broadcasts for any other file are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (filename.equals(currentFile)) {
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows both byte counts and the bar fills;
                        // an unknown total of 0 shows only the bytes received and leaves the bar
                        // alone.
                        if (total > 0) {
                            String formatted = TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    total,
                                    context.getString(R.string.downloading_x_of_y_bytesize));

                            setStatusMessage(formatted);

                            // Both byte counts go through the same toProgressUnits call, so the
                            // bar's max and progress stay in one unit. ProgressBar takes ints,
                            // while the extras arrive as longs.
                            int progressValue = TimeFormatter.toProgressUnits(progress);
                            int maxValue = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxValue);
                                downloadProgress.setProgress(progressValue);
                                // The bar hides itself once progress reaches the max, e.g.
                                // progress 5000 of total 5000 gives equal units and the bar
                                // becomes GONE.
                                downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String formatted = TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize));

                            setStatusMessage(formatted);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (filename.equals(currentFile)) {
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (filename.equals(currentFile)) {
                        String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        // A server message, when present, is shown through error_message;
                        // otherwise the ERROR label is shown.
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. LOADED is checked against the two cache file names; the
     * other actions apply only when their uri or file matches the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache file has been loaded...
                // Update actions (show download options)
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files this screen selects and preloads trigger a menu update.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast30485_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        hideDownloadProgress();
                        updateMenuItems();

                        // The status shows DOWNLOADED for both a finished download and a file that
                        // was already cached.
                        setStatusText(CacheState.DOWNLOADED);

                        // Keep track of the cache file status
                        if (fromUri != null) {
                            if (audioCacheService != null && playlist != null) {
                                String file = fromUri;

                                // With the audio service bound on this track, its current position
                                // is stored along with the DOWNLOADED state. Otherwise only the
                                // state is set.
                                int seekPosition = -1;
                                // The position is stored with the state only when the player is on
                                // this track; -1 means no position, so only the state is set.
                                if (isPlayingCurrentTrack()) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCacheService.setProgressState(file, seekPosition, CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setState(file, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (deletedFile != null && deletedFile.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (deletedFile.equals(currentFile)) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (mainHandler != null) {
                            // The deleted notice stays for 4500 ms before the status returns to
                            // the player's state, or to the cache state when the player is idle or
                            // unbound.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reset status text
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getState(getCurrentFile()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(
                                Podcast30485_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(
                                    R.string.error_message,
                                    error));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status of a file has been changed
                // Update status text and menu items
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (file != null && file.length() > 0) {
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            // The status string must name a CacheState constant, because valueOf
                            // throws for any other string.
                            CacheState cacheState = CacheState.valueOf(status);
                            setStatusText(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shares pausePlayback with context item 16, so the same this-track check applies.
            pausePlayback();
        }
    }

    private void pausePlayback() {

        // The cache is marked PAUSED before the PAUSE intent goes out, and only when the player is
        // on this playlist and this index.
        boolean canPause = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
        if (canPause) {
            if(audioCacheService != null) {
                String file = getCurrentFile();
                audioCacheService.setState(file, CacheState.PAUSED);
            }

            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.PAUSE",
                    null,
                    this.getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Created with the activity, so onCreate can attach it to the play button.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Play taps use the preferred start mode, so depending on the preference a tap may
            // stream or start a download.
            playEpisode(startMode);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast30485");
        }
    }

    private final PauseClickListener pauseClickListener = new PauseClickListener();
    private void playEpisode(final PlayerType type) {

        // Invalid indexes do nothing. The player gets this playlist first so that the TRACK_INDEX
        // in the PLAY intent points into it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                // Local files, assets and live streams play directly. Other non-remote items do
                // nothing. Everything else needs the bound cache service.
                if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {

                    Intent intent = new Intent(
                            "com.mivorio.dev430593.app473830.audio.action.PLAY",
                            null,
                            this.getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                    // Playback resumes where the bar stands, and that position is stored as the
                    // file's progress before the intent is sent.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    setStatusText(CacheState.PLAYING);

                    startPlayerService(intent);

                } else if (item.type.isLiveStream() || !item.isRemote()) {
                    // Nothing that can be played
                } else if (audioCacheService != null) {

                    // A cached file plays at once and shows PLAYING, or STREAMING if the player is
                    // still streaming this file.
                    if (audioCacheService.isCached(item.uri)) {

                        Intent intent = new Intent(
                                "com.mivorio.dev430593.app473830.audio.action.PLAY",
                                null,
                                this.getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);

                        CacheState state = CacheState.PLAYING;
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                            state = CacheState.STREAMING;
                        }
                        setStatusText(state);

                        startPlayerService(intent);

                    } else {

                        // In stream mode an uncached file plays over the network and shows
                        // STREAMING, or PLAYING if the player already reads it from the cache.
                        if (type == PlayerType.STREAM) {

                            Intent intent = new Intent(
                                    "com.mivorio.dev430593.app473830.audio.action.PLAY",
                                    null,
                                    this.getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            CacheState state = CacheState.STREAMING;
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache()) {
                                state = CacheState.PLAYING;
                            }
                            setStatusText(state);

                            startPlayerService(intent);

                        } else if (canDownload(item.uri)) {
                            if (item.uri == null || item.uri.length() <= 0) {
                                // No address to download from
                            } else if (StorageUtils.isExternalStorageAvailable()) {

                                // The bar's position is stored first so playback can pick up from
                                // it once the download finishes.
                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                boolean success = audioCacheService.download(
                                        item.uri,
                                        true);
                                if (!success) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // A remote, uncached episode cannot be played or downloaded without the cache
                    // service, so the user is told it is unavailable.
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private int getSeekPosition() {
        // 0 when the bar cannot be found, so playback then starts from the beginning.
        int sliderProgress = 0;
        if (getSeekBar() != null) {
            sliderProgress = seekBar.getProgress();
        }
        return sliderProgress;
    }

    private void startPlayerService(Intent intent) {
        // The service is started so it keeps running on its own; if it is not bound yet, binding
        // with the same intent makes audioConnection run the playlist check, otherwise the bar is
        // refreshed right away.
        this.startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void restoreProgress(String currentFile) {
        if (audioCacheService != null) {
            // Only a positive stored position changes the bar; 0 or less leaves it as it was.
            int position = audioCacheService.getProgress(currentFile);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private int toolbarColor;
    /**
     * Default tint for controls and labels, replaced by applyToolbarColor from the theme or a
     * swatch.
     */
    private int toolbarTint = 0xDFFFFFFF;

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {

        // A color of -1 leaves the controls and header backgrounds unchanged, but the tint is
        // still applied below.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(tint);
    }

    private void applyToolbarColor(int tint) {
        // -1 asks for the toolbar theme's text color; if the attribute cannot be resolved, the
        // previous tint stays.
        if (tint == -1) {
            int attrReferenceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrReferenceId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, attrReferenceId));
            }
        } else {
            toolbarTint = tint;
        }

        // The same tint is applied to the play and pause icons and to the time, status, track and
        // date texts so they stay readable on the toolbar color.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(toolbarTint);
        }
    }
}
