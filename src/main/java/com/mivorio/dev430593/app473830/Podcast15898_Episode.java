/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download
 * and delete it. onStart loads the playlist, renders the chosen track with showTrack, binds to
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. The playlist, trackIndex and the
 * two service references are shared by every method. Most checks ask whether the audio service
 * holds the same playlist with its currentIndex on trackIndex. Service broadcasts and the seek bar
 * listener keep the status text, seek bar, play/pause buttons and download menu items in step with
 * playback and cache state.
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
 * The activity the overview describes. Playback always uses player type 2: every intent sent to
 * AudioService carries it, and the audio receiver ignores state broadcasts for any other type.
 */
public class Podcast15898_Episode extends MivorioActivity {
    /**
     * -1 means not resolved yet. onCreate resolves it from the podcast's class name, and showTrack
     * uses it to name the podcast in its analytics event.
     */
    int podcastId = -1;

    /**
     * Static, so every instance shares one checker. isParentReachable is its only user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static flag for download features. While false, onPrepareOptionsMenu hides download, cancel
     * and delete, and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * Set in onCreateOptionsMenu and null until the options menu exists, which is why each updater
     * null-checks it.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Found lazily by id on first use, because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    /**
     * Obtained in onCreate. onStart registers the receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * May be replaced by the audio service's own Playlist instance when both describe the same
     * playlist, so the current index and state are shared with the service.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. showTrack sets it only after it finds a valid item, and
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Reloaded from PodcastPreferences on each onStart. The play button and context item 15 use
     * it; context item 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * audioBound becomes true once the connection delivers a live service. audioConnectRequested
     * is set just before bindService so onStart does not bind twice while a connection is pending.
     * onStop clears both.
     */
    private boolean audioBound;
    private boolean audioConnectRequested;
    /**
     * Each receiver is non-null only while registered, so onStart can test for null to avoid
     * registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private final Handler handler = new Handler();

    /**
     * Same bound/requested pair as the audio flags, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheConnectRequested;

    /**
     * Phase of the paused blink. The blink runnable flips it on every tick.
     */
    private boolean blinkVisible;
    /**
     * ARGB tint for the control icons and texts. The 0xDF alpha makes the default white slightly
     * translucent until applyToolbarColor picks a theme or swatch color.
     */
    private int toolbarColor = 0xDFFFFFFF;

    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Accent from the toolbar swatch, painted behind the controls and the episode header.
     */
    private int accentColor;

    /**
     * One instance of each listener. updatePlayPauseButtons swaps them on the controls container,
     * so a click there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts playback in the current playMode, then logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            // Log the analytics event
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast15898");

        }
    }

    /**
     * Pauses only if the audio service is on this playlist and track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looks the seek bar up again whenever the field is null. onStop nulls it, so after a restart
     * it is fetched from the current view hierarchy.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own state for the file and uses the given default only when the cache
     * reports NONE or is unbound. For example, with the file DOWNLOADED and PLAYING as default,
     * the result is DOWNLOADED.
     */
    private CacheState cacheStatusOr(String file, CacheState defaultCacheState) {
        // With no cache service this is NONE, so the default always wins.
        CacheState cacheState = cacheService != null ? cacheService.getState(file) : CacheState.NONE;
        if(cacheState != CacheState.NONE)
            return cacheState;
        else
            return defaultCacheState;
    }

