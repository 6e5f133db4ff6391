/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart binds the audio service, starts and binds the cache
 * service, and registers three local broadcast receivers. onStop saves the cache, unbinds both
 * services and unregisters the receivers, so the service fields can be null between those calls
 * and most methods check them first. showTrack sets trackIndex and fills the views, and
 * getCurrentFile turns trackIndex into the item's uri; the download, cache and position handlers
 * compare a broadcast's uri against it before updating anything. Status text, buttons, seek bar
 * and menu visibility are recomputed from the services' current state on each event.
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

public class Podcast32239_Episode extends MivorioActivity {
    /**
     * Index used in the analytics event names; -1 until onCreate resolves it, once per instance,
     * through ActivityIdResolver.
     */
    int analyticsIndex = -1;
    /**
     * Bound cache service, set in cacheConnection.onServiceConnected and cleared on disconnect and
     * in onStop. It is null until the binding completes, which is why each caller falls back to an
     * intent or skips the step.
     */
    private AudioCacheService cacheService;
    private TextView currentTimeText;
    private Playlist playlist;
    private MenuItem gotoCurrentMenuItem;
    /**
     * Bound audio service, set in audioConnection.onServiceConnected and cleared on disconnect and
     * in onStop; null until the connection callback arrives.
     */
    private AudioService audioService;
    /**
     * Play mode used by the Play button and the context Play item; STREAM until onStart reads the
     * preference. Only STREAM plays an uncached remote episode at once; any other value sends
     * startPlayback down its download path.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView totalTimeText;
    private int toolbarColor;
    private View buttonsView;
    /**
     * Read only in onCreateOptionsMenu; while false the Share item is removed from the inflated
     * menu.
     */
    private boolean shareEnabled = false;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used for the
     * delayed status refresh after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity.
     */
    private final static ParentChecker reachabilityChecker = new ParentChecker();

    // An AudioCacheServiceReceiver is used to receive broadcasts
    // from the AudioCacheService. Case in point - when the cache state
    // of this episode changes.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Override the onReceive method to actually handle the intent broadcast
        // by the AudioCacheService. This method runs on the UI thread so it's safe to
        // manipulate UI controls from this method.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch that names a file first rejects a null or empty uri and then compares it
            // with getCurrentFile, so broadcasts about other episodes are ignored and an empty uri
            // is never matched against the empty string getCurrentFile returns when nothing is
            // shown.
            String action = intent.getAction();

