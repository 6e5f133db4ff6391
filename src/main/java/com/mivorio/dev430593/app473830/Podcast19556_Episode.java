/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it through a bound playback service and a bound cache service. onStart obtains the
 * playlist, loads the displayed track, binds both services and registers local broadcast
 * receivers. onStop saves cache data, unbinds and unregisters, so every service reference can be
 * null outside that window. loadTrack fills the text views and pulls cache state and seek
 * progress; the connection callbacks and receivers then keep the play/pause buttons, status text,
 * seek bar and menu items in step with playback and downloads. The displayed index, currentTrack,
 * survives recreation through the saved instance state.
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

/**
 * The overridden MivorioActivity hooks near the end supply the layout, toolbar colors, parent
 * navigation and analytics names; the rest reacts to the two bound services and their broadcasts.
 */
public class Podcast19556_Episode extends MivorioActivity {

    // Decides whether the parent activity can be reached
    private static ParentChecker navigationChecker = new ParentChecker();

    // Parameters passed to startup intent
    int podcastId = -1;

    // Used to pass playlist between activities
    private Playlist playlist;

    // true if attempting to bind to Playback service; false otherwise
    private boolean serviceBinding;

    // true if successfully bound to Playback service; false otherwise
    private boolean serviceBound;

    // Reference to Playback service, used to control playback
    private AudioService audioService;

    /**
     * Gates the download entries: while false, onPrepareOptionsMenu hides download, cancel and
     * delete, and onCreateContextMenu skips the two download choices.
     */
    private static boolean downloadsEnabled;
    /**
     * Delivers in-process broadcasts from the playback, cache and downloader services to the three
     * receivers registered in onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Reference to audio cache service
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection and cleared in onStop or on disconnect; onStart uses it to re-select
     * cache files instead of binding again.
     */
    private boolean cacheBound;
    /**
     * Set before bindService so a second onStart before the connection arrives does not bind
     * twice; onStop clears it and unbinds even while the bind is still pending.
     */
    private boolean cacheBindRequested;

    // What type of player is currently being used
    private PlayerType playerType = PlayerType.STREAM;

    // Used to post delayed status updates
    private final Handler handler = new Handler();

    // Index of current track (if playlist is active, otherwise -1)
    private int currentTrack = -1;

    /**
     * Views found lazily on first use; onStop clears statusText and seekBar so they are looked up
     * again after the activity returns.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    // Toggles visibility of the current time display
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the blinker runnable applies next; it is flipped on each tick, so consecutive
     * ticks alternate visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, painted on the controls and the
     * header.
     */
    private int toolbarColor;
    /**
     * Color applied to the play/pause icons and text views; applyTintColor(-1) keeps the current
     * value when the toolbar theme attribute resolves to 0.
     */
    private int tintColor = -536870913;

    /**
     * Reused instances, so updatePlayPauseButtons can point the shared buttons layout at play or
     * pause without creating listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;

    /**
     * Each receiver is non-null only between its registration in onStart and unregistration in
     * onStop; the null checks in onStart prevent registering the same kind twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Menu items
    private MenuItem gotoCurrentItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first created, so every user
     * checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Returns view for seek bar, finding if necessary
    private SeekBar getSeekBar() {
        // After a non-null return, callers use the seekBar field directly.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state unless the service is unbound or reports NONE, in which
     * case fallback is used. Example: unbound service with fallback PLAYING gives PLAYING; a bound
     * service reporting DOWNLOADED gives DOWNLOADED.
     */
    private CacheState getCacheStateOr(String file, CacheState fallback) {
        CacheState state = cacheService != null ? cacheService.getState(file) : CacheState.NONE;
        if (state != CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * -1 means no explicit tint: the color becomes the text color of the theme named by the
     * toolbar_theme attribute; any other value is used as given. SRC_IN recolors the icons' opaque
     * pixels, and the same color goes to five text views; views missing from the layout are
     * skipped.
     */
    private void applyTintColor(int tint) {
        if (tint == -1) {
            // Resolve tint from the toolbar theme
            int titleTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (titleTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, titleTheme));
            }
        } else {
            tintColor = tint;
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    // Starts Playback service and binds to it if necessary
    private void startAudioService(Intent startIntent) {
        // Start service (if not already running)
        // This allows it to continue running after this activity is stopped
        startService(startIntent);

        // startService runs first so the service can outlive this activity's binding; binding is
        // requested only when not yet bound, and audioConnection then refreshes the seek bar.
        if (!serviceBound) {
            // We're not yet bound to the service; bind to it
            serviceBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound; just update our display of the seek bar
            updateSeekBar();
        }
    }

    // Adds menu item if item ID is not already in list
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
        // Adds only when the ID is absent, so an ID already in the menu keeps its first entry.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textId);
        }
    }