    /**
     * -1 asks for the text color of the theme's toolbar_theme attribute. If that attribute does
     * not resolve (0), the current toolbarColor is kept. Any other value is used directly. All
     * found views get the tint and missing ones are skipped.
     */
    private void applyToolbarColor(int newColor){
        if(newColor == -1) {
            // Resolving the theme first lets the controls match the toolbar text even before a
            // swatch is ready.
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeResource != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeResource));
                toolbarColor = newColor;
            }
        }
        else{
            toolbarColor = newColor;
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null){
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView time_current = (TextView)findViewById(R.id.time_current);
        if(time_current != null){
            time_current.setTextColor(toolbarColor);
        }

        final TextView status_text = (TextView)findViewById(R.id.status_text);
        if(status_text != null){
            status_text.setTextColor(toolbarColor);
        }

        final TextView time_total = (TextView)findViewById(R.id.time_total);
        if(time_total != null){
            time_total.setTextColor(toolbarColor);
        }

        final TextView track_text = (TextView)findViewById(R.id.track_text);
        if(track_text != null){
            track_text.setTextColor(toolbarColor);
        }

        final TextView date_text = (TextView)findViewById(R.id.date_text);
        if(date_text != null){
            date_text.setTextColor(toolbarColor);
        }
    }

    /**
     * Called with colors taken from the header image's palette. An accent of -1 leaves both
     * backgrounds as they are, while the tint always goes through applyToolbarColor, where -1
     * again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accent, int toolbarTint){
        if(accent != -1){
            accentColor = accent;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }

            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if(header != null) {
                header.setBackgroundColor(accentColor);
            }

        }

        applyToolbarColor(toolbarTint);
    }

    /**
     * Starts the service before binding so it keeps running after this activity unbinds in onStop.
     * When a binding already exists, onServiceConnected will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent serviceIntent){
        startService(serviceIntent);
        if (!audioBound) {
            audioConnectRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }

    }

    /**
     * Context menus may be rebuilt for several registered views. The findItem check keeps each id
     * from being added twice.
     */
    private static void addMenuItem(ContextMenu menu, int which, int stringId) {
        if (menu.findItem(which) == null) {
            menu.add(Menu.NONE, which, Menu.NONE, stringId);
        }
    }

    /**
     * Stopped and ready have no label to show, so the line is cleared. Every other state shows its
     * own label.
     */
    private void setStatusText(CacheState state) {
        // The field is nulled in onStop, so the view is looked up again when needed.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless trackIndex is valid in the playlist. Local and asset items play
     * directly. Remote items play from the cache if cached, are streamed when playerType is
     * STREAM, and otherwise a download is started when canDownload allows it. Each play path sends
     * the slider position as SEEK_TO and also saves it as cache progress.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex) )
            return;
        // Hands this playlist to a bound service before the PLAY intent, so TRACK_INDEX is read
        // against the same list. playerType 2 matches the PLAYER_TYPE extra below.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        Intent serviceIntent;
        AudioItem audioItem =  playlist.getItem(trackIndex);
        if (audioItem == null)
            return;
        // Local and asset items need no cache, so they play even when the cache service is
        // unbound.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            // Playback resumes from where the slider stands. For example, after the user drags to
            // 90000 it starts there, and the cache records the same progress for the next visit.
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekTo);
            }
            setStatusText(CacheState.PLAYING);
            startAudioService(serviceIntent);
			return;
        }
        // Local items have already returned above, so this drops only items that are neither
        // remote, local nor assets.
        if (audioItem.isLocalFile() || !audioItem.isRemote())
            return;
        // Every remaining path needs the cache, so without a bound service the user gets a toast
        // and nothing starts.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
        }
        // A cached file plays from storage. The label stays STREAMING only if the service is
        // already streaming this very file.
        if (cacheService.isCached(audioItem.uri)) {
            serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            cacheService.setProgress(audioItem.uri, seekTo);
            CacheState cacheStatus = CacheState.PLAYING;
            if (audioService != null) {
                AudioItem currentItem = audioService.getCurrentItem();
                if (isCurrentFile(currentItem.uri) && audioService.isStreaming())
                    cacheStatus = CacheState.STREAMING;
            }
            setStatusText(cacheStatus);
            startAudioService(serviceIntent);
            return;
        }
        // Streaming of an uncached file. The label is STREAMING unless the service reports playing
        // this file from cache.
        if (playerType == PlayerType.STREAM) {
            serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
            cacheService.setProgress(audioItem.uri, seekTo);
            CacheState cacheStatus = CacheState.STREAMING;
            if (audioService != null) {
                AudioItem currentItem = audioService.getCurrentItem();
                if (isCurrentFile(currentItem.uri) && audioService.isPlayingFromCache())
                    cacheStatus = CacheState.PLAYING;
            }
            setStatusText(cacheStatus);
            startAudioService(serviceIntent);
            return;
        }
        // Download mode. The request is sent only when no download or playback is under way and
        // external storage is available. The current slider position is saved first so later
        // playback resumes there.
        if (canDownload(audioItem.uri)) {
            String file = audioItem.uri;
            if (file != null && file.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                    // Passes true as the second argument, where the plain download in both menus
                    // passes false. A false return shows the start-failure toast.
                    if (!cacheService.download(file, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                } else
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the controls container's click at
     * the matching listener. Each view is found lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null)
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False without a cache service. Otherwise true unless the file is queued, downloading,
     * downloaded or playing, so NONE, STOPPED, ERROR and CANCELLED all allow a new download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(file);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    /**
     * Renders the item at newTrack: title, "x of y" position, publish date, description, artist,
     * cache status, duration and saved progress. It then refreshes the menus and playback
     * controls. A null playlist or an index without an item returns early and keeps the previous
     * trackIndex.
     */
    private void showTrack(int newTrack) {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(newTrack);
        if (audioItem == null) {
            return;
        }

        // Set before the views are filled because getCurrentFile, updateMenuItems and
        // refreshPlaybackStatus all read trackIndex.
        trackIndex = newTrack;

        String title = audioItem.title;
        String description = audioItem.description;

        String pubDate = "";

        // A parsable date is shown relative to now at minute resolution with abbreviated units and
        // month. An unparsable one is shown as the raw string, and an empty one hides the date
        // view.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date d = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (d != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = audioItem.date;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if(titleText != null) {
            titleText.setText(title);
        }

        TextView trackNoText = (TextView)findViewById(R.id.track_text);
        String trackText = "";
        if(trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 0 of a 12-item playlist is formatted from 1 and
            // 12.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if(trackNoText != null) {
                trackNoText.setText(trackText);
                trackNoText.setVisibility(View.VISIBLE);
            }
        }
        else if(trackNoText != null){
            trackNoText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(pubDate != null && pubDate.length() > 0){
            if(dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if(dateText != null){
            dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if(descriptionText != null) {
            // A null description falls back to the no_description string, so the view never shows
            // a stale description.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        // A null artist counts as empty, which hides the heading, the divider line and the text
        // together.
        String artist = audioItem.artist != null ? audioItem.artist : "";
        if (artist.length() > 0) {
            if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if(artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if(artistHeading != null) artistHeading.setVisibility(View.GONE);
            if(artistLine != null) artistLine.setVisibility(View.GONE);
            if(artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // The download bar is hidden unless this file is downloading right now. A bar left over
        // from another track therefore disappears on a track change.
        updateStatusFor(audioItem.uri);
        if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Runs only for positive durations, so an unknown duration (0) leaves the total time and
        // slider maximum untouched.
        if(audioItem.duration > 0){
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));

            if (getSeekBar() != null) {
                // audioItem.duration is in seconds, as formatDuration above shows, while the seek
                // bar uses milliseconds, e.g. 1800 becomes 1,800,000.
                int duration = audioItem.duration * 1000;
                seekBar.setMax(duration);

            }
        }
        // Runs after the new maximum is set, because SeekBar clamps progress to its max and a
        // saved position beyond an older, smaller max would otherwise be cut short.
        restoreProgress(audioItem.uri);

        updateGoToTrackItem();

        updateMenuItems();

        refreshPlaybackStatus();

        getActivityTitleForAnalytics();
        // The event category includes the podcast name resolved from podcastId, and the label is
        // the track title.
        FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this,podcastId )+ ")", "Show Track", title);
    }

    /**
     * True when a bound audio service holds the same playlist as this screen, whichever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reports DOWNLOADING only. isQueuedOrDownloading also counts the queued state.
     */
    private boolean isDownloading(String file) {
        if (cacheService == null)
            return false;
        return cacheService.getState(file) == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null)
            return false;
        CacheState state = cacheService.getState(file);
        return state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING;
    }

    /**
     * True whenever the service holds this playlist with its currentIndex on this track, whatever
     * the playback state. Callers add isPlaying or isPaused checks when the state matters.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Null and empty strings never match, so broadcasts with no file are ignored even when no
     * track is shown (getCurrentFile then returns "").
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheState getCacheStatus(String file) {
        if (cacheService != null)
            return cacheService.getState(file);
        else
            return CacheState.NONE;
    }

    /**
     * Only the track the service is playing can be paused from here. The cache entry is marked
     * PAUSED before the PAUSE intent is sent, so a STATUS_CHANGE or later lookup sees the paused
     * state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (cacheService != null)
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Reads the seek bar's progress as the resume point, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Shows free text, such as buffering or byte progress. setStatusText shows a CacheState label
     * instead.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so equals
     * checks against broadcast extras never throw.
     */
    private String getCurrentFile() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateStatusFor(String file) {
        if (cacheService != null) {
            setStatusText(cacheService.getState(file));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A saved position of 0 or less moves the seek bar back to the start.
     */
    private void restoreProgress(String file) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else if (progress <= 0) {
                resetProgress();
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and its current track
     * is a different one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            // The trackIndex != -1 test keeps the item hidden before any track is shown.
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Syncs the download-related menu items with the cache state and refreshes the menu when one changed.
    private void updateMenuItems() {
        // Collects whether any item flipped so the menu is invalidated at most once per call.
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only remote, uncached files can be downloaded or cancelled. Local items and cached
            // ones hide both entries.
            boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.isCached(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(file);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isQueuedOrDownloading(file);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete applies to remote items whose file is already in the cache.
                boolean newVisible = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile());
                if (visible != newVisible) {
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
     * Handles AudioService broadcasts. State changes update the buttons, blink and status for this
     * track. Position changes move the seek bar and store progress. Track changes follow the
     * service to another track of the same playlist, and errors show the error label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                // Broadcasts from player types other than 2 belong to other players, so the
                // controls fall back to the not-playing look.
                if (intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0) == 2) {
                    AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");
                    // Both the playlist's current index and the broadcast's item must match this
                    // track. A broadcast about another episode resets the controls instead.
                    if (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                        String file = getCurrentFile();
                        // The STATE extra must hold the name of a PlaybackState constant, because
                        // valueOf accepts nothing else.
                        PlaybackState playbackState = PlaybackState.valueOf(state);
                        updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                        switch (playbackState) {
                            // Buffering text appears only for remote files not in the cache. A
                            // cached or local file starts without it.
                            case Preparing:
                                stopBlink();
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                                break;
                            case Playing:
                                // updateSeekBar also schedules progressUpdater while playing, so
                                // the slider keeps moving after this broadcast.
                                updateSeekBar();
                                stopBlink();
                                setStatusText(cacheStatusOr(file, CacheState.PLAYING));
                                break;
                            case Stopped:
                                resetProgress();
                                stopBlink();
                                // After a stop, a cache state such as DOWNLOADED is still shown,
                                // and only NONE falls back to the empty stopped label.
                                setStatusText(cacheStatusOr(file, CacheState.STOPPED));
                                break;
                            case Paused:
                                // The paused state makes the current time blink until play or stop
                                // calls stopBlink.
                                startBlink();
                                setStatusText(CacheState.PAUSED);
                                break;
                        }
                        // Once this track plays, the "go to current track" item may need hiding,
                        // since the current track is now the one shown.
                        if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                            updateGoToTrackItem();
                        }
                    } else {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. Matching ones also go into the cache's
                // progress so restoreProgress can return to them later.
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to the new track only when it plays this same playlist and
                // the index differs from the one shown.
                int newTrack = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                if (newTrack != trackIndex && isPlaylistActive()) {
                    showTrack(newTrack);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error label is shown only while a service is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }

        }
    }

    /**
     * Handles AudioCacheService broadcasts about the file of the shown track. These refresh the
     * menu items and status line, and the handler for a finished download also stores that file's
     * DOWNLOADED state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // The two names match the file selected and the one preloaded in the cache
                // connection. Menus are refreshed once either has loaded, since cached flags can
                // change then.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15898_cache.dat") )) {
                    updateMenuItems();
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // Unless the audio service is on this track the position is unknown (-1), so
                        // only the DOWNLOADED state is stored and the saved progress is kept.
                        int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (position != -1)
                            cacheService.setProgressState(from, position, CacheState.DOWNLOADED);
                        else
                            cacheService.setState(from, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. The status then comes from the audio
                    // service if it is playing or paused, otherwise from the cache state of
                    // whatever track is shown at that moment.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheState.PAUSED);
                                    else if (cacheService != null)
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                } else if (cacheService != null)
                                    setStatusText(cacheService.getState(getCurrentFile()));
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as its context rather than the receiver's
                    // context.
                    Toast.makeText(Podcast15898_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // A cancelled download shows its label and refreshes the menus so download is
                    // offered again.
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    // A non-empty message from the cache is shown through the error_message
                    // format. An empty one falls back to the plain error label.
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusText(CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String state = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                    if (state != null) {
                        // The STATUS extra must be a CacheState constant name for valueOf to
                        // accept it.
                        CacheState cacheState = CacheState.valueOf(state);
                        setStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for the shown file: byte progress, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the bar is sized in the
                    // units from toProgressUnits. The bar hides itself once progress reaches the
                    // total.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKbytes = TimeFormatter.toProgressUnits(progressBytes);
                        int totalKbytes = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKbytes);
                            downloadProgress.setProgress(progressKbytes);
                            downloadProgress.setVisibility(progressKbytes < totalKbytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total (0 or less), only the downloaded amount is shown
                        // and the progress bar is left as it is.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    // A cancelled or failed download hides the bar and refreshes the menus.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusText(CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Closes this screen by calling finish() before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Fixed activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Title used for analytics, taken from the podcast's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15898_activity_title);
    }

    /**
     * Puts the slider and the current time back at the start, looking the seek bar up again if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setTotalTime(String time) {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(time);
    }

    /**
     * The view reference is cached once found. The blink logic relies on this field, so it stays
     * null until a time is first set.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(time);
    }

    /**
     * Redraws the controls from the service's current state, for cases where no state broadcast
     * will arrive, such as after showTrack. If the service is on another track, the controls show
     * not-playing. Without a service nothing changes.
     */
    private void refreshPlaybackStatus() {
        if (audioService != null && !isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            stopBlink();
        } else if (audioService != null) {
            // Buttons follow isPlaying while the state switch below sets blink and status.
            // Preparing keeps the play button visible.
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusText(cacheStatusOr(getCurrentFile(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusText(cacheStatusOr(getCurrentFile(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a timer. The timer runs the toggle runnable defined below.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the timer can leave the time hidden mid-blink, so it is forced visible. This
     * happens only once the time view has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time and flips blinkVisible, producing the paused
     * blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-finds the seek bar and does nothing until the audio service is bound. When the service is
     * prepared on this track, its duration and position are used and updates are scheduled while
     * it plays. Otherwise the slider shows the cache's saved progress for the track, or 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean matchingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackMatch = matchingPlaylist && audioService.currentIndex == trackIndex;
            // Only a prepared player on this exact track has a real duration and position. In
            // every other case the item's duration set by showTrack stays as the slider maximum.
            if (audioService.isPrepared() && isTrackMatch) {
                int totalDuration = audioService.getDuration() ;
                // Uses the player's duration, which replaces the estimate showTrack derived from
                // the item's duration in seconds.
                seekBar.setMax(totalDuration);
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
                totalDuration = audioService.getDuration();
                time = totalDuration > 0 ?
                        TimeFormatter.formatTime(totalDuration) :
                        "0:00";
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    // The first progress tick runs after one second, and progressUpdater keeps
                    // rescheduling itself while playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    String time;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                } else {
                    // Without a cache service or item, only the bar is zeroed and the time text is
                    // left as it is.
                    seekBar.setProgress(0);
                }
            }
            // Listen for seek bar changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // no op
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // no op
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, which keeps setProgress calls from broadcasts and
                    // updaters from seeking the player back into itself.
                    if (fromUser && audioService != null) {
                        // The player seeks only when it is on this track. Otherwise the drag just
                        // moves the resume point that playWithMode will send as SEEK_TO.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            // Saving the dragged position keeps it across restarts through
                            // restoreProgress.
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this same track.
            updatePlayPauseButtons(audioService.isPlaying() && isTrackMatch);
        }
    }

    /**
     * Reconciles the service's playlist with this screen's once bound. An empty service playlist
     * gets ours. A matching one replaces ours so indexes and state are shared. A different
     * playlist is replaced only while it is not preparing, playing or paused. With no playlist of
     * its own, the screen adopts the service's if it was made for this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // A service whose reference is already gone leaves the activity unbound and unchanged.
            if (audioService == null)
                return;
            audioBound = true;
            // Runs before the playlist reconciliation, so it compares the service's playlist with
            // the one this screen had before.
            updateSeekBar();
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioPlaylist)){
                    playlist = audioPlaylist;
                }
                else if(audioPlaylist.state != PlaybackState.Preparing && audioPlaylist.state != PlaybackState.Playing && audioPlaylist.state != PlaybackState.Paused){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
                // Resumes the pause blink when the service is paused on this track, since no
                // Paused broadcast arrives for a state that began earlier.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem == null) {
                        return;
                    }
                    audioItem = audioItem.isSameAs(audioService.getCurrentItem()) ? audioItem : null;
                    if (audioItem != null) {
                        startBlink();
                    }
                }
            } else { // playlist == null
                Playlist audioPlaylist = audioService.getPlaylist();
                // Only a type-2 playlist whose className equals this class, or contains its
                // classNameFragment, is adopted, and its current track is then shown.
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.playerType == 2) {
                    String thisClassName = getClass().getName();
                    if (thisClassName.equals(audioPlaylist.className) || thisClassName.contains(audioPlaylist.classNameFragment)) {
                        playlist = audioPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so every later check treats the service as absent until it
            // reconnects.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, it selects the shared cache file, preloads this podcast's
     * file and shows the shown track's cache status. Saved progress is restored only when the
     * audio service is not on this track. Otherwise updateSeekBar uses the live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Set even if the reference is already gone, so onStart does not rebind. onStop still
            // unbinds because the flag is set.
            cacheBound = true;
            if(cacheService != null){
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast15898_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);
                        boolean scrollToCurrentRequired = audioService == null;
                        if (!scrollToCurrentRequired)
                            scrollToCurrentRequired = !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
                        if (scrollToCurrentRequired) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even if trackIndex has no item, so the
                    // menus reflect the new cache service.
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

    /**
     * Polls the player once a second. It moves the slider only for this track, and reschedules
     * only while playing, so a pause or stop ends the loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A paused service still gets one update so the slider shows the position where
            // playback paused.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isMatchingTrack = isPlaylistMatched && audioService.currentIndex == trackIndex;
                if (isMatchingTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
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

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The saved track is read in onCreate instead of here.
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept under "Track" so a recreated activity shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView(){
        // The shared episode layout. The controls come from a ViewStub inflated in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

    }

    /**
     * Inflates the control stub, hooks up play, pause and their context menus, resolves podcastId,
     * restores or reads the track index, loads the banner, routes volume keys to the music stream
     * and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15898_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of a
            // replacement id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                // If inflation gives no view, the stub is hidden so it takes no space.
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long press on play, pause or the whole control row opens the track context menu
            // built in onCreateContextMenu.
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

        if(podcastId == -1){
            // The id is looked up from the podcast's full class name.
            podcastId = ActivityIdResolver.resolve(this,"com.mivorio.dev430593.app473830.Podcast15898");
        }

        if(savedInstanceState != null){
            // The restored index is shown only once a playlist exists. Otherwise onStart shows it
            // after loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }

        }
        if(playlist != null && trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int track = startIntent.getIntExtra("TRACK_INDEX", -1);
                // The start intent's TRACK_INDEX picks the track, and the playlist comes from the
                // playlist manager.
                playlist = Podcast15898_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the toolbar text color from the theme until a swatch arrives.
        applyToolbarColor(-1);

    }

    /**
     * Builds the track context menu. Ids 11 to 19 are download and play, download, cancel, stream,
     * play, pause, stop, rewind and delete, matched by onContextItemSelected. Without a cache
     * service or playlist only the header is set.
     */
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        // A remote, uncached file gets download, cancel and stream entries. Local and cached files
        // get play instead.
        if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled){
                if(canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean streamEnabled = false;
            if(cacheService != null) {
                CacheState status = cacheService.getState(getCurrentFile());
                streamEnabled = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
            }

            if(streamEnabled) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause needs this track playing. Stop needs it playing or paused.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingThisTrack is false, so the inner test short-circuits and
            // play is always offered.
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind appears only when the slider is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, local or remote.
        if (cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    } 
  
    /**
     * Runs the chosen context action. Download and play (11), stream (14) and play (15) break out
     * to log a play event. The other ids return true directly, and unknown ids go to the
     * superclass.
     */
    @Override 
    public boolean onContextItemSelected(MenuItem item) { 
        Intent serviceIntent;
        switch (item.getItemId()) { 
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int code = RequestCodes.next();
                        // The pending intent lets the cache service start playback of this track
                        // once the download completes.
                        PendingIntent intent = Podcast15898.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, code);
                        if(cacheService != null) {
                            // Uses the bound service when available. Otherwise the same request
                            // goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                            cacheService.downloadFile(getCurrentFile(), false, true, intent);
                        }
                        else{
                            serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        // The break and the analytics event happen only when an item exists;
                        // otherwise true is returned without logging.
                        break;
                    }
                }
                return true;
            case 12:
                if(cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case 13:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile()) ;
                }
                return true;

            case 14:
                // Always streams, ignoring the preferred playMode.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playMode);
                break;
            case 16:
                // The same this-track check as in pausePlayback.
                if(isPlayingThisTrack()) pausePlayback();
                return true;
            case 17:
                if (isPlaylistActive()) {
                    // Stop is sent only while the service holds this playlist.
                    serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class); startService(serviceIntent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // The service rewinds its current track, so saved progress is cleared for the
                    // playlist's current item and the slider resets only if that item is the one
                    // shown.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    // With no bound service, a DELETE intent to the cache service is used instead.
                    cacheService.deleteCachedFile(getCurrentFile());
                }else {
                    serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            default: 
                return super.onContextItemSelected(item); 
        } 
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast15898");
        return true; 
    } 
        
    /**
     * Inflates the episode menu and keeps the items that the update methods toggle later. The
     * share item is kept only when shareEnabled is true. The final call goes to the superclass's
     * three-argument variant.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        final MenuItem shareMenuItem;
        if(shareEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            shareMenuItem = null;
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu( inflater,menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows when the service holds this playlist and its current index
        // is set and differs from the shown track.
        if (goToTrackItem != null) {

            if (playlist == null || audioService == null) {
                goToTrackItem.setVisible(false);
            } else {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(playlistMatch && currentTrack != -1 && currentTrack != trackIndex);
            }
        }
        // With downloads disabled, or no cache or playlist, all three download items are hidden.
        // Otherwise the same rules as updateMenuItems apply.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean trackMatch = audioItem != null && audioItem.isRemote() && !cacheService.isCached(uri);
            if (downloadItem != null)
                downloadItem.setVisible(trackMatch && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(trackMatch && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Rewind, stop, delete, download and cancel mirror the matching
     * context actions. "Go to current track" shows the playlist's current index, preferences opens
     * the settings screen, and share sends a text about the episode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        Intent intent;
        switch (menuitem.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if(cacheService != null) {
                    cacheService.download(getCurrentFile(),false);

                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.goto_current_track:
                // A missing playlist or current index shows a toast instead of changing track.
                String error = null;
                if (playlist == null) {
                    error = getString(R.string.error_no_playlist);
                } else {
                    int iTrack = playlist.getCurrentIndex();
                    if (iTrack == -1) {
                        error = getString(R.string.no_current_track);
                    } else {
                        showTrack(iTrack);
                    }

                }
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri". For example, title "Ep 5", artist
                // "Ann", no album and a parsable date give "Ep 5 (Ann, <date>) <uri>". A date that
                // cannot be parsed is left out.
                String songFullName = "";
                // Used only when there is no playlist. With a playlist but no item, the shared
                // name becomes the empty string.
                String radioName = this.getTitle().toString();
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        songFullName = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateOfProduction = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDateOfProduction = dateOfProduction != null && dateOfProduction.length() > 0;
                        if(hasArtist || hasAlbum || hasDateOfProduction) {
                            songFullName += " (";
                            if (hasArtist) {
                                songFullName += artist;
                                if (hasAlbum) {
                                    songFullName += ", ";
                                    songFullName += album;
                                }
                                if (hasDateOfProduction) {
                                    Date d = DateParser.parse(dateOfProduction);
                                    if (d != null) {
                                        songFullName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                songFullName += album;
                                if (hasDateOfProduction) {
                                    Date d = DateParser.parse(dateOfProduction);
                                    if (d != null) {
                                        songFullName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateOfProduction) {
                                Date d = DateParser.parse(dateOfProduction);
                                if (d != null) {
                                    // Without artist or album, the date follows the parenthesis
                                    // directly with no leading comma.
                                    songFullName += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            songFullName += ")";
                        }
                        songFullName +=  " ";
                        songFullName += audioItem.uri;
                    }
                    radioName = songFullName;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the name built above.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, radioName ));
                startActivity(shareIntent);
                return true;
        }

        return super.onOptionsItemSelected(menuitem);
    }
    
    /**
     * Loads the playlist and shows the saved or requested track, reloads playMode, then binds both
     * services and registers the receivers. Guards keep repeated onStart calls from binding or
     * registering twice. The final updateSeekBar does nothing until the audio service is
     * connected.
     */
    @Override 
    public void onStart() { 
        super.onStart();
        if (playlist == null) {
            // The playlist manager supplies the playlist already loaded for this podcast, which
            // may still be null.
            playlist = Podcast15898_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int track = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone creates the audio service without starting it. startAudioService starts it
        // when playback is requested.
        if(!audioBound && !audioConnectRequested) {
            audioConnectRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheConnectRequested) {
            cacheConnectRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound so downloads keep running after this
            // screen unbinds.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if(cacheBound){
            if(cacheService != null){
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast15898_cache.dat");
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
            filter.addCategory("android.intent.category.DEFAULT");

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updateSeekBar();

    }

    /**
     * Asks the cache to save before the service reference is dropped. It unbinds whenever a bind
     * is bound or pending, unregisters all receivers and forgets the cached seek bar and status
     * views so they are found again on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioBound || audioConnectRequested) {
            // A pending bind is also unbound, which cancels the connection so its callback cannot
            // arrive after stop.
            unbindService(audioConnection);
            audioBound = false;
            audioConnectRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheConnectRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnectRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy(){
        // Stops the blink timer before the activity goes away.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

    }


    /**
     * Reuses this activity for a new start intent. It keeps the intent for later getIntent calls,
     * switches to the manager's playlist when one is loaded and shows TRACK_INDEX if given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast15898_PlaylistManager.getLoadedPlaylist();
            if (p != null) {
                playlist = p;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    protected boolean isParentReachable(){
        // The static checker decides whether the parent screen can be reached, passing "material"
        // as the style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        // Candidate parent classes come from the activity_000_classes string array resource.
        String[] classNamesArray = getResources().getStringArray(com.mivorio.dev430593.app473830.R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

}