            // Check to see if this is a LOADED broadcast...
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                // The two names accepted here are the cache files that onStart and cacheConnection
                // select and preload, so the menus are refreshed once either of them finishes
                // loading.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if ((fileName != null)
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast32239_cache.dat"))) {
                    // The specified cache file was loaded. Update the menu items to
                    // reflect the current state.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Once the cache reports DOWNLOADING, isDownloadable turns false and
                    // isQueuedOrDownloading true, so this refresh swaps Download for Cancel
                    // download.
                    if (fromUri.equals(getCurrentFile())) {
                        // Update the menu items to reflect the current state.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // This is the currently-selected episode and it was downloaded.
                        // Hide the download progress bar and update UI.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        // The state is written back into the cache as well as shown, so later
                        // getState lookups for this uri report DOWNLOADED until something else
                        // changes it.
                        if ((cacheService != null) && (playlist != null)) {
                            int currentPosition;
                            // A position of -1 means no audio service is bound on this episode. In
                            // that case only the state is stored and any saved position is left
                            // as it was.
                            if (isPlayingCurrentTrack()) {
                                // isPlayingCurrentTrack is true only with a bound service on this
                                // playlist and track, so getPosition is never called on a null
                                // service here.
                                currentPosition = audioService.getPosition();
                            } else {
                                currentPosition = -1;
                            }
                            if (currentPosition != -1) {
                                cacheService.setProgressState(fromUri, currentPosition,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A cached file was deleted. Show the user a quick status update.
                        // The status message is replaced with the real status after a delay.
                        setStatusText(context.getString(R.string.status_deleted));
                        // The runnable fires 4500 ms later and recomputes the status from what the
                        // services report then: PLAYING or PAUSED if the audio service says so,
                        // otherwise the cache's state for whichever episode is shown at that
                        // moment, which may no longer be the deleted one.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Check the audio service first to see if
                                    // it's playing or paused. If not, display a
                                    // message about the current state of the cache.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getState(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, independent of the delayed status refresh
                        // above.
                        Toast.makeText(Podcast32239_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // This handles the cache service's own cancel broadcast; the FileDownloader
                    // cancel below additionally hides the progress bar.
                    if (fromUri.equals(getCurrentFile())) {
                        // The current download was cancelled.
                        // Update the status to reflect this.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // An error occurred while trying to cache the current
                        // episode. Update the status display to show the error.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // A non-empty ERROR_MESSAGE is placed into the error_message format; a
                            // missing or empty one shows the generic ERROR label instead.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        // The current file changed state. Update the UI.
                        String status = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATUS");
                        if (status != null) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CacheState constant, so STATUS must carry one of those names
                            // exactly; a null STATUS is skipped by the check above.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    // An AudioServiceReceiver is used to receive broadcasts
    // from the AudioService. Case in point - when the play state
    // changes for AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Override the onReceive method to actually handle the intent broadcast
        // by the AudioService. This method runs on the UI thread so it's safe to
        // manipulate UI controls from this method.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles playback broadcasts from the audio service; only STATE_CHANGED and
            // TRACK_CHANGED can switch the screen's play/pause look, and POSITION_CHANGED moves
            // the seek bar and saved progress for the shown file.
            String action = intent.getAction();

            // Check to see if this is a STATE_CHANGED broadcast...
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                // A missing PLAYER_TYPE extra reads as 0 and so falls to the reset branch below,
                // as does any type other than 2, the value this activity writes into the service
                // and into every PLAY intent.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                AudioItem currentTrack = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app473830.extra.CURRENT_ITEM");

                // The update applies only when the broadcast is for player type 2, the playlist's
                // current index is the shown track, and the service's current item is the
                // playlist's current item; all other broadcasts reset the screen.
                if ((playerType == 2) && (playlist != null) && (currentTrack != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (currentTrack.isSameAs(playlist.getCurrentItem()))) {
                    // valueOf needs a non-null STATE naming a PlaybackState constant; a null or
                    // unknown name makes it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    boolean isPlaying = (state == AudioService.PlaybackState.Playing);
                    // Buttons are set before the branches so every state, including Preparing
                    // which returns early, shows the right Play or Pause button.
                    updatePlayButtons(isPlaying);

                    // Show some indication of the playback state
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        // Playing and Stopped run the blinker, Preparing does too, while Paused
                        // stops it and leaves the time text steadily visible.
                        startBlink();
                        CacheItem.CacheState cacheState =
                                resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Playback was stopped, so reset the seek bar.
                        resetSeekBar();
                        startBlink();
                        CacheItem.CacheState cacheState =
                                resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item the cache does not hold; a
                            // cached or local item keeps its previous status text.
                            if ((item != null) && (item.isRemote())) {
                                if ((cacheService == null) || !cacheService.isCached(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // This return skips the goto-menu refresh below, which runs only for the
                        // Playing state.
                        return;
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        // The playlist's current track may have changed so update the goto menu item.
                        updateGotoMenuItem();
                    }
                } else {
                    // A state change for another player type, playlist or track puts this screen
                    // back into its not-playing look: seek bar and time at zero, Play button
                    // shown, time blinking.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILE");
                // isCurrentFile rejects null and empty names, so a POSITION_CHANGED without a FILE
                // extra does nothing.
                if (isCurrentFile(file)) {
                    // A missing SEEK_POSITION reads as 0, which moves the bar to the start and
                    // stores 0 as progress.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // Update the seek bar, as well as the current time on-screen.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    // Update the cache progress.
                    if (cacheService != null) {
                        // Saving the position on every broadcast keeps the cache's progress
                        // current for restoreProgress and updateSeekBar, which read it when this
                        // episode is shown without live playback.
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing TRACK_INDEX reads as -1; if trackIndex is not also -1 this passes the
                // inequality, and showTrack then ignores -1 because the playlist has no item
                // there.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the outer instance is named
                // explicitly. showTrack runs only when the service moved to a different track of
                // this playlist.
                if (trackIndex != Podcast32239_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The audio service experienced an error. Show the Error cache state.
                if (audioService != null) {
                    // This branch is not filtered by file, so an error on any track shows ERROR
                    // here while an audio service is bound.
                    CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
                    showCacheStatus(cacheState);
                }
            }
        }
    }

    // A FileDownloaderReceiver is used to receive broadcasts
    // from the FileDownloader. This works for the FileDownloader much
    // the same way it works for the AudioService, above.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles FileDownloader progress, cancel and error broadcasts for the shown episode's
            // uri; each path also refreshes the download menu items.
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("com.mivorio.dev430593.app473830.extra.TOTAL_BYTES", 0);
                        // A TOTAL_BYTES of 0 or a missing extra means the size is unknown, so only
                        // the byte count is shown and the progress bar is left as it was.
                        if (maxProgress > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progress, maxProgress,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same conversion so progress and max
                            // share a scale; the bar stays visible while progress is below max and
                            // hides once they are equal, e.g. 50 of 100 units visible, 100 of 100
                            // gone.
                            int currentProgress = TimeFormatter.toProgressUnits(progress);
                            int max = TimeFormatter.toProgressUnits(maxProgress);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(currentProgress);
                                downloadProgress.setVisibility((currentProgress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Menus are refreshed on each progress tick; updateMenuItems only
                        // invalidates the options menu when a visibility actually changed, so most
                        // ticks cost no redraw.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The current download was cancelled.
                        // Update the status to reflect this.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        // The bar is hidden on cancel and error because no further PROGRESS
                        // broadcast will arrive to hide it.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        // An error occurred while trying to download the current
                        // episode. Update the status display to show the error.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // Same message rule as the cache error above: a non-empty message is
                            // formatted, otherwise the generic ERROR label is shown.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // The receivers are registered in onStart and released in onStop.
    private AudioServiceReceiver audioReceiver;

    // A FileDownloaderReceiver to receive broadcasts from the FileDownloader.
    private FileDownloaderReceiver downloaderReceiver;

    // An AudioCacheServiceReceiver to receive broadcasts from the AudioCacheService.
    private AudioCacheServiceReceiver cacheReceiver;

    // The index of the episode shown, or -1 if none is shown yet.
    private int trackIndex = -1;

    /**
     * Colour applied to the play and pause icons and the control texts; replaced by
     * applyToolbarColor whenever it receives or resolves a colour.
     */
    private int themeColor = ~0x20000000;

    /**
     * The options menu items below are cached by onCreateOptionsMenu and stay null until the menu
     * exists, which every visibility update checks.
     */
    private MenuItem downloadMenuItem;

    private MenuItem cancelDownloadMenuItem;

    private MenuItem deleteMenuItem;

    // Toggled by the blinker to show or hide the current time.
    private boolean blinkOn;

    // These booleans help make sure the activity doesn't
    // try to unbind from a service that was never bound to.
    private boolean serviceBinding;
    /**
     * Set only when onServiceConnected gets a live service; onServiceDisconnected and onStop clear
     * it.
     */
    private boolean serviceBound;

    /**
     * Shows exactly one of Play and Pause and points the click of the whole buttons area at the
     * matching action, so a tap anywhere in it pauses while playing and plays otherwise. The three
     * views are looked up once and kept in fields.
     */
    private void updatePlayButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Goto is visible only when a service is bound, an episode is shown, the service holds this
     * playlist and the playlist's current index is not the shown track; the options menu is
     * invalidated only when that visibility flips.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentMenuItem != null) {
            boolean visible = gotoCurrentMenuItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1)
                    && isPlaylistActive() && !isCurrentTrack();
            if (visible != newVisible) {
                gotoCurrentMenuItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Sets Download, Cancel download and Delete from the cache state of the shown episode and
     * invalidates the options menu only if one changed. Example: an uncached remote episode in
     * state NONE shows only Download; while DOWNLOADING only Cancel download; once cached only
     * Delete. With no cache service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean showMenu = false;

        if ((cacheService != null) && (playlist != null)) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible;
            boolean newVisible;

            // A remote track that is already cached does not count here, so Download and Cancel
            // download are hidden for it and only Delete can appear.
            boolean isRemoteTrack = ((item != null) && item.isRemote()
                    && !cacheService.isCached(fromUri));

            if (downloadMenuItem != null) {
                visible = downloadMenuItem.isVisible();
                newVisible = isRemoteTrack && isDownloadable(fromUri);
                if (visible != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    showMenu = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                visible = cancelDownloadMenuItem.isVisible();
                newVisible = isRemoteTrack && isQueuedOrDownloading(fromUri);
                if (visible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    showMenu = true;
                }
            }

            if (deleteMenuItem != null) {
                visible = deleteMenuItem.isVisible();
                newVisible = (item != null) && item.isRemote() && cacheService.isCached(getCurrentFile());
                if (visible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    showMenu = true;
                }
            }
        } else {
            if ((downloadMenuItem != null) && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                showMenu = true;
            }
            if ((cancelDownloadMenuItem != null) && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                showMenu = true;
            }
            if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                showMenu = true;
            }
        }

        if (showMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Each tick sets the current-time text from blinkOn and then flips it: starting from false,
     * the first tick hides the text, the second shows it, and so on. Ticks do nothing until
     * currentTimeText has been looked up.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Cause the current time text to toggle onscreen.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Runs only while the service is playing or paused, and moves the seek bar only when the
     * service's playlist and current index match the shown episode, so another track's position
     * never appears here. It reposts itself every 1000 ms through the seek bar while playing and
     * stops reposting once playback is no longer playing.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the seek bar, as well as the current time on-screen.
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

                if (samePlaylist && (audioService.currentIndex == trackIndex)) {
                    int currentPosition = audioService.getPosition();
                    // A position of 0 or less shows 0:00 and an empty bar.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Keep being called until playback stops.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or trackIndex
     * names no item, e.g. -1 before showTrack has run.
     */
    private String getCurrentFile() {
        String file = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                file = item.uri;
            }
        }

        return file;
    }

    /**
     * Without a cache service nothing is shown, so the previous status text stays on screen.
     */
    private void updateStatusFor(String file) {
        // Update other UI depending on the cache state associated with the current file.
        CacheItem.CacheState state;

        if (cacheService != null) {
            state = cacheService.getState(file);
            showCacheStatus(state);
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

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void restoreProgress(String file) {
        // Retrieve this file's saved progress, if any. Note
        // this is the saved progress only, not the progress
        // maintained by the AudioService.
        int progress;

        if (cacheService != null) {
            progress = cacheService.getProgress(file);

            // A saved progress of 0 leaves the seek bar and time text as they are rather than
            // resetting them; callers that need a reset use resetSeekBar.
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Looks the seek bar up lazily; onStop clears the field, so the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * NONE is returned when no cache service is bound, so callers treat an unbound cache like an
     * unknown file.
     */
    private CacheItem.CacheState getCacheState(String file) {
        if (cacheService != null) {
            return cacheService.getState(file);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns the cache's state for file, except that NONE, including the unbound case, is
     * replaced by defaultState.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            result = cacheService.getState(file);
        }
        if (result == CacheItem.CacheState.NONE) {
            result = defaultState;
        }

        return result;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the label its getLabel
     * gives for this activity.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED)
                    || (state == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * One listener instance is shared by the Play button and, while not playing, the whole buttons
     * area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Chooses how to play the shown episode. Local files and assets go straight to a PLAY intent.
     * A remote episode plays from the cache when cached; when not, it streams if playerType is
     * STREAM and is otherwise queued for download. Every path that starts playback stores the seek
     * bar position as progress and passes it as SEEK_TO. Nothing happens for an invalid trackIndex
     * or an item that is neither local, asset nor remote.
     */
    private void startPlayback(PlayerType playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            String fromUri;
            int seekTo;

            // Tell the audio service about this playlist.
            if (audioService != null) {
                // The service is handed this playlist first, so the TRACK_INDEX sent in the PLAY
                // intent below indexes into the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // Start playing an episode. This happens when the user taps Play.
            AudioItem musicTrack = playlist.getItem(trackIndex);
            if (musicTrack != null) {
                if (!musicTrack.isLocalFile() && !musicTrack.isAsset()) {
                    // Is this a remote file?
                    if (!musicTrack.isLocalFile() && musicTrack.isRemote()) {
                        if (cacheService != null) {
                            // Is it in the cache?
                            if (cacheService.isCached(musicTrack.uri)) {
                                // Yes, so start playback from the cache.
                                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(musicTrack.uri, seekTo);

                                // The label is STREAMING if the service is already streaming this
                                // same file, otherwise PLAYING.
                                CacheItem.CacheState state = ((audioService != null)
                                        && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                showCacheStatus(state);

                                startAudioService(intent);
                                return;
                            }
                            // No, it isn't in the cache yet. We may or may not need to download it.
                            if (playerType == PlayerType.STREAM) {
                                // We just want to stream this. Launch the
                                // audio service and change the cache state to
                                // Streaming.
                                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                                seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(musicTrack.uri, seekTo);

                                // Mirror of the cached case: PLAYING if the service is already
                                // playing this same file from the cache, otherwise STREAMING.
                                CacheItem.CacheState state = ((audioService != null)
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache())
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                showCacheStatus(state);

                                startAudioService(intent);
                                return;
                            }
                            // The user wants to download the track first.
                            if (isDownloadable(musicTrack.uri)) {
                                fromUri = musicTrack.uri;
                                if ((fromUri != null) && (fromUri.length() > 0)) {
                                    // Is the external storage available?
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The seek position is stored before the download starts;
                                        // download returns false when it could not begin, which
                                        // the toast below reports.
                                        cacheService.setProgress(musicTrack.uri, getSeekPosition());
                                        boolean started = cacheService.download(fromUri, true);
                                        if (!started) {
                                            // We were not able to start a download
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // External storage is not available, so the user
                                    // cannot possibly download the file.
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // We were not able to access the cache.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache entirely; their progress is saved only
                    // if a cache service happens to be bound.
                    Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(musicTrack.uri, seekTo);
                    }

                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Static, so one value is shared by all instances; it gates the download entries of the
     * context menu and all three cache items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Start playback using the default PlayerType from the preferences.
            startPlayback(playerType);

            // Track an event for analytics.
            sendEvent();
        }
    }

    /**
     * True only with a bound cache service and a state other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING; NONE, CANCELLED, ERROR and STREAMING all allow a new download.
     */
    private boolean isDownloadable(String fromUri) {
        boolean result = false;

        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getState(fromUri);
            result = (cacheState != CacheItem.CacheState.QUEUED)
                    && (cacheState != CacheItem.CacheState.DOWNLOADING)
                    && (cacheState != CacheItem.CacheState.DOWNLOADED)
                    && (cacheState != CacheItem.CacheState.PLAYING);
        }

        return result;
    }

    private int getSeekPosition() {
        // Playback begins at the position shown on the seek bar, or 0 without one.
        int seekTo = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * True when a service is bound and holds the same playlist as this activity, whichever track
     * it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for DOWNLOADING; a QUEUED file gives false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String fromUri) {
        boolean result = false;

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fromUri);
            result = (state == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }

    /**
     * An index the playlist has no item for is ignored, leaving trackIndex and the screen
     * unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex is set before anything else because getCurrentFile, updateMenuItems
                // and the later helpers all read it.
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                // A date DateParser can read becomes an abbreviated span relative to now at minute
                // resolution; an unreadable one is shown as the raw string.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The position is shown 1-based: index 0 in a playlist of 12 reads as 1 of 12.
                    String trackString = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // A null or empty artist hides the heading, divider line and text together.
                String artist = (item.artist != null) ? item.artist : "";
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

                updateStatusFor(item.uri);
                // The download bar stays only while this episode is DOWNLOADING, so switching
                // episodes hides a bar left from another download.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of 0 or less leaves the total time and seek bar max as they were. The
                // max is 1000 times the duration, e.g. 90 gives 90000.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Saved progress is applied first; refreshPlaybackState may then override it,
                // loading the live position when the service is playing this episode or resetting
                // to 0 when it is stopped on it.
                restoreProgress(item.uri);
                updateGotoMenuItem();
                updateMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                // Logged on every showTrack, including each restart through onStart, with the
                // episode title as label.
                FirebaseTracker.logEvent("Podcast (" + ActivityIdResolver.getName(this, analyticsIndex) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Same state handling as the STATE_CHANGED receiver, but read from the bound service on
     * demand. When the service is on another track or playlist, Play is shown and the time blinks;
     * with no service bound nothing changes.
     */
    private void refreshPlaybackState() {
        if (audioService != null && !isPlayingCurrentTrack()) {
            updatePlayButtons(false);
            startBlink();
        } else if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote()
                            && ((cacheService == null) || !cacheService.isCached(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again each call, fills it from live playback when the service is
     * prepared on this episode or from saved progress otherwise, and installs a fresh change
     * listener. With no audio service bound it does nothing, not even the listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrent = samePlaylist && (audioService.currentIndex == trackIndex);

            if (audioService.isPrepared() && isCurrent) {
                // Live path: max, position and total time come from the service, with 0:00 when
                // the duration is not positive; the updater is scheduled only while playing.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                String positionText;
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    positionText = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }

                setCurrentTimeText(positionText);
                int totalDuration = audioService.getDuration();
                setTotalTimeText((totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if ((cacheService != null) && (item != null)) {
                    // This is not the playing track, so retrieve the saved progress.
                    int progress = cacheService.getProgress(item.uri);
                    String positionText;

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        positionText = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                } else {
                    // This is not the playing track, and there is no cache
                    // to retrieve data from, so just set the progress to 0.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act, and only with a service bound: the service seeks only
                    // when it is on this episode, but the time text and saved progress change
                    // either way, and startPlayback later reads this bar through getSeekPosition.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            if (samePlaylist && (audioService.currentIndex == trackIndex)) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            // Update the cache progress.
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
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

            // Pause is shown only when the service is playing this very episode; playing another
            // track shows Play here.
            boolean playing = (audioService.isPlaying() && isCurrent);
            updatePlayButtons(playing);
        }
    }

    /**
     * Adds the item only if its id is not in the menu yet, so one id never appears twice; all
     * items use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int textResourceId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, textResourceId);
        }
    }

    /**
     * startService comes first so the service runs as a started service and not only while bound.
     * If not yet bound it binds and onServiceConnected refreshes the seek bar; if already bound no
     * callback will come, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * False for null or empty names, so an empty file never matches the empty string of an unshown
     * episode.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0)
                && file.equals(getCurrentFile());
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pausing goes through pausePlayback, which does nothing unless the service is on the
            // shown episode.
            pausePlayback();
        }
    }

    // Define the ServiceConnection used when binding to the service.
    // Receives a callback from the audio service when it starts up.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's reference; if that is already empty the method
            // returns with serviceBound still false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            updateSeekBar();

            // With a playlist of our own, the service's copy is adopted when it is the same
            // playlist; otherwise ours is pushed to the service unless its playlist is preparing,
            // playing or paused. A null or empty service playlist is replaced.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The audio service has a playlist. If it is the same playlist,
                    // use the audio service's version.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // The audio service has a different playlist than ours.
                        // Don't overwrite it if it's currently preparing, playing or paused.
                        if ((servicePlaylist.state != AudioService.PlaybackState.Preparing)
                                && (servicePlaylist.state != AudioService.PlaybackState.Playing)
                                && (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // If the service is paused on the shown episode, the time text stops blinking to
                // match the paused state.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    AudioItem item = playlist.getCurrentItem();
                    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
                return;
            }
            // Without a playlist of our own, the service's non-empty playlist is adopted when its
            // player type is 2 and its recorded class name equals this class's name or is
            // contained in it, and its current track is shown.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() > 0)
                    && (audioService.playerType == 2)) {
                // The audio service has an episode playlist. See if it's ours.
                String className = getClass().getName();
                if (className.equals(servicePlaylist.className)
                        || className.contains(servicePlaylist.classNameFragment)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and field are cleared; the binding itself is released in onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Acts only when the service is on the shown episode: marks the cache PAUSED first, then sends
     * PAUSE to the service.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrent = samePlaylist && (audioService.currentIndex == trackIndex);
            if (isCurrent) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking whether the
     * service holds this playlist.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stricter than isCurrentTrack: the service must be bound, hold this playlist and have the
     * shown track as its current index.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentIndex == trackIndex);
    }

    /**
     * True for QUEUED or DOWNLOADING; false without a cache service.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean result = false;

        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getState(fromUri);
            result = (cacheState == CacheItem.CacheState.QUEUED)
                    || (cacheState == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }

    private void sendEvent() {
        getActivityTitleForAnalytics();
        // The event is logged with fixed category, action and label strings whatever episode is
        // played.
        FirebaseTracker.logEvent("Podcast Episode", "Play", "Podcast32239");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32239_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    private static final String TRACK = "Track";

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Each case acts on the shown episode through getCurrentFile; when no cache service is bound,
     * download and delete go to AudioCacheService as intents carrying the same uri. Handled ids
     * return true and others go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem musicTrack = playlist.getItem(trackIndex);
                    if (musicTrack != null) {
                        // A fresh request code per call keeps each auto-play PendingIntent
                        // distinct from earlier ones.
                        int requestCode = RequestCodes.next();
                        String title = musicTrack.title;
                        PendingIntent autoplayIntent = Podcast32239.createPlayPendingIntent(this, playlist,
                                trackIndex, title, requestCode);

                        if (cacheService != null) {
                            // The download is started with the auto-play PendingIntent, which
                            // reopens playback of this track at trackIndex.
                            cacheService.downloadFile(getCurrentFile(), false, true,
                                    autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        // Track an event for analytics.
                        sendEvent();
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_PLAY:
                // Play from the context menu always streams, while the Autoplay item uses the
                // preference-driven playerType.
                startPlayback(PlayerType.STREAM);

                // Track an event for analytics.
                sendEvent();
                break;
            case CONTEXT_AUTOPLAY:
                startPlayback(playerType);

                // Track an event for analytics.
                sendEvent();
                break;
            case CONTEXT_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case CONTEXT_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Rewinds the service and the saved progress of the playlist's current item, which
            // need not be the shown one; the on-screen bar is reset only when the service is on
            // the shown episode.
            case CONTEXT_RESET:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case CONTEXT_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    // Without a bound cache service there is no fallback intent, so the cancel
                    // does nothing.
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the play and pause handlers and context menus, restores
     * trackIndex, and sets up the banner, volume stream and colours. Services and receivers are
     * left to onStart, which also shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32239_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode_controls layout; with NO_ID the inflated root
            // keeps the id from its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on the button open the menu built
            // in onCreateContextMenu.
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

        if (analyticsIndex == -1) {
            // The activity's index is used when logging analytics events.
            analyticsIndex = ActivityIdResolver.resolve(this, "com.mivorio.dev430593.app473830.Podcast32239");
        }

        if (savedInstanceState != null) {
            // The saved index is what onStart later passes to showTrack once the playlist has been
            // loaded.
            trackIndex = savedInstanceState.getInt(TRACK);
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32239_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bannerLayout);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor for the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Context menu item ids shared by onCreateContextMenu and the switch in onContextItemSelected,
     * so each must be unique among them.
     */
    private static final int CONTEXT_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_AUTOPLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Builds the menu from the current cache and playback state; nothing beyond the title is added
     * without both a cache service and a playlist. For an uncached remote episode it offers
     * download, cancel, stream, pause and stop as they apply; otherwise play, pause and stop.
     * Rewind and delete are checked in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem musicTrack = playlist.getItem(trackIndex);

            if ((musicTrack != null) && musicTrack.isRemote() && !cacheService.isCached(getCurrentFile())) {
                // It is a remote file that is not yet cached.

                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_PLAY_AND_DOWNLOAD,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the cache state is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED; e.g. NONE or QUEUED allow it.
                boolean allowStream = true;

                String fromUri = getCurrentFile();
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getState(fromUri);

                    if ((cacheState == CacheItem.CacheState.STREAMING)
                            || (cacheState == CacheItem.CacheState.DOWNLOADING)
                            || (cacheState == CacheItem.CacheState.DOWNLOADED)
                            || (cacheState == CacheItem.CacheState.PLAYING)
                            || (cacheState == CacheItem.CacheState.PAUSED)) {
                        allowStream = false;
                    }
                } else {
                    allowStream = false;
                }

                if (allowStream) {
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_stream);
                }

                // Show when playing
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // isPlayingCurrentTrack being true guarantees a bound service, so the
                    // isPlaying and isPaused calls after it are not made on null.
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Show when NOT playing
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    // With no service bound isPlayingCurrentTrack is false, so Play is added every
                    // time this branch runs.
                    addMenuItem(menu, CONTEXT_AUTOPLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Show when NOT playing
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_AUTOPLAY, R.string.audio_context_menu_play);
                }

                // Show when playing
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Show when the current time is > 0:00
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // Uses the seekBar field directly, which is null after onStop until a lookup sets
                // it again, in which case Rewind is not offered.
                addMenuItem(menu, CONTEXT_RESET, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isCached(getCurrentFile())) {
                // Show if item is cached.
                addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The found items are kept in fields so updateMenuItems, updateGotoMenuItem and
        // onPrepareOptionsMenu can change their visibility later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        MenuItem shareMenuItem;
        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        // The banner is reloaded into the same layout used in onCreate.
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bannerLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the blinker here ends its ticks once the activity is destroyed.
        stopBlink();
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The playlist is replaced only when
     * the manager returns one, and a missing or -1 TRACK_INDEX keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
            // The playlist might have changed since we started.
            Playlist playlist = Podcast32239_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.delete:
                // Same fallback as the context menu: with no bound cache service the request is
                // sent as an intent.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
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
            case R.id.share:
                // The shared text is the title with any artist, album and parsed date in
                // parentheses, then the uri; e.g. title Ep 5, artist A, album B gives Ep 5 (A, B,
                // date) followed by the uri. Without a playlist the activity title is shared; with
                // a playlist but no item at trackIndex the subject is empty.
                String track = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean artistPresent = (artist != null) && (artist.length() > 0);
                        boolean albumPresent = (album != null) && (album.length() > 0);
                        boolean datePresent = (date != null) && (date.length() > 0);

                        if (artistPresent || albumPresent || datePresent) {
                            String details = title + " (";
                            if (artistPresent) {
                                details += artist;
                                if (albumPresent) {
                                    details += ", " + album;
                                }
                                if (datePresent) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (albumPresent) {
                                details += album;
                                if (datePresent) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (datePresent) {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null) {
                                    details += DateUtils.formatDateTime(this, trackDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }
                        track = title + " ";
                        track += audioItem.uri;
                    }
                    subject = track;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, which the toast reports.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Rewind only works if a playlist is active.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app473830.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                // A play mode changed there takes effect at the next onStart, which rereads it.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every visibility from scratch each time the menu is prepared, unlike
     * updateMenuItems which only changes items that differ. Goto needs the service to hold this
     * playlist and a current index other than -1 and other than the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String fromUri;

        if (gotoCurrentMenuItem != null) {
            // Show the Goto Current Track button if:
            // 1. There is a current track on the loaded playlist, but
            // 2. That current track is different from the one shown in this activity.
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(samePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        // Download, Cancel and Delete follow the same rules as updateMenuItems but are also hidden
        // whenever downloadEnabled is false.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            fromUri = getCurrentFile();

            AudioItem musicTrack = playlist.getItem(trackIndex);
            boolean isRemoteTrack = ((musicTrack != null) && musicTrack.isRemote()
                    && !cacheService.isCached(fromUri));

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(isRemoteTrack && isDownloadable(fromUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isRemoteTrack && isQueuedOrDownloading(fromUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible((musicTrack != null) && musicTrack.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this back under the same key, so a recreated activity shows the same
        // episode.
        savedInstanceState.putInt(TRACK, trackIndex);
    }

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheBound is set when the connection arrives; cacheStartRequested marks a start-and-bind in
     * flight, so onStart does not bind twice and onStop still unbinds a binding that has not
     * connected yet.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is loaded here if not yet set, then the saved index wins over the launching
        // intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast32239_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // The preference is reread on each start, so changes made in PodcastPreferences apply on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;

        // serviceBinding is set before bindService so onStop unbinds even if the connection never
        // arrived.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            // The cache service is both started and bound; the extra flag ties its importance to
            // this activity's state.
            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast32239_cache.dat");
        }

        // Set up a receiver to respond to when the track changes, when
        // the playback state changes, and when the position changes.
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        // Set up a receiver to respond to download progress, completion,
        // cancellation and errors.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app473830.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app473830.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Set up a receiver to respond to when the
        // AudioCacheService receives events.
        if (cacheReceiver == null) {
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
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Does nothing until the audio service is bound; once connected, onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    // Define the ServiceConnection used when binding to the cache service.
    // Receives a callback from the cache service when it starts up.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's reference; cacheBound is set even if that
            // reference is already empty.
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast32239_cache.dat");

                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        updateStatusFor(currentTrack.uri);
                        // Saved progress is restored only when the service is not on this track,
                        // so a live position is never overwritten by a stale one.
                        if ((audioService == null)
                                || !(playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentIndex == trackIndex))) {
                            restoreProgress(currentTrack.uri);
                        }
                    }

                    // Update the menu as well.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Order matters: requestSave receives the cache service before it is cleared below.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Store the current in-memory cache to its disk file.
        AudioCacheService.requestSave(this, cacheService);

        // Release the service
        if (serviceBound || serviceBinding) {
            // Unbinds whether the connection completed or is still pending, then clears all
            // binding state.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Same with the cache service
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        // Release the receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the next lookup finds them again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Stops the timer and forces the time text visible, whatever state the last tick left it in.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up; the text is made visible right after
     * starting.
     */
    private void startBlink() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colorToUse of -1 asks for the toolbar theme's text colour; if the theme attribute resolves
     * to 0, themeColor keeps its previous value. The result tints the play and pause icons with
     * SRC_IN and recolours the time, status, track and date texts.
     */
    private void applyToolbarColor(int colorToUse) {
        if (colorToUse == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                colorToUse = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
                themeColor = colorToUse;
            }
        } else {
            themeColor = colorToUse;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    /**
     * A swatch colour of -1 leaves both backgrounds as they are; the foreground colour goes to
     * applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        // The episode layout is set here; onCreate relies on its stub and ids being present after
        // super.onCreate.
        setContentView(R.layout.audio_episode_main);
    }
}
