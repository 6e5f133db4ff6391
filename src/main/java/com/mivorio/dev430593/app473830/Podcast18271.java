/*
 * Lists a podcast's episodes in a RecyclerView and controls their playback, downloads and use as
 * ringtones through two bound services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers; onStop saves, cancels the cache check, unbinds and
 * unregisters. The playlist is built from resource arrays, or loaded and expanded by
 * Podcast18271_PlaylistManager, whose broadcasts replace the playlist field. A CacheStatusTask
 * matches cache entries against files on storage and the player state. Long-press menu groups pick
 * actions, and track info is fetched behind a progress dialog (id 3) and shown in an info dialog
 * (id 2).
 */
package com.mivorio.dev430593.app473830;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * This is a list of episodes that can be played on the Podcast Player Activity
 */
public class Podcast18271 extends MivorioActivity implements View.OnClickListener,
        ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Category string passed to FirebaseTracker.logEvent for the play and refresh events logged
     * below.
     */
    private static final String LOG_TAG = "Podcast";
    /**
     * Static flag read by onCreateItemContextMenu; while it is false the Download and Download and
     * Play entries are left out of the menu.
     */
    private static boolean downloadsEnabled;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences, so this initial
     * value only holds until the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh request code from
     * RequestCodes.next(), because the system returns an existing PendingIntent when the request
     * code and intent match; with flags 0 that existing one keeps its old extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        PendingIntent pi = PendingIntent.getService(context, requestCode, intent, 0);

        return pi;
    }

    /**
     * Builds the PLAY action for AudioService with the track index and player type 2. The value 2
     * is the same one this class writes into audioService.playerType before each command. The
     * playlist id is added only for a non-null playlist, and TITLE only for a non-empty title; the
     * manager's action prefix is always added.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast18271_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        // Lets the audio service ask the playlist manager to load the saved playlist
        Intent loadPlaylistIntent = Podcast18271_PlaylistManager.createLoadIntent(context, "Podcast18271_playlist.json");
        // A fresh request code gives each play intent its own nested PendingIntent, so building a
        // second play intent does not reuse the first one's.
        PendingIntent pi = PendingIntent.getService(context,
                RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds the share text for one item: the title, then the album, artist and formatted date in
     * parentheses when any are present, then a space and the uri. For example, title "Ep 1", album
     * "Show", no artist, a date and uri u give "Ep 1 (Show, <date>) u". A title with no metadata
     * gives "Ep 1 u", and an item with no title gives its uri alone.
     */
    private String describeTrack(AudioItem trackItem) {
        String result = "";
        if (trackItem != null) {
            String fileName = trackItem.title;
            if (fileName != null && fileName.length() > 0) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.date;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // A comma goes only between parts that are present: the first part present is
                // written bare and each later one gets a leading ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    fileName += " (";
                    if (hasAlbum) {
                        fileName += trackAlbum;
                        if (hasArtist) {
                            fileName += ", " + trackArtist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale by DateUtils.
                            Date date = DateParser.parse(trackYear);
                            fileName += ", " + DateUtils.formatDateTime(Podcast18271.this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
							fileName += trackArtist;
                            if (hasYear) {
                                Date date = DateParser.parse(trackYear);
                                fileName += ", " + DateUtils.formatDateTime(Podcast18271.this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
							if (hasYear) {
								Date date = DateParser.parse(trackYear);
								fileName += DateUtils.formatDateTime(Podcast18271.this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
                    }
                    fileName += ")";
                }
                if (fileName.length() > 0) {
                    fileName += " ";
                }
                // The uri is always appended after the title text, so shared text carries a link
                // to the episode as well as its name.
                result = fileName + trackItem.uri;
            } else {
                fileName = trackItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = trackItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty one stays empty.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because the binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects and cleared in onStop after unbinding. The cache task
     * copies it into a local before use because onStop can clear it while the task runs.
     */
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The Bound flags are set by the connection callbacks. The BindRequested flags are set as soon
     * as bindService is called, so onStart does not bind twice before the first callback, and
     * onStop unbinds even if no callback has come yet.
     */
    private boolean cacheBound, cacheBindRequested;
    /**
     * At most one check is kept here; startCacheTask cancels the previous one and onStop cancels
     * and clears it.
     */
    private CacheStatusTask cacheTask;
    /**
     * These three flags gate context groups 1, 2 and 3 (ringtone, notification and alarm sound).
     * Each starts false, and while false the matching action does nothing.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled gates the long-press Share entry and its handler, and shareMenuVisible decides
     * whether the toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Content view of the info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoView;
    /**
     * Scroll offset of the info dialog. It is saved with the instance state, reset to 0 whenever
     * new info is shown, and applied in onPrepareDialog by a runnable posted after layout.
     */
    int scrollY;
    /**
     * These track fields hold the values the info dialog shows. fillTrackInfo sets them and
     * onSaveInstanceState saves them so the dialog can be filled again after recreation. A null or
     * empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo, and cleared when the load finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. onDestroy cancels it, and so does cancelling the progress dialog.
     */
    MetadataTask loadTask;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewErrorUrl compares against
     * it, so a second request for the same stream shows empty info at once without a new fetch.
     */
    volatile String lastErrorUrl;
    /**
     * True when the resource arrays describe a playlist the manager has to expand. It decides
     * between the load-or-expand path and the direct build in onCreate, and whether onStop and
     * onRestart call on the manager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It is consumed by
     * onServiceConnected or refreshList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Audio Service Client Code
     */
    private boolean audioBound = false, audioBindRequested = false;
    /**
     * List shown by the adapter. It is replaced when the manager broadcasts a loaded or expanded
     * list, and may be swapped for the service's own instance on connect. Code should therefore
     * read the field each time instead of keeping a reference.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * metadata callbacks change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference taken from the binder can be null; the playlist block below
            // checks for that before any use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                // Use the service's playlist if it is the same as the one in the UI
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with the UI's. A non-empty one
                // is adopted only when it is the same playlist, and a different non-empty one is
                // left as it is, so playback started from another list keeps going.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and play state,
                        // which the adapter then shows.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Rerun now that the service is known, so rows show which item is playing,
                // streaming or paused.
                startCacheTask();
                // A specific auto-play track takes precedence over a plain auto-play request. Both
                // are cleared once one of them has been handled. The track plays only when the
                // service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads: stopped, or paused on a different
                    // playlist. For example, a launch with AutoPlayTrack 3 while the service is
                    // stopped plays track 3. While the service is playing, nothing is started and
                    // the request is dropped.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update toolbar to reflect bound status
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so calls
            // made in between still reach the old object.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // These two file names must match the ones the LOADED branch of
            // AudioCacheServiceReceiver compares against. That branch reruns the cache check when
            // either file finishes loading.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast18271_cache.dat");
            // Marks the service active again when it is already playing this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // recyclerView is assigned in onCreate, before onStart can bind. The adapter is still
            // null until refreshList has shown a playlist; in that case refreshList hands the
            // service over itself.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the snapshot and the adapter's cache keeps rows from reading state of a
            // service that is gone.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); // may return null
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Receives state broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since LocalBroadcastManager delivers there. Every branch
            // returns early when the service is playing a different playlist.
            String action = intent.getAction();
            // Ignore messages from other playlists
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // The state and player type extras are read but not used. Any row's play icon may have
            // changed, so the whole list is redrawn.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // progressBar is cleared in onStop and is null until a seek bar is assigned, so
                // position updates are dropped while it is missing.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't update trackTitleView with this since we already have the information we need from the Playlist
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Error text from the service goes into the title view through setStatusText, so
                // it is also kept across recreation.
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setStatusText(statusText);
                }
            }
        }
    }

    private TextView trackTitleView;
    private String statusText;

    /**
     * Stores the text so onSaveInstanceState can keep it, and looks up the title view lazily.
     * playTrack and onStop clear the cached view, so the next call looks it up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

	/**
	 * Plays the item at index through AudioService. It needs an adapter item at that index and a
	 * bound service; without them only the local current index moves. The UI playlist is pushed to
	 * the service first, so the index in the intent refers to this list.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// Set current track on this client (so it can play immediately)
			playlist.setCurrentIndex(index);
		}

		// Try to get selected item from recycler adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);

		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the saved position
                int progress = cacheService.getProgress(item.uri);
                // A negative progress adds no SEEK_TO extra, while 0 or more resumes at that saved
                // position.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                }
            }
            // Started as well as bound, so playback goes on after this activity unbinds in onStop.
            startService(intent);

            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent.
            // audioBindRequested stops onStart from binding a second time before the callback
            // arrives.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Cancels any running check before starting a new one. onPostExecute ignores cancelled tasks,
     * so only the latest check can redraw the list.
     */
    private void startCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * True only when a service and a non-empty file name are given and the path the service maps
     * that name to exists on disk.
     */
    private boolean isCachedFilePresent(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Writes into the time_current view, the same view the blinker shows and hides. It is looked
     * up on the first call and kept afterwards.
     */
    private void setTimeText(String text) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(text);
        }
    }

    /**
     * Worker task for getting cache state
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Returns true when any cache entry's availability or state was changed, so onPostExecute
         * redraws the list only when something differs.
         */
        @Override
        protected Boolean doInBackground(Void... inputs) {
            // Runs off the UI thread. onStop cancels the task before clearing cacheService, and
            // the loop checks isCancelled on each item; the fields are read once, as onStop nulls
            // cacheService, onDestroy nulls audioService and the receivers replace playlist on the
            // UI thread.
            final Playlist playlist = Podcast18271.this.playlist;
            final AudioCacheService cacheService = Podcast18271.this.cacheService;
            final AudioService audioService = Podcast18271.this.audioService;
            boolean needCallback = false;
            // With no playlist or no cache service nothing is checked and the result is false.
            if (playlist != null && cacheService != null) {
                // Both checks are read once per run. While storage is not mounted, every available
                // entry counts as missing.
                boolean isExternalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                // With a service, the first loop also sets play states. Without one, the second
                // loop only matches entries against files.
                if (audioService != null) {
                    boolean currentPlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty item is compared. Its result never matters,
                    // because each use of currentTrackMatched below also requires
                    // currentPlaylistPlaying.
                    AudioItem currentTrack = currentPlaylistPlaying
                        ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = playlist.size(); i < n; i++) {
						// Checked for each item, so onStop and startCacheTask can end a long scan
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem nextItem = playlist.getItem(i);
						if (nextItem == null) {
							continue;
						}
						String url = nextItem.uri;
						boolean currentTrackMatched =
                            nextItem.isSameAs(currentTrack);
						// Items without a cache entry skip this block and can only receive a play
						// state further down.
						if (cacheService.hasEntry(url)) {
							CacheItem item = cacheService.getCacheItem(url);
							// An entry marked available whose file is gone, or whose storage is
							// unmounted, is marked unavailable.
							if (item.available) {
								// Check that the file still exists
								if (!(isExternalStorageMounted && isCachedFilePresent(cacheService, item.fileName))) {
									cacheService.setAvailable(
										url, false);
									needCallback = true;
								}
							} else if (item.state ==
									CacheItem.CacheState.DOWNLOADED) {
								// If the file is gone, consider it not downloaded
								if (isExternalStorageMounted && isCachedFilePresent(cacheService, item.fileName)) {
									cacheService.setAvailable(
										url, true);
								} else {
									cacheService.setState(
										url,
										CacheItem.CacheState.NONE);
								}
								needCallback = true;
							}
							CacheItem.CacheState state = item.state;
							// A QUEUED entry starts downloading only when StorageUtils allows
							// downloads and the item is remote and not a live stream.
							if (autoDownload &&
									state ==
									CacheItem.CacheState.QUEUED) {
								if (nextItem.isRemote()
								&& !nextItem.type.isLiveStream()) {
									cacheService.download(nextItem.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!currentPlaylistPlaying ||
									!currentTrackMatched)) {
								cacheService.setState(url,
									CacheItem.CacheState.STOPPED);
								needCallback = true;
							}
						}
						// The current track's state follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves the
						// entry unchanged.
						if (currentPlaylistPlaying &&
								currentTrackMatched) {
							// Set playing or paused status
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(url,
										CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setState(url,
										CacheItem.CacheState.PLAYING);
								}
								needCallback = true;
							} else if (audioService.isPaused()) {
								cacheService.setState(url,
									CacheItem.CacheState.PAUSED);
								needCallback = true;
							}
						}
					}
				} else {
					// Without a service no play state is touched; only files are checked against
					// entries.
					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem nextItem = playlist.getItem(i);
						if (nextItem == null) {
							continue;
						}
						String url = nextItem.uri;
						if (cacheService.hasEntry(url)) {
							CacheItem item = cacheService.getCacheItem(url);
							// An available entry whose file still exists is skipped and does not
							// count as a change. Otherwise it is marked unavailable.
							if (item.available) {
								// Check that the file still exists
								if (isExternalStorageMounted && isCachedFilePresent(cacheService, item.fileName)) {
									continue;
								}
								cacheService.setAvailable(url, false);
							} else if (item.state ==
									CacheItem.CacheState.DOWNLOADED) {
								// If the file is gone, consider it not downloaded
								if (isExternalStorageMounted && isCachedFilePresent(cacheService, item.fileName)) {
									cacheService.setAvailable(url, true);
								} else {
									cacheService.setState(url,
										CacheItem.CacheState.NONE);
								}
							} else {
								// Entries that are neither available nor DOWNLOADED need nothing,
								// so they skip the needCallback flag.
								continue;
							}
							needCallback = true;
						}
                    }
                }
            }
			return needCallback;
		}

		@Override
		protected void onPostExecute(Boolean needCallback) {
			// Runs on the UI thread and redraws all rows only for an uncancelled check that
			// changed something.
			if (!isCancelled() && needCallback) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives status broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change may affect visible rows, so the list is redrawn without checking
			// the uri.
			if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
					action)) {
				String fromUri = intent.getStringExtra(
					"com.mivorio.dev430593.app473830.extra.FROM_URI");
				// Download results for uris outside this playlist are ignored; indexOfUri returns
				// -1 for those.
				if (fromUri != null &&
						fromUri.length() > 0 &&
						playlist != null &&
						playlist.indexOfUri(fromUri) != -1) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.mivorio.dev430593.app473830.extra.FROM_URI");
				// The deletion toast appears only for items in this playlist, so deletions made
				// from other screens stay silent here.
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null &&
							playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast18271.this,
								R.
								string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
					"com.mivorio.dev430593.app473830.extra.FILENAME");
				if (filename != null) {
					// The names match the files selected and preloaded in cacheConnection and
					// onStart. Once either loads, cache state is checked again and the rows are
					// redrawn.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast18271_cache.dat")) {
						startCacheTask();
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
					"com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
				// Null and empty messages show no toast.
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast18271.this, message,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private TextView blinkView;
	/**
	 * Each run shows or hides the time view and then flips blinkVisible. Since blinkVisible starts
	 * false, the first run hides the view. Nothing happens until blinkView has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (blinkView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				blinkView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	// Updates the seek bar and the time text while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Needs both a service and the seek bar. A position of -1 is passed to the bar as it
			// is and shown as 0:00.
			if (audioService != null && progressBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					progressBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					progressBar.setProgress(position);
					setTimeText("0:00");
				}
				// Reposts itself every 1000 ms only while the service is playing, so the loop ends
				// by itself once playback stops or pauses.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(Podcast18271.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Set in onCreate before any binding, and read by the connection callbacks and receivers
	 * without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/*
     * Broadcast receiver for status broadcasts from SetRingtoneService.
     */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".
					equals(action)) {
			} else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".
					equals(action)) {
			}
		}
	}

	/*
	 * Broadcast receiver for status broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Load result from the manager. A typical first launch goes loadPlaylist, then
			// PLAYLIST_NOT_LOADED, then expandPlaylist, then PLAYLIST_EXPANDED.
			if ("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// playlistChanged is decided against the playlist still in the field, before it is
				// replaced, so it tells whether the service holds the list this screen showed. A
				// service with no playlist counts as a match, and no service leaves it false.
				boolean playlistChanged = false;
				AudioService audioService =
					Podcast18271.this.audioService;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null) {
						// Only update the service if its playlist matches the one in the UI
						playlistChanged =
							currentPlaylist.isSamePlaylist(playlist);
					} else {
						playlistChanged = true;
					}
				}
				// Repeat comes from the saved preference. Shuffle is read while the old playlist
				// is still in the field, so its mode carries over to the loaded list.
				Playlist.RepeatMode repeatMode =
					getRepeatModeForReceiver();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static slot. A null there means
				// nothing was loaded, and the current list and menu stay as they are.
				Playlist loadedPlaylist = Podcast18271_PlaylistManager.getLoadedPlaylist();
				// Replace playlist in memory with the loaded playlist
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merged before the adapter is refreshed, so the rows already show the
					// service's current track and play state. The result is then written back to
					// the json file.
					mergeWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playlistChanged) {
						// Update service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// No usable saved file exists, so the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				// Same replacement steps as PLAYLIST_LOADED, except that no save is requested here
				// and the refresh spinner is stopped.
				boolean playlistChanged = false;
				AudioService audioService =
					Podcast18271.this.audioService;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null) {
						// Only update the service if its playlist matches the one in the UI
						playlistChanged =
							currentPlaylist.isSamePlaylist(playlist);
					} else {
						playlistChanged = true;
					}
				}
				Playlist.RepeatMode repeatMode =
					getRepeatModeForReceiver();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast18271_PlaylistManager.getLoadedPlaylist();
				// Replace playlist in memory with the expanded playlist
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					if (playlistChanged) {
						// Update service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Runs even when no list was handed over, so the spinner stops after every
				// PLAYLIST_EXPANDED broadcast.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			} else if ("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCodeName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
				if (statusCodeName != null) {
					// The extra must hold the name of a PlaylistStatus constant, since valueOf
					// throws IllegalArgumentException for any other name. Only ERROR_EXPANDING has
					// an effect, stopping the spinner.
					PlaylistStatus statusCode =
						PlaylistStatus.valueOf(statusCodeName);
					switch (statusCode) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens the episode screen for the clicked item in the RecyclerView
	 */
	@Override
	public void onItemClick(int location) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), open nothing.
		if (location < 0) {
			return;
		}

		Intent intent = new Intent(this,
			Podcast18271_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The episode screen gets only the index; the list itself goes through the manager's
		// static slot, so that slot has to be set before the launch.
		intent.putExtra("TRACK_INDEX", location);

		Podcast18271_PlaylistManager.setLoadedPlaylist(playlist);

		// Launched through AdLoader with a LaunchRequest. goto_current_track in
		// onOptionsItemSelected starts the same screen with startActivity.
		final LaunchRequest request = new LaunchRequest(
			Podcast18271.this, intent);
		AdLoader.launch(
			Podcast18271.this, request);
	}

	/**
	 * Null whenever the refresh entry was removed from the menu or the menu is not built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the menu existed. onCreateOptionsMenu replays the
	 * request, and a shown or stopped spinner clears the flag.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the menu keeps the refresh entry. onCreate sets it only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is on screen. Its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;

	private boolean configChanging;

	// The mode setRepeatMode saved under REPEAT_MODE; OFF when none is saved.
	private Playlist.RepeatMode getRepeatModeForReceiver() {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		// A stored name that no longer matches a RepeatMode constant makes valueOf throw, and the
		// catch falls back to OFF.
		try {
			return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
		} catch (IllegalArgumentException e) {
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Takes the shuffle mode from the UI playlist, else from the service, else SEQUENTIAL. No
	 * preference is read, so shuffle is not kept once both are gone.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ?
				audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu passes the list position as the item id, so the id is read
		// back as the track index.
		int position = item.getItemId();
		// A menu item with no position is passed on to the superclass.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int selected = item.getGroupId();
		Intent intent;
		// Group 6 opens the track info flow. Every other group is an action added by
		// onCreateItemContextMenu, and the group numbers there must match the cases below.
		if (selected != 6) {
			intent = null;
			switch (selected) {
			case 1:
				// Acts only when the matching permitted flag is set. When system settings can't be
				// written, the user is first sent to the settings screen, and onActivityResult
				// repeats the request.
				if (ringtonePermitted) {
					if (canWriteSystemSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationPermitted) {
					if (canWriteSystemSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmPermitted) {
					if (canWriteSystemSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
			{
				// The share text comes from describeTrack. When that is empty, it uses the
				// activity name found from fallbackId.
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String message = describeTrack(shareItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
									ActivityIdResolver.getName(this, fallbackId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
				break;
			case 11:
			{
				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(position);
					// Only remote items that are not live streams can be downloaded; others are
					// ignored without a message.
					if (podcastItem != null && podcastItem.isRemote() && !podcastItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent separate from those made
						// for other items, so each download starts playback of its own track when
						// done.
						int requestCode = RequestCodes.next();
						PendingIntent playbackIntent = getPlayPendingIntent(this, playlist,
							position, podcastItem.title, requestCode);
						if (playbackIntent != null) {
							// With a bound cache service the download starts directly. Otherwise
							// the DOWNLOAD action starts AudioCacheService with the same uri and
							// the PendingIntent to fire when done.
							if (cacheService != null) {
								cacheService.downloadFile(podcastItem.uri, false,
									true, playbackIntent);
							} else {
								// Let the cache service download the item and play it when done
								intent = new Intent(
									"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.mivorio.dev430593.app473830.extra.FROM_URI",
									podcastItem.uri);
								intent.putExtra(
									"com.mivorio.dev430593.app473830.extra.AUTOPLAY",
									true);
								intent.putExtra(
									"com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT",
									playbackIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							FirebaseTracker.logEvent(LOG_TAG, "Play", "Podcast18271");
						} else {
							Toast.makeText(Podcast18271.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
				break;
			case 12:
				if (playlist != null) {
					AudioItem podcastItem =
						playlist.getItem(position);
					if (podcastItem != null && podcastItem.isRemote() && !podcastItem.type.isLiveStream()) {
						// Plain download without autoplay. It takes the same two routes as
						// Download and Play but adds no PendingIntent.
						if (cacheService != null) {
							cacheService.download(
								podcastItem.uri, false);
						} else {
							intent = new Intent(
								"com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.mivorio.dev430593.app473830.extra.FROM_URI",
								podcastItem.uri);
							intent.putExtra(
								"com.mivorio.dev430593.app473830.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem podcastItem =
						playlist.getItem(position);
					if (podcastItem != null) {
						cacheService.cancelDownload(podcastItem.uri);
					}
				}
				break;
			case 14:
			case 15: {
				// Group 14 (stream) and group 15 (play) share this path: playTrack decides what
				// the service does, and the cache service records streaming or playing.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent(LOG_TAG, "Play", "Podcast18271");
			}
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop are sent only when the chosen row is the current track of the
					// playlist the service is playing; other rows are ignored.
					if (currentPlaylistPlaying && playlist.isCurrent(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentPlaylistPlaying && playlist.isCurrent(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean handled = false;
					// If the row is the service's current track, playback seeks to 0 and its saved
					// progress is zeroed. For any other row only the saved progress is zeroed.
					// With neither case possible, handled stays false and nothing is redrawn.
					if (currentPlaylistPlaying &&
							playlist.isCurrent(position)) {
						// Set position to 0
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						// Set position to 0
						cacheService.setProgress(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						// Refresh the list
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem podcastItem =
						playlist.getItem(position);
					if (podcastItem != null) {
						// Deletes through the bound cache service, or else starts it with the
						// DELETE action. Either way the DELETED broadcast leads to the toast in
						// AudioCacheServiceReceiver.
						if (cacheService != null) {
							cacheService.deleteCachedFile(
								podcastItem.uri);
						} else {
							intent = new Intent(
								"com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.mivorio.dev430593.app473830.extra.FROM_URI",
								podcastItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else if (playlist != null) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				// pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads
				// it to choose and start the metadata task.
				pendingItem = trackItem;
				showDialog(3);
			}
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast18271_activity_title);

		// Set here, before any binding callback or receiver can run, since those call
		// recyclerView.getAdapter() directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// True when the info dialog was open or its info was still loading, in which case the
			// saved playlist is requested with a zero age below.
			gettingTrackInfo = showingTrackInfo;
			lastErrorUrl =
					savedInstanceState.getString("LastBad7Html");
			pendingItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackYear =
					savedInstanceState.getString("TrackInfoYear");
			trackShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription =
					savedInstanceState.getString("TrackInfoDescription");
			scrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restoring the spinner and menu flags lets onCreateOptionsMenu rebuild the refresh
			// entry as it was before recreation.
			refreshInProgress =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh launch, so recreating the activity does not start the same
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

		// Expand and save playlist on the PlaylistManagerService if it isn't
		// already done
		if (!Podcast18271_PlaylistManager.isLoading(this)) {
			// No manager load is running. Expandable playlists are loaded from the json file, and
			// the PlaylistManagerReceiver then shows or expands them; others are built at once
			// from the resource arrays.
			playlistExpandable =
					Playlist.isExpandable(this,
						R.array.
							Podcast18271_track_types,
						R.array.
							Podcast18271_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is one day. 0 is passed instead while track info is shown or being
				// fetched.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L :
						86400000L);
			} else {
				// Direct build: tracks come from four parallel resource arrays and repeat starts
				// OFF. Shuffle comes from getShuffleMode, which here falls back to the service or
				// to SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast18271/podcast_playlist_38";
				Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
						R.array.Podcast18271_track_files,
						R.array.Podcast18271_track_titles,
						R.array.Podcast18271_track_descriptions,
						R.array.Podcast18271_track_types);
				filledExpander.source = Playlist.PlaylistSource.MANUAL;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18271_Episode";
				playlist = filledExpander.build();
				refreshList();
			}
		} else {
			// A manager load is already running, so no new request is sent. On a fresh launch only
			// the flags are recomputed; after recreation they came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
							R.
							array.Podcast18271_track_types,
							R.
							array.Podcast18271_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast18271_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set last rotation value
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stored for lastRotationValue. getDefaultDisplay can return null, in which case the
			// value stays -1.
			lastRotationValue = display.getRotation();
		}
    }

    @Override
    public void onDestroy() {
        // The metadata load is cancelled and its item dropped, so a late result has no dialog to
        // fill.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // lastErrorUrl should be set while this task is running
    private boolean isNewErrorUrl(String url) {
        // A null uri never counts as new, so it gets no network fetch and shows empty info.
        return url != null && !url.equals(lastErrorUrl);
    }

    /**
     * Sets up refresh animation, or defers it until the refresh menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once shown, so onSaveInstanceState only asks for a replay while the request
            // is still waiting for the menu.
            refreshInProgress = false;
        } else {
            // Start up when refresh menu item is created
            refreshInProgress = true;
        }
    }

    /**
     * Stops the refresh animation
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a pending request is not replayed after a
        // stop.
        refreshInProgress = false;
    }

    // Asks the playlist manager to expand the playlist and save it to a private json file; the PlaylistManagerReceiver
    // is told when the playlist is ready
    private void expandPlaylist() {
        // The manager expands the tracks from the resource ids and saves the result to the json
        // file. The reply comes as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast18271_PlaylistManager.class);

        // Built from the name, source, modes and detail class only; no addTracks call is made
        // here. The tracks come from the resource ids put into the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast18271/podcast_playlist_38";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18271_Episode";
        Playlist newPlaylist = expander.build();

        Podcast18271_PlaylistManager.setLoadedPlaylist(newPlaylist);

	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast18271_track_files);
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast18271_track_titles);
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast18271_track_descriptions);
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast18271_track_types);
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18271_playlist.json");
	    // With SAVE_AFTER_EXPANDING set, the manager writes the file itself, and the EXPANDED
	    // handler has no savePlaylist call.
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

	// Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.action.LOAD", null,
                this, Podcast18271_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18271_playlist.json");
	    // The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	    intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist and then handles any waiting auto-play. Nothing happens before
     * onCreate has set recyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with this activity as its click, context menu,
            // adapter and cache listener. Later calls swap in the new list and the bound cache.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast18271));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                // Update the Playlist info in the adapter
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCache(cacheService);
                }
            }
        }
        // The scroll position saved by savePlaybackPosition is restored every time the list is
        // refreshed.
        restoreListPosition();
        // Same auto-play rule as in onServiceConnected, for when the list arrives after the
        // service has bound. Without a service the request waits for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean mergeRequired = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, AutoPlayTrack 2 while the service is paused on another podcast
                // plays track 2 here. While paused on this same list, the service is left paused
                // and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !mergeRequired) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no waiting auto-play request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean mergeRequired = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() &&
                        !mergeRequired) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private static String getEventName() {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is either forced into the toolbar with its icon or removed entirely.
        if (shareMenuVisible) {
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

	    // The refresh entry is kept only when refreshNeeded is set. A spinner request that came
	    // before the menu existed is replayed here.
	    if (refreshNeeded) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshInProgress) {
			    startRefreshAnimation();
		    }
	    } else {
		    refreshMenuItem = null;
		    // Access the Refresh Indicator from the menu and delete it
		    menu.removeItem(R.id.refresh);
	    }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again once the superclass reports a delayed ad load.
		super.onDelayedAdLoad();

		// Load ads
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int lastRotationValue = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.
                activity_000_classes);
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int statusBarSwatchType) {
        // -1 means no palette color, and the previous toolbarColor is kept.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while info is being fetched. onCreate then sees GettingTrackInfo and
        // requests the saved playlist with a zero age.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog's scroll view only while the dialog is
        // shown; otherwise the last saved scrollY is not written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

		// Saved so a spinner that was waiting for the menu starts again after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change keeps state, and cleared again on the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean blockingPlaylistNeedsSaving() {
        // Saving in onStop happens only for expandable playlists while the manager is not busy.
        return playlistExpandable && !Podcast18271_PlaylistManager.isBusy(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Saves the current playlist to a json file on the PlaylistManager
    private void savePlaylist() {
        // Sends the SAVE action; the intent names only the file. The list itself goes through the
        // manager's static slot, which is filled before the service is started.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.action.SAVE",
                null, this, Podcast18271_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18271_playlist.json");

        Podcast18271_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager's stored status: EXPANDED expands again,
        // SAVED reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast18271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist from saved json file instead
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // The pending values come from requestWriteSettingsPermission. The dialog's cancel
                // paths reset them to -1, which skips this replay.
                if (pendingGroup != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingGroup, pendingIndex);
                }
            } else {
                // Permission denied, clear pendingGroup/pendingIndex
                pendingGroup = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when both exist and the service holds the same playlist; the receivers and
        // prev/next use it to tell this screen's playback from another's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check always passes
        // there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list reopens at the same row.
        savePlaybackPosition();
        configChanging = false;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, so row 0 is stored
            // instead.
            if (topRow == -1) {
                topRow = 0;
            }

            // Store the index so the list can scroll back to it
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topRow);

                    if (playlist != null) {
                        // The play state name and current index are stored as well;
                        // restoreListPosition reads back only listIndex.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    // Scrolls the list back to the saved first visible position
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START action binds without playing anything. Player type 2 is the same value the
        // play commands use.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
		            Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

			/*
             * Start the AudioCacheService and bind to it.
			 */
            Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service outlives this binding. BIND_IMPORTANT
            // raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast18271_cache.dat");
		}
		// Each receiver is created only while its field is null. onStop unregisters it and nulls
		// the field, so start and stop pairs never register twice.
		if (cacheReceiver == null) {
			// Start listening for AudioCacheService events
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Listen for broadcasts from the audio service. This only allows
		// receiving broadcasts when active.
		if (audioReceiver == null) {
			IntentFilter stateChangedFilter =
				new IntentFilter(
					"com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
			stateChangedFilter.addAction(
					"com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedFilter.addAction(
					"com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
			stateChangedFilter.addAction(
					"com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
			stateChangedFilter.addAction(
					"com.mivorio.dev430593.app473830.broadcast.ERROR");
			stateChangedFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, stateChangedFilter);
			}
		}


		if (ringtoneReceiver == null) {
			// Listen for broadcasts from the SetRingtoneService
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Listen for broadcasts from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.mivorio.dev430593.app473830.Podcast18271.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving happens first, while playlist and the manager are still in reach.
        if (blockingPlaylistNeedsSaving()) {
            savePlaylist();
        }
        // Cancelled before cacheService is cleared below, so the running check stops at its next
        // isCancelled test.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind request was made, and resets both flags so the next
        // onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); // may return null
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called while cacheService is still set, so the cache state is saved before the reference
        // is dropped.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared views are looked up again when next needed, and progress updates are ignored
        // until a seek bar is assigned.
        trackTitleView = null;
        progressBar = null;

        // The spinner stops with the screen; a manager broadcast arriving later is not received.
        stopRefreshAnimation();
    }

	private SeekBar progressBar;

	@Override
	public void onClick(View view) {
        // Play pushes this playlist to the service and plays its current index, or 0 with no
        // playlist. Pause and stop need only a bound service.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
			if (audioService != null) {
				// Propagate playlist to service
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
					"com.mivorio.dev430593.app473830.extra.PLAYER_TYPE",
					2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				FirebaseTracker.logEvent(LOG_TAG, "Play", "Podcast18271");
            }
        } else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
        } else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
        } else if (viewId == R.id.prev) {
			// When the service plays this list, prev and next go to the service. Otherwise only
			// the local current index moves and the rows are redrawn. A toast appears when there
			// is no playlist.
			boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (currentPlaylistPlaying) {
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
        } else if (viewId == R.id.next) {
			boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (currentPlaylistPlaying) {
				Intent serviceIntent = new Intent(
					audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
        } else if (viewId == R.id.indicator_shuffle) {
			// Flips the mode reported by getShuffleMode: SEQUENTIAL becomes SHUFFLE and anything
			// else becomes SEQUENTIAL. Only the UI playlist changes; the service and preferences
			// are not told.
			Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
				? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			String message;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the
			// playlist's mode or else the saved preference. Each step is stored through
			// setRepeatMode.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : getRepeatModeForReceiver();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int location) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back
        // as the track index. An invalid position gets no entries at all.
        if (playlist != null && playlist.isValidIndex(location)) {
	        AudioItem audioItem = playlist.getItem(location);
	        if (audioItem != null) {
		        menu.setHeaderTitle(audioItem.title);
		        menu.add(6, location, 0, R.string.audio_context_menu_track_info);
	        } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        if (cacheService != null) {
		        // Remote items that are not local and not cached get download and stream entries.
		        // Local or cached items get the plain play entries in the else branch.
		        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri)) {
					if (downloadsEnabled) {
						CacheItem.CacheState state;
						// Download is offered unless the item is already queued, downloading,
						// downloaded or playing. Download and Play is also hidden while the item
						// streams.
						boolean available = cacheService != null
								&& (state = cacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (available) {
							if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								// Display "Download and Play" option
								menu.add(11, location, 0,
										R.string.audio_context_menu_download_and_play);
							}
							// Display "Download" option
							menu.add(12, location, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered only while the cache service reports DOWNLOADING for this
					// uri.
					boolean downloading = cacheService != null && cacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
		            if (downloading) {
		                // Display "Cancel download"
		                menu.add(13, location, 0, R.string.audio_context_menu_cancel_download);
			        }

					CacheItem.CacheState streamState;
					// Stream is offered unless the item already streams, is downloading or
					// downloaded, or is playing.
					boolean streamable = cacheService != null
							&& (streamState = cacheService.getState(audioItem.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (streamable) {
						menu.add(14, location, 0, R.string.audio_context_menu_stream);
					}

					boolean currentPlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItem = currentPlaylistPlaying && playlist.isCurrent(location);

					// Pause needs the current track playing; stop needs it playing or paused.
					// Rewind needs a position above 0 on the current track, or saved progress
					// above 0 on another row.
					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(16, location, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentItem && (audioService.isPlaying() ||
							audioService.isPaused())) {
						menu.add(17, location, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, location, 0, R.string.audio_context_menu_rewind);
						}
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, location, 0, R.string.audio_context_menu_rewind);
                    }

                } else {

					// Display "Play" option
					boolean currentPlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItem = currentPlaylistPlaying && playlist.isCurrent(location);
					// This branch reads the play state from the UI playlist rather than asking the
					// service, so pause also shows while Preparing.
					AudioService.PlaybackState playbackState = playlist.state;

					// Play is offered on every row except the current track while it is Playing.
					if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, location, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentItem) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
						    menu.add(16, location, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, location, 0, R.string.audio_context_menu_stop);
                        }
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, location, 0, R.string.audio_context_menu_rewind);
						}
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, location, 0, R.string.audio_context_menu_rewind);
                    }

					// Delete is offered only for items the cache service holds.
					if (audioItem != null && cacheService.isCached(audioItem.uri)) {
						menu.add(19, location, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added whenever it is enabled, even with no cache service bound.
			if (shareEnabled) {
				// Display "Share" option
				menu.add(4, location, 0, R.string.audio_context_menu_share);
			}
		}
    }

    /**
     * Action group (1 to 3) and row saved across permission prompts, -1 when nothing is waiting.
     */
    private int pendingGroup = -1, pendingIndex = -1;

    /**
     * Stores the request first, then either asks for storage permission or sets the sound at once.
     * The request code used is the type, so onRequestPermissionsResult can map codes 1, 2 and 3
     * back to RingtoneManager types.
     */
    private void setRingtoneWithPermission(int type, int location) {
        // Save type and location
        pendingGroup = type;
        pendingIndex = location;
        // Check for write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission hasn't been granted yet, request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the permission request happens only after the user
                // confirms the dialog. Declining or cancelling drops the waiting request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast18271.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1; // Remove request for ringtone
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGroup = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, ask user for permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held: type 1, 2 or 3 maps to ringtone, notification or alarm,
            // and the waiting request is cleared.
            switch (type) {
                case 1: {
                    setAsRingtone(location, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(location, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(location, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Clear group and index
            pendingGroup = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Stores the request and explains why system settings access is needed. Confirming opens the
     * settings screen for this package with request code 50, whose result onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(int type, int location) {
        // Save type and location
        pendingGroup = type;
        pendingIndex = location;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user allow modifying system settings; the answer comes back in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroup = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from setRingtoneWithPermission and set the matching sound when the
        // first result is a grant. The waiting request is cleared afterwards, whatever the
        // outcome.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Clear pendingGroup and pendingIndex
        pendingGroup = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast18271.this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
	}

	/**
	 * Checks storage, playlist and row in turn, showing a toast for each failure. On success it
	 * asks SetRingtoneService to set the item, passing the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsRingtone(int location, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(location) ? playlist.getItem(location) : null;

                if (item != null) {
                    // Live streams can't be set as a sound. The ringtone type is also refused when
                    // isNotGsmPhone returns false.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isNotGsmPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without a phone radio can't have a ringtone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Instruct the service to set the ringtone
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.
                                putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);

	                    setRingtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.
                        unable_to_set_no_external_storage,
                        getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Every caller in this class
     * passes one of the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResource);
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than PHONE_TYPE_NONE.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current entry shows only when the service plays this playlist and it has a
        // current index.
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean currentTrackAvailable =
                    playlist != null && audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1;
            gotoCurrentMenuItem.setVisible(currentTrackAvailable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Keeps the current track and playback state of the service's playlist when it matches the loaded one
    private void mergeWithServicePlaylist(Playlist loaded) {
        // Called after the field already holds the loaded list. When the service has a different
        // list, it returns early without changes. When the service has no list, the loaded one is
        // simply pushed to it.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // equals against the field, which is the loaded list itself when called from the
                // receiver, skips the index work. isSamePlaylist then decides whether the lists
                // describe the same podcast.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its row still holds the service's current
                    // item. Otherwise the item is looked up in the loaded list, first as an item
                    // and then by uri. For example, a current item found at row 4 sets index 4;
                    // not found gives -1, and the loaded index stays as it was.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The play state is copied so the rows show playing or paused at once.
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
        // Opens the episode of the current track when the service plays this list; otherwise a
        // toast says there is no current track.
        if (itemId == R.id.goto_current_track) {
            if (playlist != null && audioService != null) {
                boolean currentTrackMatched =
                        playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrackMatched && currentTrack != -1) {
					// Navigate to the episode of the current track
					Intent intent = new Intent(this,
						Podcast18271_Episode.class);

					intent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX",
							currentTrack);

					Podcast18271_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the refresh replaces the list, so refreshList can
            // scroll back to it.
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent(LOG_TAG, "Refresh", "Podcast18271");
            return true; // We have handled it
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries are handled only while a playlist exists; otherwise they fall through
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        } else if (itemId == R.id.share) {
            String message = "";
			// With a current service track the text is "listening to" the now-playing text plus
			// the item's uri. The placeholder no_track text is skipped. Otherwise describeTrack's
			// text for the UI's current item is used, and the activity name is the last fallback.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null &&
						nowPlayingText.length() > 0 &&
						!nowPlayingText.
						equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to,
						nowPlayingText);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
					ActivityIdResolver.getName(this, fallbackId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
            return true; // We have handled it
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent =
					new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
				startService(serviceIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Applies the mode to the service and the UI playlist and stores it under REPEAT_MODE.
	 * getRepeatModeForReceiver reads it back from the same preferences file. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// The toast is created once and then reused, so repeated taps replace the text
				// instead of stacking toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Info dialog: OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
        // keeping it open.
        case 2:
            // Show track info dialog
            infoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        // Progress dialog shown while metadata loads. Cancelling it stops the task and drops the
        // waiting item.
        case 3:
            // Show progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // The dialog is removed only when a task exists. With no task, it
                            // stays until the posted removal in onPrepareDialog or showTrackInfo
                            // runs.
                            if (loadTask != null) {
                                loadTask.cancel(true);
                                loadTask = null;
                                // We're now not loading anything
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		if (id == 2) {
            // The Info dialog is about to present - repopulate it with the
            // latest values
            if (showingTrackInfo && infoView != null) {
                final TextView titleText = (TextView) infoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = infoView
                        .findViewById(R.id.artist_heading);
                final View artistLine = infoView
                        .findViewById(R.id.artist_line);
                final TextView artistText = (TextView) infoView
                        .findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                final View albumHeading = infoView
                        .findViewById(R.id.album_heading);
                final View albumLine = infoView
                        .findViewById(R.id.album_line);
                final TextView albumText = (TextView) infoView
                        .findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = infoView
                        .findViewById(R.id.year_heading);
                final View yearLine = infoView
                        .findViewById(R.id.year_line);
                final TextView yearText = (TextView) infoView
                        .findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = infoView
                        .findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = infoView
                        .findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) infoView
                        .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = infoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine = infoView
                        .findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) infoView
                        .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description is laid out;
                            // scrolling earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start loading the track info for the progress dialog
            final AudioItem trackItem = pendingItem;
			// Chooses how info is fetched: a stream task for live streams, an asset task for
			// bundled files, and a remote task for everything else. Each calls showTrackInfo when
			// done.
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream whose uri matches lastErrorUrl gets empty info at once,
					// without another network fetch.
					if (isNewErrorUrl(trackItem.uri)) {
						pendingItem = trackItem;
                        TrackInfoListener metadataTaskListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result) {
                                showTrackInfo(trackItem, result);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(metadataTaskListener);
                        this.loadTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
					}
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				pendingItem = trackItem;
				TrackInfoListener metadataTaskListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(ShoutcastInfo result) {
						showTrackInfo(trackItem, result);
					}
				};

                if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(metadataTaskListener);
					loadTask = task;
					try {
						String from = trackItem.uri;
						// Assets live under the playlist's folder when it has one. For example,
						// folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
						String path = playlist != null ? playlist.folder : null;
						if (path != null && !"".equals(path)) {
							path = path + "/" + from;
						} else {
							path = from;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						// We're now not loading anything
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									fillTrackInfo(trackItem, ShoutcastInfo.empty());
									scrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(metadataTaskListener);
					loadTask = task;
					task.execute(new String[]{trackItem.uri});
				}
			} else {
				// Nothing to load, close the progress dialog
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

    // Shows the track info dialog on the UI thread once the info has been loaded
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // We're no longer getting track info
        loadTask = null;
        pendingItem = null;
        // All dialog work is posted to handler, which runs it on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress modal dialog
                    removeDialog(3);
                    fillTrackInfo(trackItem, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no info is remembered, so reopening its info
                    // skips the fetch and shows empty info.
                    if (isNewErrorUrl(trackItem.uri) && trackItem.type.isLiveStream()
                            && (info == null || info == ShoutcastInfo.empty())) {
                        lastErrorUrl = trackItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the track fields the info dialog reads. With stream info, the title becomes the item
     * title, two line separators and the song title, for example "Radio", a blank line, "Song".
     * The stream text lists status, listeners, peaks, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + info.getSongTitle() : trackItem.title;
            // A non-zero status is shown as online and zero as offline.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = trackItem.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = trackItem.description;
    }

    /**
     * Starts at -1 and is passed to ActivityIdResolver.getName to build the share text when no
     * track text is available.
     */
    int fallbackId = -1;
}
