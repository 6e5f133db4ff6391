/*
 * Shows a podcast's episode list and controls playback, downloads, sharing and ringtone setting
 * for it. The playlist is either built at once from resource arrays or loaded or expanded by the
 * playlist manager service, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Each new playlist goes to the list adapter and, through syncPlaylist,
 * to the bound AudioService. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop saves, unbinds and unregisters them in turn. Context menu entries carry
 * the action in their group id and the track index in their item id, and onContextItemSelected
 * decodes them.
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
 * Acts as its own button listener, row click listener, row context menu builder and adapter
 * listener, so the playlist adapter reports all row events back to this activity.
 */
public class Podcast14537 extends MivorioActivity
        implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; the resolved id supplies the
     * activity name used as fallback share text.
     */
    int activityId = -1;
    /**
     * Static, so every instance shares it; onCreateItemContextMenu offers the download and
     * download-and-play entries only while it is true.
     */
    private static boolean showDownloadOptions;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Together with pendingItemIndex, remembers a ringtone request across permission dialogs and
     * system screens: code 1 is ringtone, 2 notification sound, 3 alarm, and -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index the pending ringtone request applies to, or -1; reset with pendingRequestCode
     * whenever a request finishes or is refused.
     */
    private int pendingItemIndex = -1;
    /**
     * Created once and reused by setRepeatMode, so quick repeated taps replace the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;
    /**
     * The bound flags turn true in onServiceConnected, while the requested flags turn true as soon
     * as bindService is called; onStop unbinds when either is set, so a bind still in progress is
     * released too.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Flipped on each blinkTimer run to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it from showTrackInfo and onPrepareDialog
     * run on the activity's thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The cache reconciliation task currently running, if any; startCacheStateUpdate cancels it
     * before starting another and onStop cancels it for good.
     */
    private CacheStateUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open; saved and restored so the dialog content
     * and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are written by setTrackInfo, read by onPrepareDialog to fill the
     * dialog rows, and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3); a non-null value after
     * recreation means the fetch was still running.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose fetch returned no stream info; isNewError compares against
     * it so that stream is not queried again. Saved under the key "LastBad7Html".
     */
    volatile String lastErrorPage;
    /**
     * True when the resource arrays describe a playlist that the playlist manager loads and
     * expands, false when the list is built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service is available; consumed by refreshAdapter or
     * onServiceConnected.
     */
    private boolean autoPlayFirst;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;

    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * Screen rotation read from the default display in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once and
     * then reset.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last message shown by showStatus; saved so it can be shown again after recreation.
     */
    private String statusText;

    /**
     * Handles the playlist manager's broadcasts: applies a loaded or expanded playlist, expands
     * when nothing could be loaded, and stops the refresh animation when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list; true when the service has no playlist or plays this one, meaning
                // the new list should be handed to the service too.
                boolean sameAsAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the field is reassigned because getPlaybackOrder takes its value
                // from the current playlist; reading afterwards would return the new list's own
                // mode instead of the one the user had.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager hands results over through a static holder; null means there is
                // nothing to apply and the broadcast is ignored.
                Playlist updatedPlaylist = Podcast14537_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track and playback state into the new list
                    // before the adapter shows it.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is written back through the manager; the expanded branch below
                    // skips this because expandPlaylist already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (sameAsAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlaysOnLoad();
                    hasSeekBar();
                    isActivePlayer();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is expanded from the resource arrays;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist updatedPlaylist = Podcast14537_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();

                    if (sameAsAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isActivePlayer();
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name; Enum.valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expansion needs handling here: stopping the animation
                        // keeps the refresh spinner from turning forever.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Nothing to do here
                            break;
                    }
                }
            }
        }
    }

    /**
     * Either performs the ringtone action at once when storage permission is already granted, or
     * stores the request and asks for the permission, with a rationale dialog first if Android
     * suggests one. The answer reaches onRequestPermissionsResult with the same request code,
     * which resumes using pendingItemIndex.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // WRITE_EXTERNAL_STORAGE is needed because SetRingtoneService is given the audio item and
        // its folder to work with.
        if (ContextCompat.checkSelfPermission(Podcast14537.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast14537.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads pendingRequestCode,
                                        // which holds the same value as requestCode at this point.
                                        ActivityCompat.requestPermissions(Podcast14537.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK clears the pending request, so
                                        // a later permission result cannot act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The request code travels through the system dialog so onRequestPermissionsResult can
            // tell ringtone (1), notification (2) and alarm (3) apart.
            ActivityCompat.requestPermissions(Podcast14537.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // User has given permission.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting immediately, as the callbacks would otherwise do.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge in
     * milliseconds; onCreate and onRestart pass DateUtils.DAY_IN_MILLIS, which is 86,400,000. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // Read a saved playlist that is not older than maxAge.
        Intent updateIntent = new Intent("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.LOAD", null,
                this, Podcast14537_PlaylistManager.class);
        updateIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast14537_playlist.json");
        updateIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(updateIntent);
    }

    /**
     * Receives the AudioService once bound, reconciles playlists with it and then carries out any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference, whose get() may return null;
            // the checks below then skip all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            hasSeekBar();
            if (playlist != null && audioService != null) {
                Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                // If the service already plays a non-empty list, this activity adopts the
                // service's instance when it is the same playlist, so rows show the service's
                // track and state; a different list is left playing. With no list or an empty one,
                // this activity's playlist is handed to the service.
                if (currentAudioServicePlaylist != null && currentAudioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentAudioServicePlaylist)) {
                        playlist = currentAudioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isActivePlayer());
                        isActivePlayer();
                        // The adapter exists only after refreshAdapter has run, which may not have
                        // happened yet when the playlist is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentAudioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isActivePlayer());
                }
                isActivePlayer();

                // The playback state is now known, so cache states such as PLAYING or PAUSED can
                // be brought up to date.
                startCacheStateUpdate();

                // Auto-play the requested track, or the first one.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so goto_current_track reflects whether the service plays
            // this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService once bound, gives it the cache file names, attaches it to the
     * adapter and starts a cache reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // AudioCacheServiceReceiver reacts to LOADED broadcasts that name either of these two
            // files.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast14537_cache.dat");
            isActivePlayer();

            // When the service plays this playlist it is marked active.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter needs the cache service to show each row's download state.
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startCacheStateUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The snapshot is dropped and the adapter is detached from the cache, so rows stop
            // reading from a service that is gone.
            cacheSnapshot = null;
            isActivePlayer();
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs make the time
     * blink; it does nothing while that view is not found yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label and reposts itself every 1000
     * ms for as long as the service is playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means there is none; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost happens only while playing, so the updates stop by themselves on
                    // pause or stop; a new post is needed to restart them.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast14537.this.positionUpdater, 1000L);
                    }
                    return;
                }
                hasSeekBar();
            }
        }
    };

    /**
     * Registered so the ringtone service's two results are received; both are accepted without any
     * visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The broadcasts go to the whole app, so playback of another screen's playlist must
            // not change this list.
            if (!isPlayingPlaylist()) {
                // The service is not playing our playlist. Ignore.
                return;
            }

            // A state change redraws every row so the play, pause and stop marks match the
            // service.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is absent, which puts the bar and label at the
                    // start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    hasSeekBar();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error is shown in the track title view through showStatus, which also keeps
                // it for recreation.
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Reacts to download and cache broadcasts from AudioCacheService, redrawing the list or
     * showing messages for tracks of this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isActivePlayer();
            String action = intent.getAction();
            String fromUri;
            Playlist currentPlaylist;

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any status change may affect any row, so the whole list is redrawn.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloads of URIs outside this playlist are ignored; indexOfUri returns -1 for
                // them.
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    currentPlaylist = playlist;
                    if (currentPlaylist != null && currentPlaylist.indexOfUri(fromUri) != -1) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted file belongs to a track of this
                // playlist.
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        int index = currentPlaylist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast14537.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                // A cached file list has been loaded by the audio cache service.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // A LOADED broadcast for either of the two file names selected in cacheConnection
                // starts a new reconciliation and redraws the list.
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast14537_cache.dat")) {
                        startCacheStateUpdate();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                // Null and empty messages are skipped so no blank toast appears.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast14537.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Creates a PendingIntent that starts audio playback in the AudioService.
     * @param context Application context.
     * @param playlist Playlist, or null, to play this activity's playlist.
     * @param trackIndex Track index of the track to play.
     * @param trackTitle A track title for display in notifications, if null no title will be set.
     * @param requestCode A request code, unique within the application.
     * @return PendingIntent that can be used to start audio playback.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // PendingIntents are matched by their intent without extras plus the request code, so the
        // request code is what keeps two play intents for different tracks from replacing each
        // other.
        PendingIntent playIntent = PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle),
                0);
        return playIntent;
    }

    /**
     * Creates an intent that starts audio playback in the AudioService.
     * @param playlist Playlist, or null, to play this activity's playlist.
     * @param trackIndex Track index of the track to play.
     * @param trackTitle A track title for the notification, if null no title will be set.
     * @return Intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // The PLAY intent always names player type 2 and the manager prefix; the playlist id and
        // title are added only when given.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast14537_PlaylistManager.getPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", trackTitle);
        }

        // The service uses this PendingIntent to have the playlist manager load the saved playlist.
        Intent loadIntent = Podcast14537_PlaylistManager.createLoadIntent(context, "Podcast14537_playlist.json");
        // The load PendingIntent gets its own request code from RequestCodes.next, since
        // PendingIntents with equal intents and equal codes are treated as one.
        PendingIntent loadIntentExtra = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadIntentExtra);

        return intent;
    }

    /**
     * Example: title "Intro", artist "Host", album "Season 1" and a date give "Intro (Host, Season
     * 1, <date>) <uri>". With only a date the result is "Intro (<date>) <uri>". Without a title
     * the text is the URI alone, and with neither it is empty. A non-empty result is wrapped in
     * listening_to.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // Details in parentheses are added only when at least one of artist, album or date
                // is present; otherwise the title stays bare.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date date;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // DateParser.parse reads the stored date and DateUtils formats it as a
                            // date with abbreviated month, in the device's locale.
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so the result is always title, a space
                // and the URI; for example "Intro" with URI "a.mp3" and no details gives "Intro
                // a.mp3".
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is passed as the argument of the listening_to string; an empty text
        // stays empty so callers can choose their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Called from the metadata task callbacks with the fetched stream info. It clears the pending
     * fetch and posts the dialog work to the handler, which swaps the progress dialog for the
     * track info dialog with scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Records a live stream that returned no stream info, so the next request for
                    // the same URI shows empty info at once instead of fetching again.
                    if (isNewError(item.uri) && (info == null || info == ShoutcastInfo.empty())) {
                        lastErrorPage = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for the dialog. With stream info, the song title is placed two
     * line breaks under the track title, e.g. "Radio" and "Song" give "Radio", an empty line and
     * "Song", and a five-line block holds status, listeners, peak, maximum and bitrate. Artist,
     * album and year are emptied, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons; it tells them apart through the which argument, and
     * the cancel listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isActivePlayer() {
        return true;
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    /**
     * Reads the mode saved under "REPEAT_MODE" by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * False for a null cache or a null or empty file name; otherwise checks on disk whether the
     * path from getFilePath exists. CacheStateUpdateTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * False for null; true for any URL other than the last recorded one. Example: with
     * lastErrorPage "x", the URL "x" gives false, so that stream shows empty info without a fetch.
     */
    private boolean isNewError(String url) {
        return url != null && !url.equals(lastErrorPage);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Lower-cases the fixed word, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * A button was pressed.
     *
     * @param view
     *            the view that raised the event
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands this playlist to the service and starts PLAY at the playlist's current index,
            // or 0 without a playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast14537");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this list the service moves to the previous track;
                // otherwise only the local list's position moves and the rows are redrawn, and
                // nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Same split as for previous: the service advances while it plays this list,
                // otherwise the local list advances with MANUAL mode.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Only SEQUENTIAL turns into SHUFFLE; any other mode turns into SEQUENTIAL. The new
            // mode is stored on the playlist alone and is not saved to preferences.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                String shuffleMessage;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, shuffleMessage, Toast.LENGTH_SHORT).show();
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves it under "REPEAT_MODE", where
     * getSavedRepeatMode reads it when a playlist is loaded. commit writes synchronously. A null
     * or empty message, as passed by the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast14537.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A context item is selected.
     *
     * @param item
     *            the selected item
     * @return true if processed
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id carries the track index and the group id carries the action. These are
        // the same numbers that onCreateItemContextMenu adds.
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts the
        // metadata fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingAudioItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logPlayEvent = false;
        // Groups 1 to 3 set ringtone, notification or alarm sound. The write-settings permission
        // is checked first and storage permission second; the enabled flags start false and gate
        // these entries. Example: group 2 on track 4 with settings writable calls
        // requestStoragePermission(2, 4).
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Check for permissions first.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(itemId);
                        if (itemToShare != null) {
                            String description = buildTrackDescription(itemToShare);
                            // Without a usable description the share text falls back to the
                            // activity's name inside listening_to.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only remote, non-live tracks can be downloaded; other items are silently
                    // ignored.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Each download gets its own request code, so several downloads waiting to
                        // play keep separate play intents.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast14537.createPendingPlayIntent(Podcast14537.this, playlist, itemId, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            // The download service starts playback once the download is complete.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(Podcast14537.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download without autoplay; the unbound path sends AUTOPLAY false to
                            // match.
                            audioCacheService.download(selectedItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14: // Stream; fall through
            case 15: // Play
                // Both stream and play go through playTrack, which resumes from any progress saved
                // by the cache service.
                playTrack(itemId);
                logPlayEvent = true;
                break;
            case 16:
                // Pause
                if (audioService != null
                        && playlist != null
                        && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                                .isCurrent(itemId)))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null
                        && playlist != null
                        && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                                .isCurrent(itemId)))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Play-type actions share one analytics event logged after the switch.
        if (logPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast", "Play", "Podcast14537");
        }
        return true;
    }

    /**
     * The activity is just created. Do one-time initialisation of everything.
     *
     * @param savedInstanceState
     *            the previous saved state, if any
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast14537_activity_title);
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);
        // Resolved once; a value set earlier is kept.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // Restores track info, status and refresh state; a saved pendingAudioItem marks a metadata
        // fetch that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so a recreated activity does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast14537_PlaylistManager.isLoadingOrExpanding(this)) {
            // No saved playlist: load an expandable playlist, or build a fixed one from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast14537_track_types,
                    R.array.Podcast14537_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    // While track info is open or being fetched, the load asks for a maxAge of 0
                    // instead of one day.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the fixed list from the four resource arrays with the same name, source,
                // repeat mode and detail activity as the template in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast14537/podcast_playlist_2";
                Playlist.PlaylistExpander sourcedBuilder = builder.addTracks(this, R.array.Podcast14537_track_files,
                        R.array.Podcast14537_track_titles,
                        R.array.Podcast14537_track_descriptions,
                        R.array.Podcast14537_track_types);
                sourcedBuilder.source = Playlist.PlaylistSource.MANUAL;
                sourcedBuilder.shuffleMode = getPlaybackOrder();
                sourcedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                sourcedBuilder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast14537_Episode";
                playlist = sourcedBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy; on first creation expandability is worked out again, while
            // after recreation the values restored from the bundle are kept. The manager's result
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Podcast14537_track_types,
                        R.array.Podcast14537_track_files);
                needsRefresh = expandable;
                playlistExpandable = expandable;
            }
            if (Podcast14537_PlaylistManager.isExpanding(this)) {
                // If the menu is not created yet, startRefreshAnimation defers the animation
                // through refreshInProgress.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads.
        LinearLayout adHost = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adHost);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track info dialog; its view is kept in trackInfoView so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll offset. Both OK and cancel clear
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            // Progress dialog while metadata is fetched; cancelling it cancels the task and
            // removes the dialog so it is rebuilt next time.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the background operation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the menu; this adds items to the action bar if it is present.
     *
     * @param menu
     *            the menu object to inflate
     * @return true if successful, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is shown as an action with its icon when showShareAction is set,
        // otherwise removed.
        if (showShareAction) {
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
        // Keeping the refresh item lets a deferred startRefreshAnimation run now that
        // refreshMenuItem is set.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stores the pending request and, after the user agrees, opens the system write-settings
     * screen for this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the storage permission step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service
     * plays a list other than the current field, it returns early when that list is a different
     * playlist; otherwise it finds the service's current track in newPlaylist, by item and then by
     * URI, and marks it current. Example: the service list's index is 3 but its current item is at
     * index 5 of the new list, so index 5 becomes current. The service's state is copied too.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentAudioServicePlaylist = audioService.getPlaylist();
            if (currentAudioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!currentAudioServicePlaylist.equals(playlist)) {
                    if (!currentAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentAudioServicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item matches what the
                    // service is actually playing; -1 or a mismatch forces the lookup.
                    if (index == -1 || !AudioItem.areSame(currentAudioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for recreation and caches the title view, which is looked up again after
     * playTrack or onStop clear it.
     */
    private void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track current and, when the adapter returns an item and the service is bound,
     * starts PLAY for it. With no adapter or no service nothing plays, though the index is still
     * set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            // A saved progress of 0 or more is sent as SEEK_TO so the track resumes; a negative
            // value is not sent.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The PLAY intent doubles as the bind intent when the service is not bound yet.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes are ignored. The playlist is placed in the manager's static holder before
     * the episode screen is launched through AdLoader.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast14537_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast14537_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds the menu for one row. Each entry's group id names the action decoded in
     * onContextItemSelected and its item id is the track index. Without the cache service only
     * track info and share are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // Remote tracks that are not local files and not cached get download, stream and
                // playback entries based on their cache state.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getState(item.uri);
                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing; download-and-play is also held back while it
                            // streams.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the track already streams, downloads, is
                    // downloaded or plays.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(item.uri);
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The track is current only when the service plays this playlist and the index
                    // is the playlist's current one.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // A playing or paused current track can be stopped, and rewound once its
                    // position is past 0; any other track can be rewound when it has saved
                    // progress.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
                        isCurrentTrack = false;
                    }
                    // Local or cached tracks use the playlist's state, which syncPlaylist copied
                    // from the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while playing or preparing, and stop in any state but
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Only cached files can be deleted.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share comes last for any valid index when sharing is enabled.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads.
        LinearLayout adHost = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into the same container as onCreate.
        AdLoader.loadBanner(this, adHost);
    }

    /**
     * The activity has been destroyed.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callback from posting dialogs after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager reads the playlist from its static holder, so setCurrentPlaylist must come
     * before startService. The PLAYLIST_SAVED answer is accepted without action.
     */
    private void savePlaylist() {
        Intent updateIntent = new Intent("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.SAVE", null,
                this, Podcast14537_PlaylistManager.class);
        updateIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast14537_playlist.json");
        Podcast14537_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(updateIntent);
    }

    /**
     * The activity was paused. Go to sleep.
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, current track and state whenever the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the track info dialog, each of the artist, album, year, stream and description rows
        // shows its heading, divider and text only when its field is non-empty, and hides all
        // three otherwise.
        if (id == 2) {
            // Use stored track info to set the text fields.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (title != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the dialog has laid out its
                                // content, so the restored offset can be applied.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For the progress dialog, picks the fetch for the pending item: a live stream uses
            // StreamInfoTask unless it is the last URL with empty stream info, an asset uses
            // AssetInfoTask and anything else RemoteInfoTask. Each callback goes to showTrackInfo.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewError(item.uri)) {
                        pendingAudioItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingAudioItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when it is non-empty;
                        // e.g. folder "sounds" and URI "a.mp3" give "sounds/a.mp3", while no
                        // folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        AssetFileDescriptor assetFd = getAssets().openFd(path);
                        assetTask.execute(assetFd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed at
            // once.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this playlist and the
        // playlist has a current index, the same test onOptionsItemSelected uses.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                enabled = (samePlaylist && playlistIndex != -1);
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Activity has started. Bind the services and register the broadcast receivers.
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The requested flag blocks a second bind while the first has not connected yet.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent i = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // when it is already bound, the two cache files are selected again.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast14537_cache.dat");
        }

        // Listen for broadcasts from AudioCacheService.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
            }
        }

        // Listen for broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Listen for broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Listen for broadcasts from Podcast14537_PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * The activity's cleanup method.
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Podcast14537_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is valid once bindService was called, even when the connection has not
        // arrived yet.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Asked before unbinding, while audioCacheService still refers to the bound service.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int callOnUi) {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Called when an options item is clicked.
     *
     * @param item
     *            the item that has been clicked
     * @return true if processed, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track with the same test as
            // onPrepareOptionsMenu; otherwise a no_current_track toast appears.
            case R.id.goto_current_track:
                Intent trackIntent = null;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();
                    if (samePlaylist && playlistIndex != -1) {
                        trackIntent = new Intent(Podcast14537.this, Podcast14537_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast14537_PlaylistManager.setCurrentPlaylist(this.playlist);
                    }
                }
                if (trackIntent != null) {
                    startActivity(trackIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Saving the scroll position first lets refreshAdapter scroll back to it once the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast14537");
                break;
            // The repeat items need a playlist; without one they are reported unhandled so the
            // base class gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // With a current service track the text is listening_to with the now playing text,
            // unless it is empty or equals no_track, then a space and the item URI, e.g. "Ep 1"
            // and "u" give listening_to("Ep 1") followed by " u". Otherwise the playlist's current
            // item is described, and the activity name is the last fallback.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            // Both shuffle items are reported unhandled and go to the base class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * and current track, in this activity's private preferences; restoreScrollPosition reads back
     * only the row.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Codes 1 to 3 carry out the pending ringtone action for pendingItemIndex when granted; an
     * empty result array, as from an interrupted request, does nothing. The pending request is
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void startCacheStateUpdate() {
        // Every call cancels the previous task and starts a new one, kept in cacheTask for onStop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateUpdateTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private boolean hasTelephony() {
        // Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; with no
        // TelephonyManager at all the ringtone is still allowed.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone setting needs the external storage state to be MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the activity restarts, reload or re-expand an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart: EXPANDED expands again, SAVED reloads a
        // file up to a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast14537_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being carried across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh state.
     *
     * @see android.app.Activity#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a fetch is running; onCreate treats its presence as a fetch in
        // progress.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; nothing happens while the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Binds the playlist to the episode list and handles a pending auto-play.
     */
    private void refreshAdapter() {
        if (episodeList == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three of its listeners;
        // later calls swap in the new playlist and the cache.
        if (episodeList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14537);
            episodeList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // playback of this list is never interrupted. The track request is used up either way;
            // e.g. autoPlayTrack 2 with the service paused on this playlist plays nothing and
            // becomes -1.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns the playlist playback order; currently always sequential.
     * @return ShuffleMode playlist playback order
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            // Takes the mode from the playlist first, then from the service, and uses SEQUENTIAL
            // when neither exists.
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, remember to start once the menu is created.
        if (refreshMenuItem != null) {
            // The animation runs now, so nothing is left deferred.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the flag also cancels a start that was deferred until the menu existed.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast14537.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast14537_PlaylistManager.class);
        // The template playlist goes into the manager's static holder before the EXPAND intent is
        // sent; the resource ids tell the manager where to read files, titles, descriptions and
        // types. The answer arrives as a PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast14537/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast14537_Episode";
        Podcast14537_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14537_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14537_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14537_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14537_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast14537_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Brings the cache states of the playlist's items in line with the stored files
     * and the audio service's playback state.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        public CacheStateUpdateTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // The shared fields are copied once, so the loop works on the same objects even if the
            // activity replaces them meanwhile.
            Playlist currentPlaylist = playlist;
            final AudioCacheService audioCacheService = Podcast14537.this.audioCacheService;
            final AudioService audioService = Podcast14537.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Storage and download checks are read once for the whole run.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item so no track counts as current.
                    AudioItem currentAudioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Cancellation is checked before every item, so a task replaced by
                    // startCacheStateUpdate stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                        if (audioCacheService.hasEntry(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            // An available entry whose file is gone becomes unavailable; a
                            // DOWNLOADED entry not marked available becomes available again if its
                            // file exists, and falls back to NONE if it does not.
                            if (cacheItem.available) {
                                if (!(storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setAvailable(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setAvailable(key, true);
                                } else {
                                    audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads of remote, non-live tracks start once downloads are
                            // allowed.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // A queued download can start now.
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentItem)) {
                                audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and each counts as a change.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is reconciled.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;
                        if (audioCacheService.hasEntry(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.available) {
                                if (!(storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setAvailable(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setAvailable(key, true);
                                } else {
                                    audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The result is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some state changed.
            if (!isCancelled() && changed && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
