/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, cancel or delete it. In onStart the activity binds an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop
 * releases all of them. Because either binding may not have connected yet, almost every helper
 * checks the two service fields for null. loadTrack fills the screen for one index, and updates
 * then come back from the services through the receivers, most of whose branches act only when the
 * broadcast's file or item matches the track on screen. The seek bar, status text, blinking time
 * and menu items are all recomputed from playlist, trackIndex and the two service references.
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

public class Podcast27500_Episode extends MivorioActivity {
    /**
     * Only used to post the delayed status refresh that follows a DELETED broadcast for the shown
     * file.
     */
    private final Handler handler = new Handler();
    /**
     * Static and shared by all instances; when false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out its download entries.
     */
    private static boolean downloadsEnabled;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and loadTrack puts the resolved name
     * into the analytics group title.
     */
    int podcastId = -1;
    /**
     * The playlist the shown track comes from; when the audio service holds an equal playlist, the
     * service's own instance replaces this one so both share one current index.
     */
    private Playlist playlist;
    /**
     * Index of the shown track in playlist, or -1 before any track has loaded; saved under "Track"
     * so the same episode comes back after recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean shareEnabled = false;
    /**
     * True from the bind request until onStop; together with audioServiceBound it stops onStart
     * from binding twice and lets onStop unbind a bind that is still pending.
     */
    private boolean audioServiceBinding;
    /**
     * Set only once onServiceConnected receives a non-null service, so a bound connection with a
     * null service still counts as unbound.
     */
    private boolean audioServiceBound;
    /**
     * Unlike audioServiceBound, this is set on connection even when the cache service reference
     * turns out null.
     */
    private boolean cacheBound;
    /**
     * Pending-request flag for the cache binding, the counterpart of audioServiceBinding.
     */
    private boolean cacheBindRequested;
    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Passed to play() by the play button and the Play context item; for an uncached remote track
     * it decides between streaming (STREAM) and downloading. Re-read from preferences on every
     * onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Starting colour only; applyTint replaces it with the theme's toolbar text colour or with the
     * colour handed over by the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * These four menu item fields stay null until onCreateOptionsMenu runs, so every method that
     * touches them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Looked up lazily by hideDownloadProgress and the progress broadcast, then kept.
     */
    private ProgressBar downloadProgress;
    /**
     * statusText and seekBar are reset to null in onStop, so the next use looks them up again from
     * the current layout.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Null until onServiceConnected delivers a live instance, and again after disconnection or
     * onStop.
     */
    private AudioService audioService;
    /**
     * Same life cycle as audioService, but for the cache service that tracks download state and
     * stored playback progress per file URI.
     */
    private AudioCacheService audioCacheService;

