/*
 * Shows a podcast's episode list in a RecyclerView and controls playback and downloads through a
 * bound audio service and a bound audio cache service. onStart starts or binds both services and
 * registers four local broadcast receivers, and onStop undoes all of it, so every visible session
 * pairs bind with unbind and register with unregister. The playlist is either built at once from
 * resource arrays or loaded and expanded through the playlist manager service, whose broadcasts
 * swap in the new playlist, hand it to the audio service and redraw the rows. A background cache
 * sync task matches each row's download and playback state against the files on disk and the
 * service's current track. Context menu, options menu and transport button actions become service
 * intents or direct calls on the bound services.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the list click, context menu and adapter callbacks itself, and refreshList passes
 * this instance to the PlaylistAdapter constructor three times, so one object serves as context
 * and all listener roles.
 */
public class Podcast14423 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener,
        ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Request code for the system write-settings screen started in requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Single file name used for the LOAD, SAVE and EXPAND requests to the playlist manager and for
     * the load intent nested in every play intent, so all of them work on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast14423_playlist.json";
    /**
     * Name of the shared preferences file holding the repeat mode; setRepeatMode writes it and
     * getSavedRepeatMode reads it back.
     */
    private static final String APP_DATA = "com.mivorio.dev430593.app473830.SoundBoardActivity";
    /**
     * Key under which setRepeatMode stores the RepeatMode enum name, read back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Extra key carrying the chosen row index in intents that open the episode activity.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";
    /**
     * Gates the download entries in the row context menu; while false, remote rows are offered
     * only stream, cancel, pause, stop and rewind entries.
     */
    private static boolean downloadEnabled = false;

    /**
     * Preference key that saveState writes with the playlist's current index.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Preference key holding the first completely visible row; saveState writes it and
     * restoreScroll scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Launch intent extra holding a row to play; onCreate reads it only on a fresh start and the
     * index is played once both the audio service and the playlist are ready.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    // Shared preferences
    protected static final String PLAYER_STATE = "playerState";

    // Context menu groups
    private static final int SET_RINGTONE_GROUP_ID = 1;
    /**
     * The ringtone, notification and alarm group ids are also passed as runtime permission request
     * codes, which is how onRequestPermissionsResult tells which sound type to set.
     */
    private static final int SET_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int SHOW_DETAILS_GROUP_ID = 6;
    /**
     * Every context menu entry uses the row index as its item id, so onContextItemSelected reads
     * the track index straight from getItemId.
     */
    private static final int CACHE_AND_PLAY_GROUP_ID = 11;
    private static final int CACHE_GROUP_ID = 12;
    private static final int UNCACHE_GROUP_ID = 13;
    private static final int STREAM_GROUP_ID = 14;
    private static final int PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int PLAY_FROM_START_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    // Toolbar fields
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share actions use it to name
     * the activity when no track text is available.
     */
    int activityId = -1;

    /**
     * A pending sound request survives the permission and settings dialogs in these two fields; -1
     * in either means nothing is pending, and each outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Service fields
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Replaced by the playlist manager's loaded or expanded playlist, or by the service's own
     * instance when the service already holds the same playlist, so the two may then share one
     * object.
     */
    private Playlist playlist;

    /**
     * Kept and reused by setRepeatMode so quick repeated taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * Set when the audio connection arrives and dropped in onDestroy; onServiceDisconnected clears
     * only audioBound and leaves this reference in place.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives; onStart binds only while
     * both flags are false and onStop unbinds when either is true, so a bind still in flight is
     * released too.
     */
    private boolean audioStarted = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set when onStart starts and binds the cache service; together with cacheBound it decides
     * whether onStop unbinds.
     */
    private boolean cacheStarted;
    /**
     * Each receiver is null while unregistered; onStart creates and registers only null ones and
     * onStop unregisters and nulls them, which prevents double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSnapshot listData;
    /**
     * At most one sync is kept: every place that starts a new CacheSyncTask cancels this one
     * first, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Checked in onContextItemSelected before a ringtone, notification or alarm request goes on;
     * while false the entry is ignored.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * shareEnabled adds a Share entry to each row menu and lets the share handler run;
     * shareVisible keeps the toolbar share item pinned as an action, otherwise it is removed from
     * the menu.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    /**
     * True when the playlist comes from the playlist manager rather than being built in place; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it survives recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once service and playlist are both ready; onServiceConnected
     * and refreshList clear it after acting on it.
     */
    private boolean startPending;
    private LocalBroadcastManager broadcastManager;
    /**
     * Toggled by each blinker run so the elapsed time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Shared across instances and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * Last text placed in the track title view; saved in instance state and shown again in
     * onCreate.
     */
    private String statusText;
    /**
     * Set from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent waiting to be played; -1 means none, and it is reset to -1
     * once acted on.
     */
    private int autoPlayTrack = -1;

    // List view fields
    protected RecyclerView recyclerView;
    /**
     * Read by saveState and restoreScroll to save and restore the list position.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action fields
    private MenuItem refreshItem;
    /**
     * refreshVisible records that progress should show once the refresh menu item exists;
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshVisible;
    private boolean refreshNeeded;

    // Track info fields
    boolean showingTrackInfo;
    /**
     * Track info values filled by showTrackInfo, rendered by onPrepareDialog for dialog 2 and kept
     * in instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description scroll view, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View infoView;
    /**
     * Item whose info is being fetched; it is non-null while progress dialog 3 is meant to be up,
     * and it is put in instance state so onCreate can note an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Compared against a uri by isNewHtml; volatile makes a write from any thread visible to the
     * later checks.
     */
    volatile String lastBadHtml;

    /**
     * On connect this takes or seeds the service's playlist, starts a cache sync and acts on any
     * pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist; a service holding the same
                // playlist lends its instance, so current index and state reflect actual playback;
                // a different non-empty playlist is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter must switch to the service's instance too, or rows would read
                    // the discarded playlist's state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A cache sync runs on every connect so row states reflect what the service is
                // doing now. Any earlier task is cancelled first.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An explicit autoplay track from the launching intent wins over a plain start
                // request. Both flags are cleared once used so a later reconnect does not start
                // playback again. If the playlist is not loaded yet, they stay set and refreshList
                // acts on them instead. As there, playback starts only if the service is stopped,
                // or paused on another playlist.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: coming back while the service is paused on this same playlist gives
                // canAutoPlay false, so a paused episode is not restarted, but the flags are
                // cleared anyway.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPending = false;
                }
            }
            // Runs even when no playlist is loaded, so goto_current_track visibility in
            // onPrepareOptionsMenu is recomputed with the bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect this points the cache service at its files, reactivates a matching audio service,
     * gives the adapter its cache source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected and this podcast's cache file preloaded; a LOADED
            // broadcast for either file name later triggers another sync in
            // AudioCacheServiceReceiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast14423_cache.dat");

            // The audio service is reactivated only if it already holds this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // If the adapter does not exist yet, refreshList passes cacheService into the
            // constructor instead.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Syncs again now that cache entries can be queried, cancelling any sync started by
            // the audio connection.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Dropping the snapshot and detaching the cache from the adapter stops rows from
            // querying a service that is gone.
            cacheBound = false;
            listData = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * These views are looked up lazily with findViewById; onStop nulls seekBar and titleView, and
     * progress updates do nothing while seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Each run flips the elapsed time label's visibility, making the time flash.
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
     * Copies the service position into the seek bar and time label, then schedules itself again
     * one second later only while the service is playing, so the loop stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int position = audioService.getPosition();
            // A position of -1 still goes to setProgress, but the label shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Schedule the next update after a second
            if (audioService.isPlaying()) {
                // Posting on the seek bar ties the next run to that view's message queue.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Opens the episode activity for the clicked row with CLEAR_TOP, after publishing the playlist
     * through setLastPlaylist; the launch goes through AdLoader rather than startActivity.
     */
    @Override
    public final void onItemClick(final int i) {
        // Negative indices come from clicks that map to no row and are ignored.
        if (i < 0) {
            return;       // can't play a track with a negative index
        }
        final Intent intent = new Intent(this, Podcast14423_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX, i);

        Podcast14423_PlaylistManager.setLastPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds a row's menu: a details entry, download, stream and cancel entries for remote rows
     * not yet cached, play, pause and stop entries for local or cached rows, rewind when progress
     * exists, delete when cached, and share when enabled.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int id) {
        // An invalid index returns with an empty menu and no header.
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }
        final AudioItem item = playlist.getItem(id);

        // A null item gets the generic header and no details entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(SHOW_DETAILS_GROUP_ID, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service no playback or download entries are added; only the
        // header, details and share can appear.
        if (cacheService != null) {
            // True for a remote item that is not a local file and has no cached copy; a null item
            // gives false.
            final boolean notDownloaded = item != null && item.isRemote() && !item.isLocalFile()
                    && !cacheService.isCached(item.uri);
            // A row counts as the current track only when the service holds this same playlist and
            // the row is its current index.
            boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(id);

            if (notDownloaded) {
                final String fromUri = item.uri;
                if (downloadEnabled) {
                    final CacheItem.CacheState downloadState = cacheService != null ? cacheService.getState(fromUri) : null;
                    // Download is offered only when the state is none of queued, downloading,
                    // downloaded or playing; example: STREAMING passes, so Download appears but
                    // the check below hides Download and play.
                    final boolean ready = cacheService != null
                            && downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (ready) {
                        CacheItem.CacheState cacheState = cacheService.getState(item.uri);
                        if (cacheState != CacheItem.CacheState.STREAMING) {
                            menu.add(CACHE_AND_PLAY_GROUP_ID, id, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CACHE_GROUP_ID, id, 0, R.string.audio_context_menu_download);
                    }
                }

                final String cancelUri = item.uri;
                // Cancel appears only while the state is DOWNLOADING, not while QUEUED.
                boolean isCacheDownloading = cacheService != null ? cacheService.getState(cancelUri) == CacheItem.CacheState.DOWNLOADING : false;
                if (isCacheDownloading) {
                    menu.add(UNCACHE_GROUP_ID, id, 0, R.string.audio_context_menu_cancel_download);
                }

                final String streamUri = item.uri;
                final CacheItem.CacheState streamState = cacheService != null ? cacheService.getState(streamUri) : null;
                // Stream is hidden while streaming, downloading, downloaded or playing; a QUEUED
                // or PAUSED item still shows it.
                boolean ready = cacheService != null
                        && streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (ready) {
                    menu.add(STREAM_GROUP_ID, id, 0, R.string.audio_context_menu_stream);
                }

                // For remote rows pause and stop use the service's own flags rather than the
                // playlist state.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(PAUSE_GROUP_ID, id, 0, R.string.audio_context_menu_pause);
                }
                // Rewind for the current track depends on the live service position; other rows
                // fall back to the progress saved in the cache.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(STOP_GROUP_ID, id, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(PLAY_FROM_START_GROUP_ID, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(PLAY_FROM_START_GROUP_ID, id, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local or cached rows use the playlist's state instead; Play is shown unless this
                // row is the current track and Playing.
                AudioService.PlaybackState currentState = playlist.state;
                if (!isCurrentTrack || currentState != AudioService.PlaybackState.Playing) {
                    menu.add(PLAY_GROUP_ID, id, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                        menu.add(PAUSE_GROUP_ID, id, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the current track in any state but Stopped, for example
                    // Paused or Preparing.
                    if (currentState != AudioService.PlaybackState.Stopped) {
                        menu.add(STOP_GROUP_ID, id, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(PLAY_FROM_START_GROUP_ID, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(PLAY_FROM_START_GROUP_ID, id, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when a cached copy exists.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(DELETE_GROUP_ID, id, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Callers pass a fresh RequestCodes.next value because PendingIntent matching ignores extras,
     * so reusing a request code could hand back an existing pending intent for another track.
     */
    static PendingIntent playPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service carrying the row index, player type, playlist id,
     * the manager key prefix, an optional title and a nested pending intent that loads
     * PLAYLIST_FILE_NAME through the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast14423_PlaylistManager.getKeyPrefix());
        // A null or empty title leaves the TITLE extra out.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        Intent loadIntent = Podcast14423_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILE_NAME);
        // The nested load intent gets its own fresh request code for the same matching reason.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource and feed the base class's navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast14423.navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here: if writing is now allowed
     * and a request is pending it resumes, otherwise the pending request is dropped; super always
     * runs afterwards.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both fields must still be set; a dialog cancel in between would have cleared
                    // them.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons: play, pause and stop need a bound service and do nothing without one,
     * while previous and next fall back to moving the local selection.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and asks for its current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Specify the track to play
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

                    // Specify the player type to use
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();

                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast14423");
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
                // When the service holds this playlist the action goes to the service; otherwise
                // only the local current index moves and rows are redrawn, with no playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; any other value, including a null mode,
                // becomes SEQUENTIAL with the off message.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // The new mode is stored only on the playlist, so with no playlist loaded just the
                // toast appears.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the playlist's mode
                // or, failing that, the saved preference; example: no playlist and a saved
                // ALL_TRACKS gives OFF with the repeat_is_off toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getSavedRepeatMode();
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
     * The group id picks the action and the item id is the row index set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Entries with INVALID_POSITION as id go straight to super.
        if (id == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            case SET_RINGTONE_GROUP_ID:
                // A sound request first needs system write-settings access; when it is missing,
                // requestWriteSettings remembers the request and onActivityResult resumes it.
                if (canSetRingtone) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(SET_RINGTONE_GROUP_ID, id);
                    } else {
                        requestWriteSettings(SET_RINGTONE_GROUP_ID, id);
                    }
                }
                break;

            case SET_NOTIFICATION_GROUP_ID:
                if (canSetNotification) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(SET_NOTIFICATION_GROUP_ID, id);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_GROUP_ID, id);
                    }
                }
                break;

            case SET_ALARM_GROUP_ID:
                if (canSetAlarm) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(SET_ALARM_GROUP_ID, id);
                    } else {
                        requestWriteSettings(SET_ALARM_GROUP_ID, id);
                    }
                }
                break;

            case SHARE_GROUP_ID:
                // Share text comes from describeItem and falls back to listening_to with the
                // activity name when that text is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            final String sharedText = describeItem(selectedItem);
                            // Example: an item with neither title nor uri yields an empty
                            // description, so the shared text names the activity instead.
                            String text = sharedText.length() == 0 ?
                                getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : sharedText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Details only remember the item and show progress dialog 3; the fetch itself starts
            // in onPrepareDialog.
            case SHOW_DETAILS_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play applies only to remote items that are not live streams; the
            // pending play intent is handed to the cache service to fire after the download.
            case CACHE_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per request keeps each pending play intent
                        // distinct.
                        final int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = playPendingIntent(this, playlist, id, audioItem.title, requestCode);

                        // If no pending intent could be made, a toast reports that the audio
                        // service could not start.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with the autoplay extras, which also starts the
                                // service.
                                Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent("Podcast", "Play", "Podcast14423");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same remote and non-live checks; the intent fallback sets
            // AUTOPLAY to false.
            case CACHE_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Bound service: download is called directly with false as its second
                        // argument.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound service; there is no intent fallback, so it does nothing
            // otherwise.
            case UNCACHE_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Delete uses the bound service when present, otherwise a DELETE intent with the
            // item's uri.
            case DELETE_GROUP_ID:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            // Stream and play share one path through playTrack, which resumes from any saved
            // progress.
            case STREAM_GROUP_ID:
                // Play track (stream)
            case PLAY_GROUP_ID:
                // Play track (file)
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast14423");
                break;

            // Pause and stop act only on the service's current row of this playlist, reactivating
            // the service before sending the action.
            case PAUSE_GROUP_ID:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_GROUP_ID:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track the service seeks to 0 and saved progress is reset; for other
            // rows only saved progress is reset, so playTrack's SEEK_TO becomes 0 next time.
            case PLAY_FROM_START_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean stoppedCurrent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);
                        stoppedCurrent = true;

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                    } else if (cacheService != null) {
                        // Example: a row with saved progress 30000 gets 0 here, and playTrack then
                        // sends SEEK_TO 0.
                        cacheService.setProgress(playlist.getUri(id), 0);
                        stoppedCurrent = true;
                    }

                    // Rows are redrawn only when some progress was reset.
                    if (stoppedCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every matched group reports handled, even when a guard skipped the action.
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the autoplay extra, then loads or
     * builds the playlist unless a manager operation is already running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast14423_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is resolved once per instance.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a metadata fetch was interrupted by recreation.
            gettingInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start, so rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;

        // With the manager idle, an expandable playlist is loaded through the manager and arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; any other playlist is built here
        // from resource arrays.
        if (!Podcast14423_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast14423_track_types,
                        R.array.Podcast14423_track_files );
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; while the info dialog was open or a fetch
                // was interrupted, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same name as the builder in expandPlaylist.
                builder.name = "Podcast14423/podcast_playlist_27";
                final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Podcast14423_track_files,
                        R.array.Podcast14423_track_titles,
                        R.array.Podcast14423_track_descriptions,
                        R.array.Podcast14423_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast14423_Episode";
                playlist = tracksBuilder.build();

                // The adapter can be made right away because the playlist was just built.
                refreshList();
            }
        } else {
            // A manager operation is already running, so none is started; its result comes through
            // the receiver registered in onStart. A fresh start recomputes the expandable flag, a
            // restored one keeps the saved flag.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Podcast14423_track_types,
                            R.array.Podcast14423_track_files );
            }
            if (Podcast14423_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout and is loaded again in onDelayedAdLoad.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Get current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here and kept in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info over the inflated layout; dialog 3 is an indeterminate progress
     * dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear the flag so the dialog is not rebuilt
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel acts only when a task exists; removeDialog discards the dialog so the
                // next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    /**
     * Inflates the menu, keeps share only when shareVisible, and keeps refresh only when
     * refreshNeeded, remembering its item for showRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned as an always-shown action with the share icon.
        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now that refreshItem is set.
            if (refreshVisible) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu handler; handled starts true, and cases that cannot act set it false so super
     * gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Goto current works only when the service holds this playlist and it has a
                // current index; otherwise a toast.
                final boolean isCurrent = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist == null ? -1 : playlist.getCurrentIndex();
                if (isCurrent && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast14423_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(TRACK_INDEX, currentTrackIndex );

                    Podcast14423_PlaylistManager.setLastPlaylist(playlist);
                    // Started directly, not through AdLoader as in onItemClick.
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Menu repeat choices pass a null message, so no toast; with no playlist the item goes
            // to super.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // handled stays false, so both shuffle items pass to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            // Share prefers the service's now-playing text (skipped when it equals the no_track
            // placeholder) plus the current item's uri, then the playlist's current item, then the
            // activity name.
            case R.id.share:
                String sharedText = "";
                // Example: now-playing text "Ep 5" and uri "u" give listening_to("Ep 5") followed
                // by " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no current track and the playlist has a
                    // current index.
                    sharedText = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to naming the activity.
                String text = sharedText.length() == 0 ?
                        getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : sharedText;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // The scroll position and player state are saved before asking the manager to expand;
            // the result comes back as a broadcast.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast14423");
                break;

            default:
                handled = false;
                break;
        }
        // A handled item never reaches super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and player state are saved on every pause, so restoreScroll can use them
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();

        // Cleared here so the flag covers only the stop that follows a retain call.
        retainingConfig = false;
    }

    /**
     * For dialog 2 each field fills its view, and empty fields hide their heading, line and text;
     * dialog 3 starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the info is meant to be shown and the view was
                // inflated.
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    // The artist, album, year, shoutcast and description sections follow the same
                    // pattern: a non-empty value shows all three views, an empty or null one hides
                    // them with GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Deferred until after layout so the saved offset falls within the
                                // scrollable range.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A live stream uses StreamInfoTask unless its uri equals lastBadHtml, in which case
            // it is shown with empty info; assets read from a file descriptor; other items use
            // RemoteInfoTask.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // Stream info
                        if (isNewHtml(item.uri)) {
                            // The listener is built with this activity and the item, and the
                            // running task is kept in infoTask so cancel can stop it.
                            pendingItem = item;
                            final Podcast14423$15 streamListener = new Podcast14423$15(this, item);
                            final StreamInfoTask task = new StreamInfoTask(streamListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Track info
                        final Podcast14423$16 listener;
                        pendingItem = item;
                        listener = new Podcast14423$16(this, item);

                        // Assets are opened here on the calling thread; only the read happens in
                        // the task.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                final String uri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder uses the uri alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                final AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // On open failure the fetch state is cleared before posting the
                                // handler runnable built with the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast14423$17(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item nothing is fetched and a runnable built with this
                    // activity is posted.
                    if (handler != null) {
                        handler.post(new Podcast14423$18(this));
                    }
                }
                break;
        }
    }

    /**
     * Uses the same condition as the goto_current_track handler so the item is hidden when it
     * would only toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible;

        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            visible = playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are group ids; a grant sets the sound for the remembered row, and every
     * result, including those passed to super, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_GROUP_ID: {
                // An empty grantResults, as from an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;

    }

    /**
     * Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads with a
     * one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus status = Podcast14423_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Marks that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves info dialog state and refresh flags; the pending item is stored only when present and
     * the scroll offset only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read from the view, overriding the stored field.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle );
        outState.putString("TrackInfoAlbum", trackInfoAlbum );
        outState.putString("TrackInfoArtist", trackInfoArtist );
        outState.putString("TrackInfoYear", trackInfoYear );
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString("TrackInfoDescription", trackInfoDescription );
        // Key names differ from field names; onCreate must read the same keys.
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers, each only when not already done.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with AUTO_CREATE but not started here; playTrack and the
        // transport buttons start it with startService.
        if (!audioBound && !audioStarted) {
            Intent intent;
            audioStarted = true;
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            // Specify the player type to use
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast14423_cache.dat");
            }
        }
        // Download progress, deletion, load and error broadcasts from the cache service.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Play state, position, now-playing text, track change and error broadcasts from the audio
        // service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Result broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Load, save, expand and error broadcasts from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist if the manager is idle, cancels the sync, unbinds both
     * services, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save does not overlap its own
        // work.
        if (playlistExpandable && !Podcast14423_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection never arrived, since audioStarted marks a requested bind.
        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }

        // The adapter drops the cache before the service reference is cleared.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save is requested while cacheService still holds the bound instance.
        AudioCacheService.requestSave(this, cacheService);

        // cacheService is nulled only here, together with both flags.
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        // The views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * An accent color of -1 leaves the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(final int accentColor, final int primaryColor) {
        if (accentColor != -1) {
            toolbarColor = accentColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * builds title and status text and shows dialog 2.
     */
    final void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackInfo;
                    // Compared by reference with the empty instance, so only that object counts as
                    // no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title keeps just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 shows offline and any other value online, followed by listener,
                        // peak, maximum and bitrate lines.
                        trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    // Artist, album and year are blanked so their sections are hidden, and the
                    // item's description fills the description section.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            }
            );
        }
    }

    /**
     * The fetch is over: a later cancel finds no task (used by Podcast14423$16 and $17).
     */
    void stopTrackInfoListener() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Freshly fetched info is shown from the top (used by Podcast14423$16 and $17).
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the service and playlist, persists its name, and shows a toast only for
     * a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so getSavedRepeatMode sees the value immediately.
                editor.commit();
            }
        }

        // Menu choices pass null here and get no toast.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                //Tell the user about what we did.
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

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);
        final String name = preferences != null ? preferences.getString(REPEAT_MODE, null) : null;
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * True whenever the service holds this same playlist, whatever its play state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves the name to a path through the cache service and checks the file on disk; a null
     * service or null or empty name gives false.
     */
    private boolean cachedFileExists(final AudioCacheService cacheService, final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Remembers the request, then checks storage write permission: missing permission shows a
     * rationale dialog or asks directly, granted permission sets the sound at once and clears the
     * request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int hasPermission = ContextCompat.checkSelfPermission(this, permission );
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks using the remembered request code; cancel or back
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, permission)) {
                // Permission wasn't previously granted
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User has agreed to grant the permission
                                ActivityCompat.requestPermissions(Podcast14423.this,
                                        new String[]{permission}, permissionRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The request code is the group id, which onRequestPermissionsResult maps back to
                // a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission}, requestCode);
            }
        } else {
            // Group ids other than the three sound groups set nothing.
            switch (requestCode) {
                case SET_RINGTONE_GROUP_ID:
                    setRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_GROUP_ID:
                    setRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_GROUP_ID:
                    setRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset state
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }


    /**
     * OK and Cancel share one click listener that switches on the button; back or an outside tap
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null never counts as new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Before API 23 writing system settings needs no user grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Remembers the request and offers the system write-settings screen; its result arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * The text is kept in statusText so it survives recreation even if no title view exists yet.
     */
    private void setStatusText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Marks the row current, then, only when the adapter has that item and the service is bound,
     * hands the playlist to the service and starts playback at any saved progress.
     */
    private void playTrack(final int trackIndex) {
        // Save track index
        if (playlist != null) {
            // The index moves even if playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            // Copy current playlist to audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved position, if any
            if (cacheService != null) {
                // Example: saved progress 42000 sends SEEK_TO 42000; a negative value adds no seek
                // extra.
                int savedProgress = cacheService.getProgress(trackItem.uri);
                if (savedProgress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", savedProgress);
                }
            }

            startService(intent);

            // Reset the title
            titleView = null;

            // When not yet bound, the play intent is also used to bind, and audioStarted marks the
            // request.
            if (!audioBound) {
                audioStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks storage, playlist, index and item, refuses live streams, and sends item, folder and
     * type to SetRingtoneService; a toast explains each refusal.
     */
    private void setRingtone(final int index, final int type) {
        if (isStorageMounted()) {
            AudioItem selectedItem;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Podcast14423.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone,
                        // ringtones are not.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager types to label strings for the toasts.
     */
    private String ringtoneTypeName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                // Any other type throws, so callers pass only the three RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resID);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a track-less playlist with name, source, modes and detail class through
     * setLastPlaylist, then asks the manager to expand from the resource arrays and save
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14423_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast14423/podcast_playlist_27";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast14423_Episode";
        Podcast14423_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14423_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14423_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14423_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14423_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // With this flag set the manager saves to PLAYLIST_FILE_NAME once expanded.
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Progress shows now, or later when the menu item exists.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call, otherwise swaps in the playlist and cache, restores the
     * scroll, then handles a pending autoplay as onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast14423));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // The saved row is restored every time the list is refreshed.
        restoreScroll();

        if (playlist != null && audioService != null) {
            // Example: autoplay 3 with the service stopped plays row 3; with the service paused on
            // this playlist nothing plays, yet both flags are cleared.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching the flags.
                return;
            }
            // Reached only when no playlist or service is missing? No: reached after either
            // autoplay branch, clearing startPending once acted on.
            startPending = false;
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The max age in milliseconds goes to the manager with the file name; a plain start uses one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.LOAD", null,
                this, Podcast14423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current playlist through setLastPlaylist before the manager saves it under
     * PLAYLIST_FILE_NAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.action.SAVE", null,
                this, Podcast14423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", Podcast14423.PLAYLIST_FILE_NAME);
        Podcast14423_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns the playlist's mode when a playlist exists, else the service's mode, else
     * SEQUENTIAL; a playlist whose mode is null yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Get the existing shuffle mode, if any
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Hands the given playlist to the audio service, keeping the service's current track and play state
    private void passPlaylistToService(final Playlist newPlaylist) {
        // When the service holds another instance of the same playlist, its current track is
        // looked up in the new playlist before the handover; a service playlist with a different
        // identity is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers assign playlist before calling, so this compares against the new
                // playlist itself and skips remapping when the service already holds it.
                if (!servicePlaylist.equals(playlist)) {
                    // Do we have the same playlist?
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Do tracks match?
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Remaps when the service playlist has no current index or its current item
                    // differs from the one the service plays, searching first by item, then by
                    // uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Get the item the service is using now
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Find the item in our playlist
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            // Example: the service plays an item with uri "u" that matches no item
                            // object but sits at row 4 by uri, so row 4 becomes current.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Select a track
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An index of -1 or out of range leaves the new playlist's current index
                        // unchanged.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Keep the current play state
                newPlaylist.state = audioService.getState();
            }
            // A service with no playlist also receives the new one, without remapping or state
            // copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, and, when a
     * playlist exists, its state name and current index.
     */
    private void saveState() {
        if (layoutManager != null) {
            // Save the list position and last player state
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // getPreferences(0) is this activity's private preferences file, the same one
            // restoreScroll reads.
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScroll() {
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final int position = preferences.getInt(LIST_INDEX, 0 );
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Example: title "Ep", artist "A", album "B" gives "Ep (A, B) <uri>". A date alone is appended
     * right after "(". A non-empty result is wrapped in listening_to; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {            // Format: "Title (Artist, Album, Release Date) URI"

        // Stays empty for a null item or for an item with neither title nor uri.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Include optional fields
                String artist = item.artist;
                String album = item.album;
                String releaseDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                // Example: title "Ep", album "B" and a date give "Ep (B, <formatted date>)".
                if (hasArtist || hasAlbum || hasReleaseDate) {
                    Date date;
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasReleaseDate) {
                            date = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasReleaseDate) {
                            date = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasReleaseDate) {
                        // A date alone is parsed and formatted with abbreviated names.
                        date = DateParser.parse(releaseDate);
                        title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty at this point, so the uri follows it after a space.
                if (title.length() > 0) {
                    description = title + " " + item.uri;
                } else {
                    description = item.uri;
                }
            } else {
                // Without a title only a non-empty uri is used.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * No TelephonyManager counts as having a phone; otherwise any phone type but PHONE_TYPE_NONE
     * does.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }


    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    /**
     * Clears the request whether or not the menu item exists.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

    /**
     * Reconciles cache entries with files on disk and the service's playback in the background,
     * returning a Boolean that says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Fields are copied to locals once, so the loop keeps using the same objects if the
            // activity fields change meanwhile.
            final AudioCacheService cacheService = Podcast14423.this.cacheService;
            final Playlist playlist = Podcast14423.this.playlist;
            final AudioService audioService = Podcast14423.this.audioService;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (playlist == null || cacheService == null) {
                return changed;
            }
            // Check our status
            boolean okToFixOffline = StorageUtils.isExternalStorageAvailable();
            boolean resumeQueuedDownloads = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another playlist, the empty item matches no row, so no
                // row is treated as current.
                AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                final int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    boolean isCurrentItem;
                    CacheItem cacheItem;
                    final AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        final String fromUri = item.uri;
                        isCurrentItem = item.isSameAs(currentItem);
                        // Rows without a cache entry skip reconciliation but can still take the
                        // current state below.
                        if (cacheService.hasEntry(fromUri)) {
                            cacheItem = cacheService.getCacheItem(fromUri);
                            if (cacheItem.available) {
                                // Clear the cached flag if the file is not available
                                final boolean available = okToFixOffline && cachedFileExists(cacheService, cacheItem.fileName);
                                if (!available) {
                                    cacheService.setAvailable(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded but not flagged as cached: flag it if the file exists, else reset the state
                                if (okToFixOffline && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setAvailable(fromUri, true);
                                } else {
                                    cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only when downloads are allowed and the item
                            // is remote and not live; PLAYING or STREAMING entries that are no
                            // longer the current item become STOPPED.
                            if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentItem)) {
                                // Not the item being played any more
                                cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // If this is the current item, update it with the current state
                        if (isCurrentList && isCurrentItem) {
                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // neither playing nor paused leaves it as reconciled above.
                            final AudioCacheService service;
                            final CacheItem.CacheState currentState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    service = cacheService;
                                    currentState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = cacheService;
                                    currentState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                service = cacheService;
                                currentState = CacheItem.CacheState.PAUSED;
                            }
                            service.setState(fromUri, currentState);
                            changed = true;
                        }
                    }
                }
            } else {
                // No audio service - only fix the cached flags
                final int size = playlist.size();
                // With no audio service only the available flags and DOWNLOADED states are fixed;
                // play states are left alone.
                for (int j = 0; j < size && !isCancelled(); ++j) {
                    CacheItem cacheItem;
                    final AudioItem item = playlist.getItem(j);
                    if (item != null) {
                        final String fromUri = item.uri;
                        if (cacheService.hasEntry(fromUri)) {
                            cacheItem = cacheService.getCacheItem(fromUri);
                            // An available entry whose file still exists needs no change.
                            if (cacheItem.available) {
                                if (okToFixOffline && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setAvailable(fromUri, false);
                            } else {
                                // Entries that are neither available nor DOWNLOADED are left as
                                // they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (okToFixOffline && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setAvailable(fromUri, true);
                                } else {
                                    cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object resultObject) {
            // The background result is a Boolean returned as Object.
            final Boolean result = (Boolean) resultObject;
            // Rows are redrawn only for a completed sync that changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws rows for cache events that concern this playlist, restarts the sync when a cache
     * file loads, and toasts deletions and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Any status change redraws, whatever item it concerns.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloads redraw only when the uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                // Deletion toasts only for uris in this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast14423.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two cache files selected in onStart and the cache connection count.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast14423_cache.dat"))) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors are toasted only when they carry a non-empty message.
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast14423.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates rows, the seek bar and the status text, ignoring every broadcast unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Checked before the action, so even errors from another playlist are ignored.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error text replaces the status text and is kept through setStatusText.
                String title = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (title != null) {
                    setStatusText(title);
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded results replace the playlist, apply repeat and shuffle modes, hand it to
     * the service and redraw; a failed load triggers an expand, and an expand error hides
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the swap; a service with no playlist
                // counts as playing it.
                final boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the swap, so the old playlist's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is the one the manager published through setLastPlaylist.
                Playlist loadedPlaylist = Podcast14423_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the playlist's current state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Pass the playlist to the service
                    passPlaylistToService(playlist);

                    refreshList();
                    // Saves straight after loading, publishing this playlist again.
                    savePlaylist();

                    // Gives the service the new object even when passPlaylistToService returned
                    // early.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is built by expanding from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without the save, since the expand request already
                // asked for one; progress is hidden even when no playlist arrived.
                final boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getSavedRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast14423_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the playlist's current state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Pass the playlist to the service
                    passPlaylistToService(playlist);

                    refreshList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();

                }

                // Clear refresh visibility state
                hideRefreshProgress();

            } else if ("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.Podcast14423.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, hiding the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that matches no constant makes valueOf throw
                    // IllegalArgumentException.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