    /**
     * STOPPED and READY leave the status line empty; every other state shows the label CacheState
     * supplies for this context.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                // Don't display
                statusText.setText("");
            } else {
                String label = state.getLabel(this);
                statusText.setText(label);
            }
        }
    }

    // Plays the specified track
    private void playTrack(PlayerType type) {
        // Does nothing unless a playlist is held and currentTrack is a valid index in it. The type
        // argument matters only for remote items not yet cached: STREAM plays from the network,
        // any other type starts a download when canDownload allows it.
        if (playlist == null || !playlist.isValidIndex(currentTrack)) {
            return;
        }
        Intent intent;
        AudioItem item;
        // When bound, the service is switched to this playlist and marked active before the PLAY
        // intent arrives, so the track index sent below is applied to this playlist rather than
        // whatever the service held.
        if (audioService != null) {
            // Make sure service using correct playlist
            audioService.setPlaylist(playlist);
            // 2 is the player type this activity writes everywhere, and the value
            // AudioServiceReceiver requires before reacting to a state change.
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        item = playlist.getItem(currentTrack);
        if (item != null) {
            // Local and live-stream items play straight away. The seek bar position is sent as
            // SEEK_TO and stored as the track's cached progress.
            if (item.isLocalFile() || item.isAsset() || item.type.isLiveStream()) {
                intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition(); // Seek to current progress
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                // The same position is stored as the item's cached progress, where
                // restoreCachedProgress and updateSeekBar read it later.
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekTo);
                }
                setStatusText(CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.type.isLiveStream()) {
                // Reached for items that are not local, asset or live stream; only remote ones are
                // handled, and any other item returns without action.
                if (item.isRemote()) {
                    if (cacheService != null) {
                        // A cached copy plays through the same PLAY intent; the status reads
                        // STREAMING only if the service is already on this file and reports
                        // streaming, otherwise PLAYING.
                        if (cacheService.isCached(item.uri)) {
                            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition(); // Seek to current progress
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            boolean playingThisFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                            boolean streaming = playingThisFile && audioService.isStreaming();
                            setStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);
                            startAudioService(intent);
                        } else if (type == PlayerType.STREAM) {
                            // Stream the track
                            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition(); // Seek to current progress
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            boolean playingThisFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                            // STREAMING is the default status here; PLAYING shows only when the
                            // service is already on this file and playing from cache.
                            boolean playing = playingThisFile && audioService.isPlayingFromCache();
                            setStatusText(playing ? CacheState.PLAYING : CacheState.STREAMING);
                            startAudioService(intent);
                        } else if (canDownload(item.uri)) {
                            // For any other player type an uncached remote file is downloaded
                            // instead of streamed; the seek position is stored first as cached
                            // progress, and a false return from download shows a toast.
                            final String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekPosition()); // Seek to current progress
                                    if (!cacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // An unbound cache service blocks all remote playback, including
                        // streaming, because each remote branch calls it for state or progress.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: playing shows pause. The whole buttons layout gets
     * the matching listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener
                    : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Can download the specified file
    private boolean canDownload(final String uri) {
        // An unbound cache service means no download. Any state other than the four excluded,
        // including NONE, PAUSED and STREAMING, allows it.
        if (cacheService == null) {
            return false;
        }

        // Get current cache status
        CacheState state = cacheService.getState(uri);

        // Do not allow downloading if queued, downloading, downloaded, or playing
        return state != CacheState.QUEUED
                && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED
                && state != CacheState.PLAYING;
    }

    // Loads specific track's info
    private void loadTrack(final int index) {
        // Returns without changing currentTrack when there is no playlist or no item at the index,
        // so the previous track stays on screen.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Assigned before anything else because getCurrentFile, updateMenuItems and
        // syncPlaybackState below all read currentTrack.
        currentTrack = index;
        // Get text to display
        String title = item.title;
        String description = item.description;
        String dateLine = "";
        // A date DateParser can read becomes relative text with minute resolution and abbreviated
        // units; an unreadable date is shown as its raw string, and an empty or null one hides the
        // date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateLine = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateLine = item.date;
            }
        }
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            // Display title
            tv.setText(title);
        }
        String artist = item.artist != null ? item.artist : "";

        // Display track info
        tv = (TextView) findViewById(R.id.track_text);
        String s;
        // x_of_y is 1-based: index 2 in a playlist of 10 is formatted with 3 and 10.
        if (currentTrack != -1 && playlist != null) {
            s = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (tv != null) {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        // Display date info
        tv = (TextView) findViewById(R.id.date_text);
        if (dateLine != null && dateLine.length() > 0) {
            if (tv != null) {
                tv.setText(dateLine);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        // Display description
        tv = (TextView) findViewById(R.id.description_text);
        // A null description falls back to a stock string; an empty one is shown as empty.
        if (description == null) {
            description = getString(R.string.no_description);
        }
        if (tv != null) {
            tv.setText(description);
        }

        // Display artist
        tv = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // Heading, separator line and artist text are shown or hidden together; a null artist
        // counts as empty.
        if (artist.length() > 0) {
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Get current cache status
        updateCacheStatus(item.uri);
        // The download bar is hidden unless this file is downloading, so a bar left from a
        // previous track does not stay on screen.
        if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Get total duration of track in seconds; will be zero if not set in RSS
        int duration = item.duration;

        // Show duration; will be zero if not set in RSS
        if (duration > 0) {
            // Seek bar max is set in milliseconds from the feed's seconds: 95 seconds gives 95000.
            // With no duration the previous max stays until updateSeekBar reads the service's
            // duration.
            s = TimeFormatter.formatDuration(duration);
            setTotalTime(s);
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000); // Total duration in milliseconds
            }
        }

        // See if we have cached seek position
        restoreCachedProgress(item.uri);

        // Menu items and play controls depend on currentTrack, so they refresh after it changes;
        // syncPlaybackState may replace the restored progress with the service's position, or
        // reset it when the service is stopped on this track.
        updateGotoTrackItem();

        updateMenuItems();

        syncPlaybackState();

        getActivityTitleForAnalytics();
        // Logs a Show Track event with the episode title, under a category built from the podcast
        // name resolved for podcastId.
        String category = "Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")";
        String action = "Show Track";
        String label = title;
        FirebaseTracker.logEvent(category, action, label);
    }
    
    // Returns true if playing playlist
    private boolean isPlayingPlaylist() {
        // True when the bound service holds the same playlist as this screen, whichever track it
        // is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(final String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(uri);
        return state == CacheState.DOWNLOADING;
    }

    // Returns true if the displayed track is the playlist's current track
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index, not the service's, with the displayed index.
        return (playlist != null && playlist.getCurrentIndex() == currentTrack);
    }

    private boolean isQueuedOrDownloading(final String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    // Returns true if the service holds the displayed track
    private boolean isCurrentTrackPlaying() {
        // Stricter than isPlayingPlaylist: the service's currentIndex must also equal the
        // displayed index. It does not check whether audio is actually playing.
        return (audioService != null && playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == currentTrack;
    }

    // Returns true if the specified file is currently displayed
    private boolean isCurrentFile(final String file) {
        // Null or empty names never match, so broadcasts without a file are ignored even when no
        // track is shown and getCurrentFile returns an empty string.
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    // Returns current cache state
    private CacheState getCacheStatus(final String file) {
        // NONE when the cache service is unbound.
        CacheState state = CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getState(file);
        }
        return state;
    }

    // Pauses playback
    private void pausePlayback() {
        // Acts only when the service is on the displayed track; the file is marked PAUSED in the
        // cache before the PAUSE intent is sent.
        if (audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == currentTrack)
                ) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Zero when the seek bar is missing, so SEEK_TO then points at the start.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    // Replaces status message with specified text
    private void showStatusMessage(final String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    // Returns name of current audio file
    private String getCurrentFile() {
        // Empty when there is no playlist or no item at currentTrack; receivers check that their
        // URI is non-empty first, so an empty result matches no broadcast.
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                file = item.uri;
            }
        }
        return file;
    }

    // Updates status text for specified URI
    private void updateCacheStatus(final String uri) {
        // Leaves the status untouched when the cache service is unbound.
        if (cacheService != null) {
            CacheState state = cacheService.getState(uri);
            setStatusText(state);
        }
    }

    // Hides progress bar
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Restores track progress from cached info
    private void restoreCachedProgress(final String uri) {
        // A positive cached position is shown on the seek bar and time label; zero or negative
        // resets both to the start. With a positive value but no seek bar, nothing changes.
        if (cacheService != null) {
            int seekPos = cacheService.getProgress(uri);
            // Show cached progress if available, else start from the beginning
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            } else if (seekPos <= 0) {
                resetProgress();
            }
        }
    }

    // Gets "Go To Current Track" menu item ready to display
    private void updateGotoTrackItem() {
        // Visible when the service holds this playlist, a track is displayed, and the playlist's
        // current track differs from it. The menu is invalidated only when visibility actually
        // changes.
        if (gotoCurrentItem != null) {
            boolean show = audioService != null && currentTrack != -1 && isPlayingPlaylist() && !isCurrentTrack();
            boolean isVisible = gotoCurrentItem.isVisible();
            if (isVisible != show) {
                gotoCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Displays total time
    private void setTotalTime(final String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Download and cancel apply only to remote items not yet cached; delete applies to any cached
     * file. Each item changes only when its visibility differs, followed by one invalidate.
     * Example: a remote uncached file in state DOWNLOADING hides download, since canDownload is
     * false, and shows cancel.
     */
    private void updateMenuItems() {
        boolean needRefresh = false;
        boolean canDownload = false;
        boolean canDelete = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null && item.isRemote()) {
                if (!cacheService.isCached(uri)) {
                    canDownload = true;
                }
            }
            if (downloadItem != null) {
                boolean show = canDownload ? canDownload(uri) : false;
                boolean isVisible = downloadItem.isVisible();
                if (isVisible != show) {
                    needRefresh = true;
                    downloadItem.setVisible(show);
                }
            }
            if (cancelDownloadItem != null) {
                boolean show = canDownload ? isQueuedOrDownloading(uri) : false;
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible != show) {
                    needRefresh = true;
                    cancelDownloadItem.setVisible(show);
                }
            }
            if (deleteItem != null) {
                boolean show = cacheService.isCached(getCurrentFile());
                boolean isVisible = deleteItem.isVisible();
                if (isVisible != show) {
                    needRefresh = true;
                    deleteItem.setVisible(show);
                }
            }
        } else {
            // Without a bound cache service or a playlist, every download-related item ends up
            // hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    needRefresh = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    needRefresh = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    needRefresh = true;
                    deleteItem.setVisible(canDelete);
                }
            }
        }
        // Invalidating makes onPrepareOptionsMenu run again, which recomputes the same items.
        if (needRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    // Displays current time
    private void setCurrentTime(final String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    // Syncs state of Play/Pause button and seekbar with actual playback state
    private void syncPlaybackState() {
        // Nothing to sync without a bound service. If the service is on another track or playlist,
        // play shows and the time blinks.
        if (audioService == null) {
            return;
        }
        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            startBlinking();
            return;
        }
        // Playing shows the cache state or PLAYING and refreshes the seek bar; Paused stops
        // blinking; Stopped resets progress. Preparing shows buffering for uncached remote files
        // and returns without setting a status, as does any other state.
        boolean nowPlaying = audioService.isPlaying();
        updatePlayPauseButtons(nowPlaying);
        AudioService.PlaybackState state = audioService.getState();
        CacheState statusState;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            statusState = getCacheStateOr(getCurrentFile(), CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            statusState = CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            statusState = getCacheStateOr(getCurrentFile(), CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isCached(item.uri)) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }
        setStatusText(statusState);
    }

    /**
     * Returns the seek bar to zero and the label to 0:00, used when playback stops or another
     * track is playing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Enables seek bar and starts updating it every second while playing
    private void updateSeekBar() {
        // Looked up again on every call, which also restores the field after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentTrack = isPlayingPlaylist && audioService.currentIndex == currentTrack;
        // When the service is prepared on the displayed track, max and position come from it;
        // otherwise the file's cached progress is shown and the max stays as loadTrack set it.
        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String time;
            if (position > 0) {
                seekBar.setProgress(position);
                time = TimeFormatter.formatTime(position);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTime(time);
            // The service's duration replaces the feed value shown by loadTrack.
            int d = audioService.getDuration();
            String total = d > 0 ? TimeFormatter.formatTime(d) : "0:00";
            setTotalTime(total);
            if (audioService.isPlaying()) {
                // Starts the progressUpdater loop, which reposts itself every second while
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Set progress from cache
            AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
            if (cacheService != null && item != null) {
                int position = cacheService.getProgress(item.uri);
                String time;
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
            } else {
                // Without cache data or an item the bar resets, but the time label keeps its text.
                seekBar.setProgress(0);
            }
        }
        // Each call installs a new listener in place of the old one. Only user drags act: the
        // service seeks only when on the displayed track, but the label and cached progress update
        // whenever the service is bound, and playTrack sends the dragged position as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentTrack = isPlayingPlaylist && audioService.currentIndex == currentTrack;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.formatTime(progress);
                        setCurrentTime(time);
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            }
        });

        // Pause shows only when the service is playing the displayed track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    // Advances seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the service is playing or paused. The position is shown only for the
            // displayed track, but the loop reposts while audio plays even on another track, and
            // it stops once playback pauses or ends or the seek bar is cleared.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Update seek bar
                boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isPlayingPlaylist && audioService.currentIndex == currentTrack;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);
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
    };

    // Stops blinking of current time display
    private void stopBlinking() {
        // The time is left visible after stopping so a paused track shows a steady position.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking of current time display
    private void startBlinking() {
        // Does nothing until the time view has been looked up, which only happens in
        // setCurrentTime.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Gets name of Activity for analytics purposes
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Defines the names of the classes for all parents of this activity
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // Returns true if parent Activity can be displayed
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key material.
        return navigationChecker.isReachable(this, "material");
    }

    // Returns true if toolbar should be shown; false otherwise
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // Handle selection of options from context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // IDs match those added in onCreateContextMenu: 11 download and play, 12 download, 13
        // cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break
        // instead of returning log the Play analytics event after the switch.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem == null) {
                        return true;
                    }
                    // A fresh request code keeps this PendingIntent distinct from earlier ones; it
                    // goes with the download as its autoplay intent, by direct call or, when the
                    // cache service is unbound, as an extra on a DOWNLOAD start intent.
                    int reqCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast19556.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, reqCode);
                    if (cacheService != null) {
                        cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                    } else {
                        // Start AudioCache Service
                        intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    break;
                } else {
                    return true;
                }
            // Plain download: without a bound service the request goes through a start intent with
            // AUTOPLAY false.
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    // Start AudioCache Service
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // Start AudioCache Service
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 14:
                // Stream always passes STREAM; play uses the preferred type loaded in onStart.
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerType);
                break;
            case 16:
                // Pause playback
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind needs the service to hold this playlist. It seeks the service to 0 and clears
            // cached progress for the playlist's current item; the seek bar resets only when that
            // item is the displayed one.
            case 18:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19556");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19556_activity_title);

        // The control strip is inflated from a ViewStub; NO_ID keeps the inflated layout's own ID,
        // and a null result hides the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                // Hide stub if inflation failed
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons and their container also get context menus, so a long press opens the
        // stream/download choices while a tap plays or pauses.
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
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Without an ID from the intent, the podcast ID is resolved from this activity's class
        // name.
        if (podcastId == -1) {
            podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast19556");
        }

        // The restored index stays in currentTrack; onStart reloads it once a playlist is
        // available.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }

        // Load track from the launch intent
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19556_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ensure we have appropriate tints
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, only the header title is set and the menu has
        // no entries.
        if (cacheService == null || playlist == null) {
            return;
        }

        CacheState state;

        AudioItem item = playlist.getItem(currentTrack);

        // Remote files not yet cached get download, cancel and stream choices; everything else,
        // including cached remote files, local items and a missing item, gets the play/pause/stop
        // group.
        if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                // Show cancel download
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Offer streaming unless the file is already in use
            boolean showPlay = false;
            String uri = getCurrentFile();
            if (cacheService != null) {
                state = cacheService.getState(uri);
                // Stream is offered unless the file is streaming, downloading, downloaded, playing
                // or paused, so NONE, QUEUED and other states allow it.
                if (state != CacheState.STREAMING
                        && state != CacheState.DOWNLOADING
                        && state != CacheState.DOWNLOADED
                        && state != CacheState.PLAYING
                        && state != CacheState.PAUSED
                        ) {
                    showPlay = true;
                }
            }
            if (showPlay) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause needs the service actively playing the displayed track; stop also accepts
            // paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With the service unbound, isCurrentTrackPlaying is false, so Play is always added
            // and isPlaying is not called.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears whenever the seek bar shows progress; its handler then checks that the
        // service holds this playlist.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any cached file, remote or not.
        if (cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get handle to "Go To Current Track" menu item so we can manage its enabled/disabled status
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        // Get download items to enable/disable
        downloadItem = menu.findItem(R.id.download);
        // Items missing from the menu resource stay null, and every later user checks for that.
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show/hide share menu item
        if (showShareItem) {
            // Find share item 
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Make it always display in Action Bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set share icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Loads delayed ad when returning to this Activity
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so it no longer changes the time view after the activity is gone.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent lets later getIntent calls, as in onStart, see this intent. The newest shared
        // playlist replaces the held one when it exists, and the track changes only if the intent
        // carries a TRACK_INDEX.
        if (intent != null) {
            // Save intent
            setIntent(intent);
            Playlist p = Podcast19556_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int trackIndex;
            trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Preferences and share break out of the switch so the built intent is started below;
        // every other case returns directly.
        switch (item.getItemId()) {
            case R.id.preferences:
                // Start Preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // The text is the title, an optional parenthesised list of author, show and
                // formatted date, then a space and the URI. Example: title T, author A, show S, no
                // date, URI U gives "T (A, S) U". Dates DateParser cannot read are left out.
                String content = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String author = audioItem.artist;
                        String show = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasShow = show != null && show.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasShow || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasShow) {
                                    title += ", " + show;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasShow) {
                                title += show;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                        content = title;
                    }
                    title = content;
                }
                // Sent as plain text wrapped in the listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; -1 means there is none and shows a toast.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    // Start AudioCache Service
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // Start AudioCache Service
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Unlike updateGotoTrackItem, this check does not need a displayed track; it shows the
        // item when the service holds this playlist and its current index is set and differs from
        // currentTrack.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlayingPlaylist && playingTrack != -1 && playingTrack != currentTrack);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Same rules as updateMenuItems, but also gated by downloadsEnabled and applied without
        // comparing against current visibility.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            boolean canDownload = false;
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null && item.isRemote()) {
                if (!cacheService.isCached(uri)) {
                    canDownload = true;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload ? canDownload(uri) : false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload ? isQueuedOrDownloading(uri) : false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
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

    // Handle notification of restored state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Handle notification of resumed activity
    @Override
    public void onResume() {
        super.onResume();
    }

    // Handle notification save instance data
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The displayed index is saved under Track and read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        // Save current track
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shared playlist is fetched only when none is held, so a playlist adopted from the
        // service is kept.
        if (playlist == null) {
            playlist = Podcast19556_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            // A known currentTrack wins over the launch intent; TRACK_INDEX is read only when no
            // track is displayed yet.
            if (currentTrack != -1) {
                trackIndex = currentTrack;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Get player type from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start AudioService
        if (!serviceBound && !serviceBinding) {
            // The audio service is only bound here; startAudioService starts it on the first play.
            // serviceBinding prevents a second bind before the connection arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start AudioCache Service
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound so it can keep running after onStop
            // unbinds; BIND_IMPORTANT asks the system to treat it as important to this client.
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast19556_cache.dat");
        }

        // Each filter lists every action its receiver handles; an action left out here never
        // reaches that receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // The audio service has not connected yet at this point, so this returns early;
        // audioConnection calls it again once bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cache data is saved before the service reference is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding covers both a finished and a pending bind, and the flags reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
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

        // Cleared so the next start looks the views up again.
        statusText = null;
        seekBar = null;
    }

    // Sets color for toolbar and status bar
    @Override
    protected void onToolbarSwatchReady(int blendedColor, int titleTextColor) {
        // -1 means no swatch color, leaving backgrounds as they are; the title text color still
        // goes to applyTintColor, where -1 triggers the theme lookup.
        if (blendedColor != -1) {
            // Set toolbar color
            toolbarColor = blendedColor;
            // Color music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            // Color header toolbar
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(titleTextColor);
    }

    // Sets content view associated with this Activity
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles broadcasts sent by AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // Reacts only when the broadcast has player type 2, carries an item, and that item
                // is the playlist's current item and the displayed track; any other state change
                // resets this screen to idle with play showing.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == currentTrack
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other string or for null.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    boolean isPlaying = state == PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    CacheState statusState;
                    // Start or stop blinker as required
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        statusState = getCacheStateOr(getCurrentFile(), CacheState.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        statusState = CacheState.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        statusState = getCacheStateOr(getCurrentFile(), CacheState.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(item.uri)) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusText(statusState);
                    if (state == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Some other track or streaming files playing
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position changed; update progress bar
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Positions for other files are ignored; for this file the seek bar and the cached
                // progress both follow the service.
                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                // Ignored
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // New track starting
                int track = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only while it plays this playlist; an index
                // equal to the displayed one is ignored.
                if (track != currentTrack && isPlayingPlaylist()) {
                    loadTrack(track);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Error occurred in media player
                if (audioService != null) {
                    // Playback errors are shown only while the service is bound.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles broadcasts sent by AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED refreshes the menu only for the two cache files this activity selects and
            // preloads.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast19556_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download queued, started, or progress updated
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // File was downloaded or already in cache
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheState.DOWNLOADED);
                        // The file is recorded as DOWNLOADED, together with the service's position
                        // when it is on this track. Otherwise only the state is set.
                        if (cacheService != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null && isCurrentTrackPlaying()) {
                                currentPosition = audioService.getPosition();
                            }
                            if (currentPosition != -1) {
                                cacheService.setProgressState(fromUri, currentPosition, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message stays for 4.5 seconds; then the runnable shows
                        // PLAYING or PAUSED from the service, or else the file's cache state, and
                        // refreshes the menu.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast19556_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error occurred
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty message is shown inside error_message; otherwise the generic
                        // ERROR label is used.
                        String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Cache status changed
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            // STATUS must name a CacheState constant; Enum.valueOf throws for any
                            // other string.
                            CacheState state = CacheState.valueOf(status);
                            setStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts sent by FileDownloader Service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress updated
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows downloaded of total and the bar
                        // shows converted units, hidden once progress reaches the total. A total
                        // of 0 shows only the downloaded amount and leaves the bar as it was.
                        if (totalBytes > 0) {
                            String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(status);
                            int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                            int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(status);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheState.CANCELLED);
                        // A cancelled download also hides the bar, which PROGRESS would otherwise
                        // leave visible.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error occurred
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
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
     * Handles clicks on the play button
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred player type, so a tap on an uncached remote episode downloads
            // instead of streaming when that preference is not STREAM.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast19556");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Provide service instance, connecting activity and service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get reference to service
            ServiceBinder binder = (ServiceBinder) service;
            // A null service reference leaves serviceBound false, but serviceBinding stays set, so
            // onStop still unbinds.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();

            // Playlists are reconciled: an empty service playlist is replaced by ours; an equal
            // one replaces ours so both share one instance; a different one is replaced only when
            // its state is not Preparing, Playing or Paused, so active playback of another
            // playlist continues.
            if (playlist != null) {
                // Pass new playlist to service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service playlist matches; assign it
                    playlist = servicePlaylist;
                } else {
                    // Different playlist; see if we need to use it
                    if (servicePlaylist.state != PlaybackState.Preparing
                            && servicePlaylist.state != PlaybackState.Playing
                            && servicePlaylist.state != PlaybackState.Paused) {
                        // No active player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto item depends on the service's playlist, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // If service has the current track paused, update the blinker
                if (audioService != null
                        && playlist.getCurrentIndex() == currentTrack
                        && audioService.getState() == PlaybackState.Paused) {
                    // We have the currently selected playlist
                    AudioItem item = playlist.getCurrentItem();
                    // A paused current track that matches the service's item shows a steady time
                    // instead of blinking.
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Check playlist to see if service has one we can use
                Playlist playlist = audioService.getPlaylist();
                // Without a playlist of our own, the service's playlist is adopted when it is
                // non-empty, its player type is 2 and its class names match this activity; its
                // current track is then loaded.
                if (playlist != null && playlist.size() > 0) {
                    if (audioService.playerType == 2) {
                        // Check className to figure out if it's us
                        String className = getClass().getName();
                        // The service's playlist is used only if its parent name equals this class
                        // name or this class name contains its parent class name. String.contains
                        // throws on a null argument, so playlist.className must be set whenever the
                        // first test fails.
                        if (className.equals(playlist.classNameFragment)
                                || className.contains(playlist.className)) {
                            // Use playlist from service
                            Podcast19556_Episode.this.playlist = playlist;

                            loadTrack(Podcast19556_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on an unexpected disconnect; serviceBinding is untouched, so onStop still
            // unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Provide service instance, connecting activity and service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get reference to service
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set even when the reference is null, so onStart does not bind again.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and preloads this podcast's file; the LOADED
                // broadcast for either one refreshes the menu.
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast19556_cache.dat");

                // Now that service is available, check current file download state
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // When the service is already on this track its position takes precedence,
                        // so cached progress is restored only otherwise.
                        boolean continuePlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == currentTrack;
                        if (!continuePlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

}
