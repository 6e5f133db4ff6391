/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, time and status
 * labels, and download, cancel, delete, rewind, stop and share actions. Playback runs in
 * AudioService and downloads in AudioCacheService; onStart binds both and registers three local
 * broadcast receivers, and onStop undoes all of it. The shared state is the playlist, the shown
 * trackIndex and the two service references, which stay null while unbound. Most UI updates first
 * check that the service holds this playlist and sits on trackIndex, and otherwise use the
 * progress and state the cache service keeps for the shown item's uri.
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
 * The lifecycle is split in three: onCreate wires views and context menus, onStart loads the
 * playlist and track, binds both services and registers the receivers, and onStop saves the cache,
 * unbinds, unregisters and drops the cached seek bar and status views. Service-dependent work
 * mostly happens in the two connection callbacks, because binding completes only after onStart
 * returns.
 */
public class Podcast12316_Episode extends MivorioActivity {
    /**
     * Gates the download entries of the context menu and the download, cancel and delete entries
     * in onPrepareOptionsMenu. Being static, one value is shared by every instance of this
     * activity, and it starts out false.
     */
    private static boolean canDownload;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate resolves it once, and showTrack uses it to name the
     * channel in its analytics event.
     */
    int channelId = -1;
    /**
     * Null whenever the audio service is not bound: before the connection arrives, after a
     * disconnect and after onStop.
     */
    private AudioService audioService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheBinding is set when bindService is issued and cacheBound when the connection arrives.
     * onStart checks both so it never binds twice, and onStop unbinds when either is set, which
     * also covers a bind still pending.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Either this activity's own copy or the service's instance once the connection finds they are
     * the same playlist, so both then see one current index and state.
     */
    private Playlist playlist;
    /**
     * These four items come from onCreateOptionsMenu and stay null until the options menu is
     * built; every method that toggles them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Same pair of flags as for the cache service, but for the audio service; startAndBindAudio
     * and onStart set audioBinding before binding.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Index of the shown item in playlist, or -1 when no item is shown. It is saved under the key
     * "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item altogether.
     */
    private boolean showShareAction = false;
    /**
     * Play mode for the play button and the context menu's play entry; onStart replaces it on
     * every start with the preference from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Main-thread handler used only for the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler(); 
    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap which one the
     * buttons container gets without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * On connect, reconciles this activity's playlist with the service's one. An empty service
     * receives ours; an equal one replaces ours; a different one is replaced only when it is not
     * preparing, playing or paused. Without a playlist of our own, we adopt the service's one if
     * an activity of this class gave it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            
            // The binder carries a reference that may yield null; then the connection returns
            // early and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            
            if (audioService == null) {
                return;
            }
            
            audioBound = true;
            
            // Wired first so the seek bar shows either the live position, when the service is on
            // this track, or the progress stored for this item.
            bindSeekBar();
            
            if (playlist != null) {
                Playlist otherList = audioService.getPlaylist();
                AudioItem currentItem;
                
                if (otherList == null || otherList.size() == 0) {
                    // Service doesn't have a playlist, so send this one over.
                    audioService.setPlaylist(playlist);
                    // Tags the service with player type 2; the STATE_CHANGED receiver ignores
                    // broadcasts carrying any other player type.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(otherList)) {
                    // Adopting the service's instance means later reads of getCurrentIndex and
                    // state on playlist reflect the service directly.
                    playlist = otherList;
                } else {
                    // A service busy with a different playlist keeps it, so opening another
                    // episode screen does not cut off playback already underway.
                    boolean serviceBusy =
                            otherList.state == AudioService.PlaybackState.Preparing ||
                                    otherList.state == AudioService.PlaybackState.Playing ||
                                    otherList.state == AudioService.PlaybackState.Paused;
                    if ( !serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                
                // Rebuilds the options menu so the go-to-current-track item reflects the playlist
                // just settled.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown track, the current time starts
                    // blinking, matching what syncWithService does for the Paused state.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // No playlist of our own, for example when the manager had none at onStart. The
                // service's playlist is taken only when it is non-empty, carries player type 2 and
                // names this class exactly or by a fragment of its name.
                Playlist otherList = audioService.getPlaylist();
                if (otherList != null && otherList.size() > 0) {
                    if (audioService.playerType == 2) {
                        String myClass = getClass().getName();
                        if (myClass.equals(otherList.className) ||
                                myClass.contains(otherList.classNameFragment)) {
                            playlist = otherList;
                            // Shows the service's current track, which also sets trackIndex and
                            // syncs the buttons with the service.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioBinding is left as it was, so onStop still unbinds and onStart does not bind a
            // second time meanwhile.
            audioBound = false;
            audioService = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean blinkOn;
    /**
     * Each tick of the timer flips the current-time label, so it shows, hides, shows and so on;
     * stopBlinking forces it visible again at the end.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Before the label has been looked up there is nothing to flip, and blinkOn is not
            // toggled either.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn?View.VISIBLE:View.INVISIBLE);
                blinkOn =  ! blinkOn;
            }
        }
    });
    /**
     * On connect, selects and preloads the cache files, then refreshes the shown item's status,
     * progress and download menu items from the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            
            // Set whether or not the reference is null, so onStart will not bind again until
            // onStop clears the flag.
            cacheBound = true;
            
            if (audioCacheService != null) {
                // The same two calls onStart makes on an already bound cache service, so each
                // start makes them whichever way it goes.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast12316_cache.dat");
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Stored progress is restored only when the service is not on this track;
                        // otherwise the live position set by bindSeekBar would be overwritten.
                        if ( !(audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Refreshes the seek bar and current time from the service and reposts itself after 1000 ms
     * while the service keeps playing. Pausing, stopping or unbinding ends the chain at the next
     * tick; bindSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public final void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Only the track this screen shows moves the bar, but the repost still happens for
                // any track the service plays.
                boolean isCurrent = (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == trackIndex);
                if (isCurrent) {
                    int progress = audioService.getPosition();
                    // A zero or negative position is shown as 0:00 with the bar at the start.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                // Repeat update every second until playback finished or paused
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private TextView statusText;
    /**
     * Replaced by applyIconColor with the toolbar theme's text color or with the accent color from
     * the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set only from a primary swatch color other than -1 in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Looks the view up lazily; onStop clears the field so the next use finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Takes the cache service's state for the uri, falling back when the service is unbound or
     * reports NONE. For example, with the service unbound and fallback PLAYING the result is
     * PLAYING, while a service reporting DOWNLOADED gives DOWNLOADED whatever the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri,
                                                   CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileUri);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = fallbackState;
        }
        return state;
    }

    /**
     * -1 means take the text color of the toolbar theme; any other value is used directly. It is
     * called with -1 from onCreate and with the accent color from onToolbarSwatchReady.
     */
    private void applyIconColor(int colorOverride) {
        if (colorOverride == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, iconColor keeps its previous value and is
            // still applied below.
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        } else {
            iconColor = colorOverride;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the image's shape and paints it entirely in iconColor.
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The same color goes to the five labels of the controls and header; any that the layout
        // lacks are skipped.
        TextView labelText = (TextView) findViewById(R.id.time_current);
        if (labelText != null) {
            labelText.setTextColor(iconColor);
        }
        labelText = (TextView) findViewById(R.id.status_text);
        if (labelText != null) {
            labelText.setTextColor(iconColor);
        }
        labelText = (TextView) findViewById(R.id.time_total);
        if (labelText != null) {
            labelText.setTextColor(iconColor);
        }
        labelText = (TextView) findViewById(R.id.track_text);
        if (labelText != null) {
            labelText.setTextColor(iconColor);
        }
        labelText = (TextView) findViewById(R.id.date_text);
        if (labelText != null) {
            labelText.setTextColor(iconColor);
        }
    }

    /**
     * The service is always started, not only bound, so playback can go on after onStop unbinds. A
     * bound service just gets its seek bar rewired; otherwise the bind is issued and the
     * connection callback wires the bar.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (audioBound) {
            bindSeekBar();
        } else {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Adds an entry only when no item with that id exists, so an id never appears twice in one
     * menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label text.
     */
    private void updateStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED
                    || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Play paths by item type. Local files, assets and live streams play at once from the seek
     * position. Remote, non-live items play from cache if cached. Otherwise they stream in STREAM
     * mode, or else start a download when allowed. Remote items need the cache service; without it
     * only a toast appears.
     */
    private void startPlayback(PlayerType playerType) {
        // Does nothing without a playlist or when trackIndex is not a valid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist, player type 2 and the active flag before the
            // PLAY intent arrives, so the intent's track index refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem playItem = playlist.getItem(trackIndex);
            if (playItem != null) {
                if (playItem.isLocalFile() || playItem.isAsset() || playItem.type.isLiveStream()) {
                    Intent intent = new Intent(
                            "com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    // The start position is read from the seek bar and also stored as the item's
                    // progress, so a later restoreProgress shows the same spot.
                    int progress = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playItem.uri, progress);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!playItem.type.isLiveStream() && playItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(playItem.uri)) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                                    trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra(
                                    "com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(playItem.uri, progress);
                            CacheItem.CacheState newState;
                            // When the service is already streaming the shown file, the label
                            // stays at STREAMING rather than jumping to PLAYING.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isStreaming()) {
                                // Remain in buffering state if that is still
                                // happening.
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                            updateStatusText(newState);
                            startAndBindAudio(intent);
                        } else {
                            // This is the method's parameter, not the field, so the context menu's
                            // stream entry forces streaming whatever the preference says.
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(),
                                        AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                                        trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                int progress = getSeekPosition();
                                intent.putExtra(
                                        "com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                                audioCacheService.setProgress(playItem.uri,
                                        progress);
                                CacheItem.CacheState newState;
                                // The label shows PLAYING if the service already plays the shown
                                // file from cache, and STREAMING otherwise.
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem()
                                                .uri) && audioService.isPlayingFromCache()) {
                                    newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                updateStatusText(newState);
                                startAndBindAudio(intent);
                            } else if (canStartDownload(playItem.uri)) {
                                String fromUri = playItem.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The seek position is stored before the download starts,
                                        // so the item keeps that progress for later playback.
                                        audioCacheService.setProgress(
                                                playItem.uri, getSeekPosition());
                                        if ( !audioCacheService.download(fromUri, true)) {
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
                        }
                    } else {
                        // Reached when the remote item cannot be handled because the cache service
                        // is unbound. Items that are neither local, asset, live nor remote fall
                        // through without any action.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: playing=true hides play, shows pause and makes a
     * click on the container pause; playing=false does the reverse.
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
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playing?View.GONE:View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
        }
    }

    /**
     * False without the cache service, and false while the file is queued, downloading, downloaded
     * or playing. Any other state, such as NONE or CANCELLED, allows a download.
     */
    private boolean canStartDownload(String fromUri) {
        boolean ok = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fromUri);
            if (state != CacheItem.CacheState.QUEUED
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING
                    ) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * An index with no item leaves the screen and trackIndex untouched. Otherwise it sets
     * trackIndex, fills the title, position, date, description and artist, refreshes status,
     * progress and menus, and finally syncs with the service.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // An unparsable date is shown as its raw text rather than hidden.
                    Date d = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (d != null) {
                        // Relative to now with minute resolution and abbreviated months and units.
                        date = DateUtils.getRelativeTimeSpanString(
                                d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }
                String artist = audioItem.artist != null ? audioItem.artist : "";
                TextView textView;
                textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                String trackText = null;
                // The label is one-based: trackIndex 2 in a playlist of 10 reads as 3 of 10.
                if (this.trackIndex != -1 && playlist != null) {
                    trackText = getString(R.string.x_of_y,
                            this.trackIndex + 1, playlist.size());
                }
                if (trackText != null) {
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                if (date != null && date.length() > 0) {
                    textView = (TextView) findViewById(R.id.date_text);
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView = (TextView) findViewById(R.id.date_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Only null gets the placeholder; an empty description is shown as empty.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description);
                }
                textView = (TextView) findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // An empty artist hides the artist heading, divider and text.
                if (artist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateStatusFor(audioItem.uri);
                // The download bar stays up only while the shown item is downloading, so moving
                // away from a downloading track hides it.
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The bar's maximum is the item duration times 1000, so a duration of 90 gives
                // 90000. A zero or negative duration leaves the total label and maximum as they
                // were.
                if (audioItem.duration > 0) {
                    setTimeTotal(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Stored progress goes in first; syncWithService at the end can then replace it
                // with the live position or, for a stopped service, reset it.
                restoreProgress(audioItem.uri);
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                // The event label joins the channel's name, looked up from channelId, with a fixed
                // prefix; the episode title is the value.
                FirebaseTracker.logEvent("Podcast" + " (" + ActivityIdResolver.getName(this, channelId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fromUri);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                downloading = true;
            }
        }
        return downloading;
    }

    /**
     * Compares with the playlist's own current index, which is the service's index once both share
     * one playlist instance.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean active = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                active = true;
            }
        }
        return active;
    }

    /**
     * Checks only that the service is on this playlist at trackIndex; it is also true when the
     * service is paused or stopped there.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * An empty or null uri never matches, and getCurrentUri returns an empty string when no item
     * is shown, so no shown item means no match.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0
                && fromUri.equals(getCurrentUri());
    }

    /**
     * NONE when the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String fromUri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        
        if (audioCacheService != null) {
            state = audioCacheService.getState(fromUri);
        }
        
        return state;
    }

    /**
     * Acts only when the service is on the shown track. The cache state is marked PAUSED before
     * the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrent = playlistActive && audioService.currentIndex == trackIndex;
            if (isCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent(
                        "com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem listItem = playlist.getItem(trackIndex);
            if (listItem != null) {
                uri = listItem.uri;
            }
        }
        return uri;
    }

    /**
     * Without the cache service the label keeps whatever it showed.
     */
    private void updateStatusFor(String fromUri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getState(fromUri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. Zero puts the seek bar back at the start.
     */
    private void restoreProgress(String fromUri) {
        // With the cache service unbound the seek bar keeps what it showed.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.formatTime(progress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * The go-to item is visible when the service holds this playlist and the playlist's current
     * track differs from the shown one; shown 3 and current 5 makes it visible. The menu is
     * rebuilt only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean hadItem = gotoCurrentTrackItem.isVisible();
            boolean hasItem = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if ( !isCurrentTrack()) {
                    hasItem = true;
                }
            }
            if (hadItem != hasItem) {
                gotoCurrentTrackItem.setVisible(hasItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Download shows for a remote, uncached item that may start downloading; cancel for a remote,
     * uncached item that is queued or downloading; delete whenever the file is cached. Without the
     * cache service or a playlist all three are hidden. The menu is rebuilt only on a change, and
     * onPrepareOptionsMenu then recomputes these flags, also requiring canDownload.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            boolean needDownloadButton = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isCached(fromUri)) {
                needDownloadButton = true;
            }
            if (downloadItem != null) {
                boolean hasOption = downloadItem.isVisible();
                boolean needOption = needDownloadButton
                        && canStartDownload(fromUri);
                if (hasOption != needOption) {
                    changed = true;
                    downloadItem.setVisible(needOption);
                }
            }
            if (cancelDownloadItem != null) {
                boolean hasOption = cancelDownloadItem.isVisible();
                boolean needOption = needDownloadButton
                        && isQueuedOrDownloading(fromUri);
                if (hasOption != needOption) {
                    changed = true;
                    cancelDownloadItem.setVisible(needOption);
                }
            }
            if (deleteItem != null) {
                boolean hasOption = deleteItem.isVisible();
                boolean needOption = audioCacheService.isCached(getCurrentUri());
                if (hasOption != needOption) {
                    changed = true;
                    deleteItem.setVisible(needOption);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                changed = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible()) {
                changed = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                changed = true;
                deleteItem.setVisible(false);
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Unbound: nothing happens. Service on another track: play button and steady time. Service on
     * this track: buttons, blinking, seek bar and status follow its Playing, Paused, Stopped or
     * Preparing state, the same mapping the STATE_CHANGED receiver uses.
     */
    private void syncWithService() {
        if (audioService != null && !isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            stopBlinking();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState audioServiceState =
                    audioService.getState();
            if (audioServiceState == AudioService.PlaybackState.Playing) {
                bindSeekBar();
                stopBlinking();
                // A cache state other than NONE, such as STREAMING or DOWNLOADED, wins over the
                // plain PLAYING label.
                updateStatusText(resolveCacheState(getCurrentUri(),
                        CacheItem.CacheState.PLAYING));
            } else if (audioServiceState == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (audioServiceState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentUri(),
                        CacheItem.CacheState.STOPPED));
            } else if (audioServiceState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        // The buffering message shows only for a remote item that is not already
                        // cached.
                        if (audioCacheService == null ||
                            (audioCacheService != null && !audioCacheService.isCached(audioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike bindSeekBar this reuses a cached seek bar and always writes 0:00 to the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service is prepared on this track the bar takes
     * its duration and position and the updater is started while playing; otherwise the bar shows
     * the stored progress. The touch listener is then set and the buttons follow the service.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isOurTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && isOurTrack) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTimeTotal(TimeFormatter.formatTime(duration));
                } else {
                    setTimeTotal("0:00");
                }
                // Keep progress updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Not our track or not prepared: show what the cache service stored for this item.
                final AudioItem item = (playlist != null) ?
                                playlist.getItem(trackIndex) :
                                null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    // Without the cache service or an item the bar goes to the start but the time
                    // label is left alone.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
    
                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }
    
                @Override
                public final void onProgressChanged(SeekBar bar,
                        int progress, boolean fromTouch) {
                    // Only user drags act. The service seeks only when it is on this track, but
                    // the position is stored for the item either way, so the next play starts from
                    // the dragged spot through getSeekPosition.
                    if (fromTouch) {
                        if (audioService != null) {
                            boolean isCurrent = (playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex);
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }
            });
            // The pause button shows only when the service is playing this very track.
            boolean audioPlaying = audioService.isPlaying() && isOurTrack;
            updatePlayPauseButtons(audioPlaying);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the label visible, since the blinker may have stopped it while hidden. Before
     * the label has been looked up nothing happens.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12316_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this,
				"material");
	}
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
       finish();
      super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15: // play
                startPlayback(playerType);
                break;
            case 14: // stream
                startPlayback(PlayerType.STREAM);
                break;
            // Builds a PendingIntent through Podcast12316.pendingPlayIntent for this playlist,
            // track and title with a fresh request code, and passes it along with the download
            // request. Without a playlist or item the entry just returns true.
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = Podcast12316.pendingPlayIntent(this,
                                playlist,
                                trackIndex,
                                playItem.title,
                                requestCode);
                        // Bound cache service: call it directly. Unbound: a DOWNLOAD intent starts
                        // the cache service with the uri, autoplay flag and PendingIntent as
                        // extras. Download and delete below follow the same pattern.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(),
                                    false,
                                    true,
                                    autoPlayIntent);
                        } else {
                                intent = new Intent(
                                        "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                                intent.putExtra(
                                        "com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                        intent = new Intent(
                                "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                        intent.putExtra(
                                "com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                        startService(intent);
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                        intent = new Intent(
                                "com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                        startService(intent);
                }
                return true;
            case 13: // cancel download
                // Cancelling has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 18: // rewind
                // The service seeks to 0 when it holds this playlist. The stored progress is
                // zeroed for the playlist's current item, and the seek bar only when the service
                // sits on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                return true;
            case 17: // stop
                // STOP goes to the service whenever it holds this playlist, even when it is on a
                // different track.
                if (isPlaylistActive()) {
                        intent = new Intent(
                                "com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(),
                                AudioService.class);
                        startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // The result is not used; the event below records a play from this screen.
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode",
                "Play",
                "Podcast12316");
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12316_activity_title);

        // The controls are inflated into the stub's place; a null result leaves the stub hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container all get the audio context menu on long press, and the
        // buttons get their click listeners here.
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
        // Resolved only while still -1, so a value already set is kept.
        if (channelId == -1) {
                channelId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast12316");
        }
        // A saved index is restored so onStart shows the same episode rather than the one named in
        // the launching intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                // The intent's TRACK_INDEX selects the episode in the manager's current playlist;
                // -1 means none.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12316_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adHolder);
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies an accent
        // color.
        applyIconColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // After the header, entries are added only when the cache service is bound and there is a
        // playlist; otherwise the menu has just the header.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                // A remote, uncached item offers download entries only when canDownload is set and
                // the state allows a download.
                if (canDownload && canStartDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // The cache service is always bound inside this branch, so the NONE fallback is
                // not taken here.
                CacheItem.CacheState cacheState = audioCacheService != null
                        ? audioCacheService.getState(getCurrentUri())
                        : CacheItem.CacheState.NONE;
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean canShowStream = audioCacheService != null
                                && cacheState != CacheItem.CacheState.STREAMING
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING
                                && cacheState != CacheItem.CacheState.PAUSED;
                if (canShowStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if ( !(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // With the service unbound isPlayingThisTrack is false, so the play entry is
                // always added here.
                if ( !(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15,
                            R.string.audio_context_menu_play);
                }
            }
            // Rewind is offered once the bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18,
                        R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the shown file is cached, remote or not.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept in fields so later cache and playback updates can toggle them without the menu
        // object.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is forced into the toolbar with its own icon when enabled and removed
        // from the menu when not.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same holder used in onCreate.
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adHolder);
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // A reused activity takes the manager's current playlist when it has one and shows the
        // intent's track; -1 leaves the shown track as it is.
        if (intent != null) {
            setIntent(intent);
            Playlist tempList = Podcast12316_PlaylistManager.getCurrentPlaylist();
            if (tempList != null) {
                playlist = tempList;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        // The options entries mirror the context-menu ones, with the same direct-call-or-intent
        // split for download and delete.
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false);
            } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentUri());
            } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentUri());
                    startService(intent);
            }
            break;
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
            }
            break;
        case R.id.stop:
            if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
            }
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        case R.id.goto_current_track:
            // Jumps to the playlist's current track; -1 and a missing playlist each give their own
            // toast.
            if (playlist != null) {
                int current = playlist.getCurrentIndex();
                if (current != -1) {
                    showTrack(current);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.share:
            // Without a playlist the activity title is shared. With an item the text is the title,
            // then the artist, album and date present in parentheses, then the uri. For example
            // title T, artist A, no album and a parsable date D give "T (A, D) uri".
            String toShare = "";
            String title = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    toShare = audioItem.title;
                    boolean hasDate, hasArtist, hasAlbum;
                    String artistName = audioItem.artist;
                    String albumName = audioItem.album;
                    String onDate = audioItem.date;
                    hasArtist = (artistName != null && artistName.length()>0);
                    hasAlbum = (albumName != null && albumName.length()>0);
                    hasDate = (onDate != null && onDate.length()>0);
                    if (hasArtist || hasAlbum || hasDate) {
                        toShare += " (";
                        if (hasArtist) {
                            toShare += artistName;
                            if (hasAlbum) {
                                toShare += ", " + albumName;
                            }
                            if (hasDate) {
                                Date shareDate;
                                shareDate = DateParser.parse(onDate);
                                if (shareDate != null) {
                                    toShare += ", " + DateUtils.formatDateTime(this, shareDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            toShare += albumName;
                            if (hasDate) {
                                Date date = DateParser.parse(onDate);
                                if (date != null) {
                                    toShare += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(onDate);
                            if (date != null) {
                                toShare += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        toShare += ")";
                    }
                    toShare += " ";
                    toShare += audioItem.uri;
                }
                title = toShare;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The built text is wrapped in the listening_to string before being sent as plain
            // text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(intent);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item shows when the service holds this playlist, the playlist has a current
        // track and that track is not the shown one.
        if (gotoCurrentTrackItem != null) {
            boolean active = false;
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                active = playlistActive && currentTrack != -1 && currentTrack != trackIndex;
            }
            gotoCurrentTrackItem.setVisible(active);
        }
        
        // Same flags as updateDownloadMenuItems, but all three items are also hidden unless
        // canDownload is set.
        if (canDownload && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            boolean needDownloadButton = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isCached(fromUri)) {
                needDownloadButton = true;
            }
            if (downloadItem != null) {
                boolean showItem = needDownloadButton && canStartDownload(fromUri);
                downloadItem.setVisible(showItem);
            }
            if (cancelDownloadItem != null) {
                boolean showItem = needDownloadButton && isQueuedOrDownloading(fromUri);
                cancelDownloadItem.setVisible(showItem);
            }
            if (deleteItem != null) {
                boolean showItem = audioCacheService.isCached(getCurrentUri());
                deleteItem.setVisible(showItem);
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
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the same track is shown after recreation.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The manager's current playlist is used only when none is held, so a playlist adopted
        // from the service survives a stop and start.
        if (playlist == null) {
            playlist = Podcast12316_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            // An already shown track wins over the intent's TRACK_INDEX; -1 in both leaves the
            // screen empty.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra(
                        "TRACK_INDEX", 
                        -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Re-read on every start so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with the START action and player type 2;
        // startPlayback starts it for real when playback begins.
        if ( !audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.START", null,  getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound. When it is already bound, only the cache files
        // are selected again.
        if ( !cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast12316_cache.dat");
            }
        }
        
        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so each start registers every receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
            
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                "com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                "com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                "com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        filter);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction(
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        filter);
            }
        }
        // When the service has not connected yet this only looks up the seek bar; the connection
        // callback calls bindSeekBar again.
        bindSeekBar();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Saves the cache while the reference still holds; it is cleared below when the service is
        // unbound.
        AudioCacheService.requestSave(this, audioCacheService);
        // Started again by syncWithService when the next start binds the service.
        stopBlinking();
        
        // Unbinding also covers a bind that has not connected yet, and the flags are reset so the
        // next onStart binds again.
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
        
        // The next use looks these views up again.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves both backgrounds as they are; the accent goes to
        // applyIconColor, where -1 means the theme color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout headerBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (headerBackground != null) {
                headerBackground.setBackgroundColor(toolbarColor);
            }
            headerBackground = (LinearLayout) findViewById(R.id.episode_header);
            if (headerBackground != null) {
                headerBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(accentColor);
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
	}
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra(
                    "com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 
                    0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
                    "com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                // Broadcasts with another player type, no item, or while there is no playlist
                // reset the controls to their stopped look.
                if (playerType == 2 &&  playlist != null && currentItem != null) {
                    // See if this is for this activity
                    if (playlist.getCurrentIndex() == trackIndex
                            && currentItem.isSameAs(playlist.getCurrentItem())) {
                        // stateExtra must be the name of a PlaybackState constant; valueOf fails
                        // on any other text or on null.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                        updatePlayPauseButtons(state ==
                                AudioService.PlaybackState.Playing);
                        if (state == AudioService.PlaybackState.Playing) {
                            bindSeekBar();
                            stopBlinking();
                            CacheItem.CacheState newState = resolveCacheState(
                                    getCurrentUri(),
                                    CacheItem.CacheState.PLAYING);
                            updateStatusText(newState);
                            updateGotoTrackItem();
                        } else if (state ==
                                AudioService.PlaybackState.Paused) {
                            startBlinking();
                            updateStatusText(CacheItem.CacheState.PAUSED);
                        } else if (state ==
                                AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlinking();
                            CacheItem.CacheState newState = resolveCacheState(
                                    getCurrentUri(),
                                    CacheItem.CacheState.STOPPED);
                            updateStatusText(newState);
                        } else if (state ==
                                AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isRemote()) {
                                    if (audioCacheService == null ||
                                        (audioCacheService != null && !audioCacheService.isCached(audioItem.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    } else {
                        // A broadcast for a different track also resets the controls, since the
                        // shown track is then not playing.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.mivorio.dev430593.app473830.extra.FILE");
                // Only positions for the shown file move the bar; each one is also stored as the
                // item's progress.
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 
                        0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // Nothing to update for now-playing text.
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra(
                    "com.mivorio.dev430593.app473830.extra.TRACK_INDEX", 
                    -1);
                // Follow the service to its new track of this playlist. showTrack leaves the
                // screen unchanged for an index with no item.
                if (newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays in the preferred mode and records a play event.
         */
        @Override
        public final void onClick(View v) {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode",
                    "Play",
                    "Podcast12316");
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FILENAME");
                if (fileName != null) {
                    // Check if cache file loaded
                    if (fileName.equals(
                            "audio_cache.dat") ||
                                    fileName.equals("Podcast12316_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 means the audio service is unbound or on another track. Then only
                            // the DOWNLOADED state is recorded and the stored position is kept.
                            int elapsed = -1;
                            // elapsed is -1 when the service is unbound or on another track; then
                            // only the state changes. When it plays this track at, say, position
                            // 42000, that position is stored with the DOWNLOADED state.
                            if (audioService != null && isPlayingThisTrack()) {
                                elapsed = audioService.getPosition();
                            }
                            if (elapsed != -1) {
                                audioCacheService.setProgressState(fromUri, elapsed,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri,
                                        CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A deleted message shows at once; 4500 ms later the label returns to
                        // PLAYING or PAUSED from the service, or to the cache state, and the menus
                        // refresh.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getState(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast12316_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra(
                                "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown in the error_message string;
                        // otherwise the generic ERROR label.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String statusExtra = intent.getStringExtra(
                                "com.mivorio.dev430593.app473830.extra.STATUS");
                        if (statusExtra != null) {
                            // statusExtra must be the name of a CacheState constant, else valueOf
                            // fails.
                            CacheItem.CacheState newState = CacheItem.CacheState
                                    .valueOf(statusExtra);
                            updateStatusText(newState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
        
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra(
                                "com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra(
                                "com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0L);
                        // With a known total, the label shows progress of total and the bar uses
                        // both values converted by TimeFormatter.toProgressUnits; the bar hides
                        // once progress reaches total. With total 0 only the downloaded amount is
                        // shown.
                        if (total > 0L) {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressInt = TimeFormatter.toProgressUnits(progress);
                            int totalInt = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                downloadProgress
                                        .setVisibility(progressInt < totalInt
                                                ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra(
                                "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        // Cancel and error both hide the download bar, since no further progress
                        // for this download will arrive.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            // DOWNLOADED needs no handling here.
        }
    }
}