    /**
     * A non-null receiver field means it is registered with localBroadcastManager; onStop
     * unregisters each one and nulls the field so onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * One static checker shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27500_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Lazy lookup; callers still read the seekBar field directly after calling this, relying on it
     * to have filled the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache service for the file's state and falls back to defaultState when there is no
     * cache service or the state is NONE. Example: with a DOWNLOADING file and default PLAYING the
     * result is DOWNLOADING; with an unknown file it is PLAYING.
     */
    private CacheItem.CacheState cacheStatusOr(String fileUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) state = defaultState;
        return state;
    }

    /**
     * A color of -1 means derive the tint from the text colour of the toolbar theme attribute; if
     * that attribute resolves to 0 the previous tintColor stays. The tint then goes to the play
     * and pause icons and to five text views, skipping any view the layout lacks.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, attr));
            }
        } else {
            tintColor = color;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the icon entirely in tintColor while keeping its alpha shape.
        if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        play = (ImageView) findViewById(R.id.pause);
        if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    /**
     * startService comes first so playback keeps running after this activity unbinds in onStop;
     * binding follows only when not yet bound.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound
            updateSeekBar();
        }
    }

    /**
     * onCreateContextMenu can reach the same id along several paths, and this check keeps each
     * context entry to a single appearance.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringResId);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its label.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses among three paths: local file, asset or live stream plays directly; a remote cached
     * file plays from cache; a remote uncached file streams when playerType is STREAM, else it is
     * queued for download. Nothing happens when there is no playlist or trackIndex is not valid
     * for it.
     */
    private void play(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service gets this playlist and player type 2 before the PLAY intent arrives, so the
        // TRACK_INDEX extra refers to this playlist; the same value 2 is what the state receiver
        // filters on.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            if (track.isLocalFile() || track.isAsset() || track.type.isLiveStream()) {
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                // The seek bar position is both sent as SEEK_TO and stored as the file's progress,
                // so playback starts where the bar stands and a later visit restores it.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(track.uri, seekPosition);
                }
                showStatus(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
            } else if (!track.type.isLiveStream() && track.isRemote()) {
                if (audioCacheService != null) {
                    // check if the file has already been downloaded
                    if (audioCacheService.isCached(track.uri)) {
                        // play from cache
                        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(track.uri, seekPosition);
                        // Shows STREAMING only when the service is already on this file and
                        // streaming it; otherwise PLAYING. Example: service idle or on another
                        // file gives PLAYING.
                        CacheItem.CacheState status = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) ? CacheItem.CacheState.PLAYING
                                : audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        showStatus(status);
                        startAndBindAudio(intent);
                    } else if (playerType == PlayerType.STREAM) {
                        // stream the file
                        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(track.uri, seekPosition);
                        // Mirror of the cached case: STREAMING unless the service is already on
                        // this file and reports playing from cache.
                        CacheItem.CacheState status = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) ? CacheItem.CacheState.STREAMING
                                : audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                        showStatus(status);
                        startAndBindAudio(intent);
                    } else if (isDownloadable(track.uri)) {
                        String fileUri = track.uri;
                        if (fileUri != null && fileUri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The current bar position is stored before downloading so
                                // playback of the finished file can resume from it.
                                audioCacheService.setProgress(track.uri, getSeekPosition());
                                // download returning false means the request was not started,
                                // which the user sees as a toast.
                                if (!audioCacheService.download(fileUri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click listener is switched to
     * match, so a tap anywhere on the controls either plays or pauses.
     */
    private void updateControlButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false
     * without a cache service. Example: CANCELLED or ERROR gives true, so a failed download can be
     * retried.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fileUri);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * When playlist.getItem(index) returns null nothing changes, trackIndex included; otherwise
     * trackIndex is updated first because every later step reads it.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            this.trackIndex = index;
            String trackTitle = track.title;
            String description = track.description;
            String date = "";
            // A parseable date is shown relative to now at minute granularity with abbreviated
            // units; an unparseable one is shown as the raw string.
            if (track.date != null && track.date.length() > 0) {
                Date d = DateParser.parse(track.date);
                Date now = new Date();
                if (d != null) {
                    date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    date = track.date;
                }
            }

            TextView text = (TextView) findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackTitle);
            }

            text = (TextView) findViewById(R.id.track_text);
            // Position text uses a 1-based index: trackIndex 0 in a playlist of 12 shows 1 and 12
            // through the x_of_y string.
            if ((this.trackIndex != -1) && (playlist != null)) {
                String positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                if (text != null) {
                    text.setText(positionText);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            text = (TextView) findViewById(R.id.date_text);
            // Empty or missing dates hide the date view instead of leaving an empty line.
            if ((date != null) && (date.length() > 0)) {
                if (text != null) {
                    text.setText(date);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            text = (TextView) findViewById(R.id.description_text);
            if (text != null) {
                // A null description shows the no_description text; an empty one is shown as is.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                text.setText(description);
            }

            TextView label = (TextView) findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            text = (TextView) findViewById(R.id.artist_text);
            // Heading, divider line and artist text are shown or hidden together, depending on
            // whether the artist is non-empty.
            String artist = track.artist != null ? track.artist : "";
            if (artist.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(artist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // The download bar is hidden unless the cache reports DOWNLOADING, so a bar left over
            // from another track does not stay on screen.
            refreshStatus(track.uri);
            CacheItem.CacheState downloadStatus = getCacheStatus(track.uri);
            if (downloadStatus != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // The bar's maximum is duration times 1000, the scale that formatTime receives for
            // positions; duration 90 gives a maximum of 90000. A duration of 0 or less keeps the
            // earlier maximum and total time.
            if (track.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(track.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(track.duration * 1000);
                }
            }

            // Stored progress is restored before syncPlayerState, so a track the service is
            // currently on gets its live state last.
            restoreSeekProgress(track.uri);

            updateGotoItemVisibility();
            updateMenuItems();
            syncPlayerState();

            String activityTitle = getActivityTitleForAnalytics();
            String groupTitle = "Podcast (" + ActivityIdResolver.getName(this, podcastId) + ")";
            String action = "Show Track";
            // Logs a Show Track event grouped under the podcast's resolved name, with the track
            // title as the label.
            FirebaseTracker.logEvent(groupTitle, action, trackTitle);
        }
    }

    private boolean isPlaylistActive() {
        // True when the service holds a playlist equal to this one, whatever track or state it is
        // in.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // Compares with the local playlist's current index, which matches the service's only after
        // onServiceConnected adopted the service instance.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getState(fileUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isPlayingCurrentTrack() {
        // True whenever the service holds this playlist and its own current index is the shown
        // track, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    private boolean isCurrentFile(String fileUri) {
        // Null or empty URIs never match, so broadcasts lacking a file extra are ignored.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
    }

    /**
     * NONE stands in when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(String fileUri) {
        return audioCacheService != null ? audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE;
    }

    private void pausePlayback() {
        // Pauses only when the service is on the shown track; the cache state is set to PAUSED
        // before the PAUSE intent goes out, so status reads see it immediately.
        if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist && audioService.currentIndex == trackIndex) {
                if (audioCacheService != null) audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns "" rather than null without a playlist or valid track, so callers can call equals on
     * the result safely.
     */
    private String getCurrentFile() {
        if (playlist == null) {
            return "";
        }
        AudioItem track = playlist.getItem(trackIndex);
        return track != null ? track.uri : "";
    }

    /**
     * Without a cache service the status text is left as it was.
     */
    private void refreshStatus(String fileUri) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getState(fileUri));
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
     * A stored progress above 0 is put back on the bar and the time text; 0 or less resets to
     * 0:00. Without a cache service nothing changes.
     */
    private void restoreSeekProgress(String fileUri) {
        if (audioCacheService != null) {
            // restore the stored time
            int progress = audioCacheService.getProgress(fileUri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * The go-to item shows only while the service holds this playlist and the playlist's current
     * index differs from the shown one; the menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean currentTrackEnabled = gotoCurrentTrackItem.isVisible();
            boolean enabled = false;
            if ((audioService != null) && (trackIndex != -1)) {
                if (isPlaylistActive()) {
                    enabled = !isCurrentTrack();
                }
            }
            if (currentTrackEnabled != enabled) {
                gotoCurrentTrackItem.setVisible(enabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache state and redraws the
     * menu once, and only when something changed. trackAvailableFromCache is true for a remote
     * track that is not yet cached. Example: remote, uncached, state QUEUED shows cancel and hides
     * download and delete.
     */
    private void updateMenuItems() {
        boolean redrawMenu = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean trackAvailableFromCache = (track != null)
                    && track.isRemote()
                    && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = trackAvailableFromCache && isDownloadable(fileUri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    redrawMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = trackAvailableFromCache && isQueuedOrDownloading(fileUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    redrawMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete appears for a remote track already in the cache, the opposite case from
                // the two items above.
                boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    redrawMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    redrawMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    redrawMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    redrawMenu = true;
                }
            }
        }
        if (redrawMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Plays with the preferred source, then logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            play(playbackSource);
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast27500");
        }
    }

    /**
     * Pause takes effect only when the service is on the shown track, as checked in pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances are kept so updateControlButtons can swap the container's listener without
     * allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * When the service is on another track the screen shows play and a blinking time; when it is
     * on this one, buttons, seek bar, blinking and status follow its PlaybackState. With no
     * service nothing changes.
     */
    private void syncPlayerState() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            updateControlButtons(false);
            startBlinking();
        } else if (audioService != null) {
            updateControlButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                // A cache state such as DOWNLOADING takes precedence over PLAYING, which only
                // fills in for NONE.
                showStatus(cacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                showStatus(cacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
                            // Let the user know why this is taking a while
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets both the bar and the time text to zero so they cannot disagree.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again rather than trusting the cached field. When the service is
     * prepared and on this track the bar follows its live duration and position; otherwise it
     * shows the progress stored in the cache. Does nothing without a bar or a service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = samePlaylist && (audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop, which keeps rescheduling
                    // itself while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && track != null) {
                    int progress = audioCacheService.getProgress(track.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or a track, only the bar is zeroed and the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags count; programmatic setProgress calls also trigger this
                    // callback and must not seek.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            // The service is seeked only when it is on the shown track; for any
                            // other track the new position is only displayed and stored, and
                            // play() later sends it as SEEK_TO.
                            if (samePlaylist && (audioService.currentIndex == trackIndex)) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.formatTime(position));

                            if (audioCacheService != null) audioCacheService.setProgress(getCurrentFile(), position);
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
            // Pause shows only when the service is playing the shown track, not merely playing.
            boolean isPlaying = audioService.isPlaying();
            updateControlButtons(isPlaying && isCurrentTrack);
        }
    }

    /**
     * Runs when the audio service binds. If serviceReference yields null, the connection is not
     * marked as bound and nothing else is done.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // The seek bar is refreshed before playlists are reconciled, using the playlist this
            // activity held on connection.
            updateSeekBar();
            // With a local playlist, the service's empty playlist is seeded with it, an equal one
            // is adopted as the local instance, and a different one is replaced only when not
            // preparing, playing or paused, so another screen's playback is not interrupted.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    // Seed the active playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Adopting the service's instance means current-index changes made by the
                        // service are visible through playlist.
                        playlist = activePlaylist;
                    } else if (activePlaylist.state != AudioService.PlaybackState.Preparing
                            && activePlaylist.state != AudioService.PlaybackState.Playing
                            && activePlaylist.state != AudioService.PlaybackState.Paused) {
                        // Change playlists
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Menu visibility depends on the service and playlist just set, so it is
                // recomputed.
                supportInvalidateOptionsMenu();
                // A paused service on the same item as the shown track should show steady time
                // text, not a blinking one.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            if (track.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.playerType == 2) {
                    String currentClass = Podcast27500_Episode.this.getClass().getName();
                    if (currentClass.equals(serviceList.className) || currentClass.contains(serviceList.classNameFragment)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the fields are reset; audioServiceBinding stays set, so onStart does not bind
            // again until onStop clears it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // serviceReference may yield null; cacheBound is set regardless, and the null check
            // below only skips the setup.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // selectFile runs before preload, with the shared cache file first and this
                // podcast's file second; the LOADED broadcast for either name then updates the
                // menu.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast27500_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        refreshStatus(track.uri);

                        boolean samePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stored progress is restored only when the service is not on this track,
                        // so a live playback position is not overwritten by an older stored one.
                        boolean isPlayingCurrentTrack = samePlaylist && (audioService.currentIndex == trackIndex);
                        if (!isPlayingCurrentTrack) {
                            restoreSeekProgress(track.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time text; until currentTimeText has been looked up the ticks
     * do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Always leaves the time text visible, so stopping mid-blink never hides it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up by setCurrentTime, which is why early
     * state updates may not blink.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every 1000 ms only while the service plays; a paused service gets one more update and
     * the loop then ends. The bar moves only when the service is on the shown track, but the loop
     * keeps going while another track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentPlaylist = samePlaylist && (audioService.currentIndex == trackIndex);
                    if (isCurrentPlaylist) {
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
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27500_activity_title);

        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id it has in episode_controls
            // instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the container all open the same context menu on long press.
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

        if (podcastId == -1) {
            podcastId = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast27500");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, so a bundle without "Track" selects the
            // first track.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
        // Only when no track was restored is the launch intent read; a missing TRACK_INDEX gives
        // -1.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27500_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast27500_Episode.this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint derive the tint from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast27500_Episode.this, adLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Prefers an index already held, for example from saved state or a previous start, over
        // the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast27500_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with BIND_AUTO_CREATE creating it if needed; it
        // is started only by play() via startAndBindAudio.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Context appContext = getApplicationContext();
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, appContext, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound; if the binding already exists, the two cache
        // files are selected and preloaded again instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast27500_cache.dat");
        }

        // Each receiver is registered at most once per start, because onStop unregisters it and
        // nulls the field.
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
        // Does nothing until the audio service is connected; onServiceConnected repeats the call.
        updateSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Make sure to call setIntent to update the instance that Activity
        // gives subclasses via getIntent().
        if (intent != null) {
            setIntent(intent);
            // The manager's current playlist replaces the local one only when it is non-null.
            Playlist updatedList = Podcast27500_PlaylistManager.getCurrentPlaylist();
            if (updatedList != null) {
                playlist = updatedList;
            }
            // A missing TRACK_INDEX leaves the shown track unchanged.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item needs the service on an equal playlist, a current index other than -1 and
        // one different from the shown track.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, this also requires downloadsEnabled, so with it false the three
        // items stay hidden whenever the menu is prepared.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean trackAvailableFromCache = (track != null)
                    && track.isRemote()
                    && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(trackAvailableFromCache && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(trackAvailableFromCache && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isCached(getCurrentFile()));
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
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 leaves both backgrounds unchanged; the tint is applied regardless, with
        // -1 again meaning theme colour.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTint(tintColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so later state changes can toggle their visibility without a menu
        // rebuild.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled the item is pinned to the action bar with the share icon; otherwise
        // it is removed from the menu.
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Share and preferences set intent and break to the startActivity call at the end; all other
     * handled items return directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // The subject is the title, an optional "(artist, album, date)" suffix with absent
            // parts left out, a space and the URI. Example: title "Ep 5", artist "A", no album,
            // parseable date gives "Ep 5 (A, <formatted date>) <uri>".
            case R.id.share: {
                String subject = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        subject = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            String info = " (";
                            if (hasArtist) {
                                info += artist;
                                if (hasAlbum) {
                                    info += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        info += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                info += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        info += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    info += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            info += ")";
                            subject += info;
                        }
                        subject += " ";

                        subject += track.uri;
                    }
                    // With a playlist, the built subject replaces the activity title even if the
                    // track lookup failed.
                    title = subject;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Rewinds only when the service holds this playlist; the stored progress is reset for
            // the playlist's current item, while the on-screen bar resets only if the service is
            // on the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Stop goes to the service as an intent and only while it holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index, or explains with a toast why it cannot.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Without a bound cache service the same download is requested through an intent, with
            // AUTOPLAY false.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancel has no intent fallback, so without a bound cache service it does nothing.
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            // Deletion goes through the bound service or, when unbound, an intent carrying the
            // file URI.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Local ids for context menu entries built in code; onContextItemSelected switches on these
     * values.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Entries are added only when both the cache service and a playlist are present; otherwise the
     * menu keeps just its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem track = playlist.getItem(trackIndex);
            // A remote, uncached track offers download, cancel, stream, pause and stop options;
            // any other track gets the play, pause and stop options below.
            if ((track != null) && (track.isRemote()) && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                CacheItem.CacheState streamStatus = getCacheStatus(getCurrentFile());
                boolean canStream = (streamStatus != CacheItem.CacheState.STREAMING)
                        && (streamStatus != CacheItem.CacheState.DOWNLOADING)
                        && (streamStatus != CacheItem.CacheState.DOWNLOADED)
                        && (streamStatus != CacheItem.CacheState.PLAYING)
                        && (streamStatus != CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service, isPlayingCurrentTrack() is false, so the condition is
                // true and Play is added without touching audioService.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Uses the seekBar field directly, so after onStop clears it rewind is not offered
            // until the bar is looked up again.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whichever branch above ran.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItemIfAbsent(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The cases that break out of the switch (download-and-play with a track, stream, play) fall
     * through to the Play analytics event; every other case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code per download keeps each play PendingIntent
                        // distinct.
                        int requestCode = RequestCodes.next();
                        // The pending intent is handed to the cache service so the episode can be
                        // played once the download finishes.
                        PendingIntent pendingIntent = Podcast27500.getPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                // Reached only without a playlist or track, and returns without logging.
                return true;
            case MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_ITEM_STREAM:
                // Forces streaming whatever the preferred playbackSource is.
                play(PlayerType.STREAM);
                break;
            case MENU_ITEM_PLAY:
                play(playbackSource);
                break;
            case MENU_ITEM_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_ITEM_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case MENU_ITEM_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast27500");
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * finish() runs before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache save request is made while audioCacheService is still set; the field is nulled
        // a few lines later.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds even when only a bind request is pending, then clears both flags so the next
        // onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        // The next start looks these views up again, so stale references are not used.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer toggles a view of a destroyed activity.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Tracks playback changes from the audio service, reacting to state, position, track and error
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // A state broadcast applies to this screen only when its player type is 2, it
                // carries an item, the playlist's current index is the shown track and that item
                // matches the playlist's current item.
                if ((playerType == 2) && (playlist != null)
                        && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && item.isSameAs(playlist.getCurrentItem())) {

                    // sState has to name a PlaybackState constant for valueOf to succeed.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                    updateControlButtons(state == AudioService.PlaybackState.Playing);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            startBlinking();
                            showStatus(cacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                            break;

                        case Paused:
                            stopBlinking();
                            showStatus(CacheItem.CacheState.PAUSED);
                            break;

                        case Stopped:
                            resetSeekBar();
                            startBlinking();
                            showStatus(cacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                            break;

                        case Preparing:
                            startBlinking();
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    if (track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
                                        // Let the user know why this is taking a while
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            // Preparing returns early, so only a Playing state goes on to update
                            // the go-to item below.
                            return;
                    }
                    if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // Position updates for other files are ignored; for the shown one the bar, the
                // time text and the stored progress all move together.
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) audioCacheService.setProgress(fileUri, position);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only when the service holds this playlist and
                // the index differs from the shown one.
                int index = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Keeps the status line and menu items in step with cache broadcasts; every branch except
     * LOADED acts only when the broadcast's URI is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    // A load of either cache file selected in onStart can change which items
                    // apply.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast27500_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // A position of -1 stands for "audio service not on this track". In that
                            // case only the DOWNLOADED state is stored, and the saved progress is
                            // left alone.
                            int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setProgressState(fileUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                // DELETED shows a deleted message, then 4500 ms later replaces it with the
                // playback state or the cache state and updates the menu.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playing or paused service state wins over the cache state,
                                    // since the file can still be playing after its cached copy is
                                    // gone.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast27500_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // CANCELLED reflects the cancelled download in the status line and menu.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the cache service is shown verbatim inside
                // error_message; otherwise the generic ERROR label is shown.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other branches, the file arrives in the FILE extra, not FROM_URI.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        String sStatus = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (sStatus != null) {
                            // sStatus has to name a CacheState constant for valueOf to succeed.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(sStatus);
                            showStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports download progress, cancellation and errors for the shown file from the file
     * downloader's broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        long bytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows "x of y" and the bar is driven by the
                        // toProgressUnits values. Those are ints, which is what ProgressBar needs,
                        // while the byte counts are longs. The bar hides once the progress reaches
                        // the total. With an unknown total, only the byte count is shown and the
                        // bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                int kbytes = TimeFormatter.toProgressUnits(bytes);
                                int kbytesTotal = TimeFormatter.toProgressUnits(totalBytes);
                                downloadProgress.setMax(kbytesTotal);
                                downloadProgress.setProgress(kbytes);
                                downloadProgress.setVisibility(kbytes < kbytesTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, bytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // The menu is refreshed on every progress broadcast, so cancel stays
                        // offered while bytes arrive.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the progress bar as well as updating the status.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        // Same message handling as the cache error branch, plus hiding the
                        // progress bar.
                        String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
