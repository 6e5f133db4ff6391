/*
 * Lists podcast episodes and drives playback, downloads and per-episode actions through three
 * services: a bound audio player, a bound audio cache, and a playlist manager that loads, expands
 * and saves the list in the background. Each playlist is pushed to the adapter and to the player,
 * whether it is built from resource arrays in onCreate or arrives in a LOADED or EXPANDED
 * broadcast. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist and undoes both in matching pairs. In between, menu handlers, dialogs, receivers and
 * CacheStatusTask share the playlist, audioService and audioCache fields.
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

public class Podcast12321 extends MivorioActivity
        implements
        View.OnClickListener,
        ItemListeners.ItemClickListener,
        ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Read only by onCreateItemContextMenu. While it is false, the download-and-play and
     * download-only entries are never added, but the cancel, stream, transport and share entries
     * still can be.
     */
    private static boolean downloadsEnabled = false;
    /**
     * A single instance shared by every Podcast12321 object; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle key for the track-info dialog's vertical scroll offset, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys in this activity's private preferences file, all written by savePlaybackState: the
     * first fully visible list row, the current track index and the playback state name. Only the
     * row is read back in this class, by restoreListPosition.
     */
    private static final String PREFS_KEY_PLAYLIST_LIST_INDEX = "listIndex";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog. When a
     * fetch ends, the progress dialog is removed and the info dialog is shown in its place.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the playlist's
     * maximum age when loading from onCreate and onRestart.
     */
    private static final long DAY_IN_MSECS = 86400000L;

    /**
     * The file the playlist manager loads from, saves to and expands into. The same name goes into
     * the load intent embedded in every play intent, so all of these paths use one file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast12321_playlist.json";
    /**
     * Set as the name of every playlist built or expanded on this screen.
     */
    private static final String PLAYLIST_ID = "Podcast12321/podcast_playlist_18";
    /**
     * Episode screen class name, recorded on each built playlist as its detail activity.
     */
    private static final String EPISODE_ACTIVITY_CLASS = "com.mivorio.dev430593.app473830.Podcast12321_Episode";
    /**
     * Cache file names. Both are selected and preloaded each time the cache service connects, or
     * is found still bound in onStart. A LOADED broadcast naming either file reruns
     * CacheStatusTask.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast12321_cache.dat";

    /**
     * Actions sent to AudioService, the playlist manager and AudioCacheService. PLAY goes into
     * pending play intents, and START is the intent used only to bind the player in onStart.
     */
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev430593.app473830.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "com.mivorio.dev430593.app473830.audio.action.START";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.action.SAVE";
    private static final String ACTION_AUDIO_CACHE_START = "com.mivorio.dev430593.app473830.AudioCache.action.START";
    private static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_CACHE_DELETE = "com.mivorio.dev430593.app473830.AudioCache.action.DELETE";

    /**
     * Instance-state keys, each written in onSaveInstanceState and read in onCreate. The
     * GETTING_TRACK_INFO key holds the parcelled item whose info fetch was still running when the
     * state was saved.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_METADATA_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Intent extras are looked up by exact key, so each of these strings must match the one the
     * receiving service reads.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev430593.app473830.extra.SEEK_TO";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_TITLE = "com.mivorio.dev430593.app473830.extra.TITLE";
    private static final String EXTRA_EPISODE_TRACK_INDEX = "TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app473830.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app473830.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS";

    /**
     * Actions accepted by the AudioServiceReceiver filter built in onStart.
     */
    private static final String BROADCAST_AUDIO_STATE_CHANGED = "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_AUDIO_TRACK_CHANGED = "com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR = "com.mivorio.dev430593.app473830.broadcast.ERROR";

    /**
     * Actions accepted by the AudioCacheServiceReceiver filter built in onStart.
     */
    private static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_FILE_ALREADY_IN_CACHE = "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_FILE_DELETED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_AUDIO_CACHE_LOADED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_AUDIO_CACHE_ERROR = "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR";

    /**
     * Actions accepted by the SetRingtoneReceiver filter built in onStart.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR";

    /**
     * Actions accepted by the PlaylistManagerReceiver. LOADED and EXPANDED replace the playlist,
     * NOT_LOADED triggers an expand, and ERROR can stop the refresh spinner.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev430593.app473830.Podcast12321.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from broadcasts or sent with service intents. They carry an error text, a track
     * index into the playlist, ringtone job details and a playback position.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app473830.extra.TRACK_INDEX";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev430593.app473830.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "com.mivorio.dev430593.app473830.extra.STATE";

    private static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Context-menu group ids. onContextItemSelected picks the action by group and reads the
     * playlist position from the item id, so every menu.add call must pass the row position as its
     * item id.
     */
    private static final int ITEM_GROUP_RINGTONE = 1;
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int GROUP_ITEM_GET_TRACK_INFO = 6;
    private static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_DOWNLOAD_ONLY = 12;
    private static final int ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_GROUP_STREAM = 14;
    private static final int ITEM_GROUP_SIMPLE_PLAY = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_REWIND = 18;
    private static final int ITEM_GROUP_DELETE = 19;

    /**
     * Request codes. The values 1 to 3 also serve as the stored ringtone kind in
     * pendingRingtoneType and as the runtime-permission request code. The value 50 marks the
     * return from the write-settings screen in onActivityResult.
     */
    static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Taken from the binder on connection and nulled in onDestroy. Nearly every playback path
     * checks it for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set just before bindService and cacheBound once the connection arrives.
     * onStop unbinds if either is set and then clears both, so each bind is matched by exactly one
     * unbind.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one status task is kept. startCacheStatusTask cancels the previous task, and onStop
     * cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved from the view in onSaveInstanceState,
     * restored in onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever new
     * info is shown.
     */
    int scrollY;
    /**
     * Text for the track-info dialog, filled by setTrackInfo and read by onPrepareDialog. All six
     * fields survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between choosing Track info and
     * the arrival of the fetch result. In that window it is parcelled into the bundle, so
     * onPrepareDialog starts the fetch again after recreation.
     */
    AudioItem infoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * URI of a live stream whose last fetch returned no metadata. shouldFetchMetadata refuses this
     * URI, so the next request for that stream shows only the title. Only one URI is remembered at
     * a time.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from resource
     * arrays. It enables the refresh action, the save in onStop and the status checks in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the player are ready, in
     * onServiceConnected or refreshPlaylistView. onCreate resets it to false.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry; it stays null until the menu exists, or for good when
     * needRefresh is false. refreshPending remembers a spinner start requested before the item
     * existed. needRefresh decides whether the entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be visible. Its OK button or a cancel clears it, and
     * it is saved in the bundle so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private int toolbarColor;
    /**
     * Last text put into the track-title view, saved so that onCreate can show it again.
     */
    private String statusText;
    /**
     * Resolved once in onCreate; -1 means not yet resolved. It is used to name the activity in
     * fallback share text.
     */
    int analyticsId = -1;
    /**
     * Ringtone request held across the permission prompts, the system settings screen and the
     * permission result. A value of -1 in both fields means nothing is pending, and every exit
     * path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int flagsW = -536870913;
    private int flagsX = -536870913;
    /**
     * Same bound/binding pair as for the cache. audioBinding is set before bindService and
     * audioBound on connection; onStop unbinds once if either is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Gates checked in onContextItemSelected before the ringtone, notification and alarm actions
     * may run.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds and allows the context-menu Share entry. shareVisible keeps the Share
     * action in the options menu.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it after a fetch run
     * there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index to play on launch. It is read from the intent only on a fresh start, so
     * recreation does not replay it. -1 means none, and the field is set back to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection, the player's existing non-empty playlist is adopted when it is the same
     * playlist, so rows show the live playing state. An empty or missing player playlist is
     * replaced with this one, and a different playlist is left alone. The cache status is then
     * refreshed and any pending auto-play is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If they match, use the service's playlist so we can see if it is playing
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The field and the adapter now read the player's own object, whose
                        // current index and state change as playback goes on.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The player had nothing queued, so it takes this playlist and is marked
                    // active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheStatusTask();
                // An explicit auto-play track takes priority over autoStartPending. Both are
                // cleared here so that refreshPlaylistView cannot start playback a second time.
                if (autoPlayTrack >= 0) {
                    startTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    startTrack(0);
                    autoStartPending = false;
                }
            }

            // Rebuilds the options menu so that onPrepareOptionsMenu recomputes the
            // go-to-current-track entry now that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connection, this points the cache at its two files and reactivates the player if it
     * already holds this playlist. It then gives the adapter the cache for per-row download state
     * and rechecks cache entries in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCache.selectFile(AUDIO_CACHE_FILENAME);
            audioCache.preload(PODCAST_CACHE_FILENAME);
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCache);
            }
            startCacheStatusTask();
        }

        // The adapter's cache is cleared so rows stop reading from a service that has
        // disconnected.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run sets the time text's visibility from blinkVisible and then flips the flag, so
     * successive runs alternate between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time text in step with the player. A position of -1 means there is
     * none, so the text shows 0:00. The runnable reposts itself through the seek bar every 1000 ms
     * only while playing, so a pause or a null seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Check again in a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent so it can be fired later. PendingIntents whose intents differ only in
     * extras are treated as the same one, so each caller passes a distinct request code to keep
     * one track's extras from being reused for another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The PLAY intent carries the track index, a player type of 2, the playlist id when known, and
     * the manager's preferences name. It also carries an optional non-empty title and a pending
     * intent that starts the manager's load of PLAYLIST_FILENAME, so the list can be loaded from
     * this intent alone.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(ACTION_AUDIO_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast12321_PlaylistManager.getPreferencesName());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast12321_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Share text for one item, wrapped in the listening_to string. Examples: title "Ep", artist
     * "A", album "B", date d gives "Ep (A, B, d) uri". Album only gives "Ep (B) uri". Date only
     * gives "Ep (d) uri". No title gives the URI alone. With neither title nor URI, the result is
     * empty.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    title = details + ")";
                }
                // Title is non-empty at this point, so exactly one space separates it from the
                // URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Empty text gives an empty string rather than a bare listening_to message, which lets
        // both share handlers detect it and share the activity name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then takes one of three routes. A rationale dialog asks for permission
     * when OK is pressed; otherwise permission is requested directly and the answer arrives in
     * onRequestPermissionsResult under the same code. When storage writing is already granted, the
     * sound is set at once. Code 1 maps to ringtone, 2 to notification and 3 to alarm.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Podcast12321.this,
                                            new String[]{WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    return;
                                }
                                // The dialog passes this listener to both buttons, so any button
                                // other than OK drops the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Also cleared after the immediate path, so a later onActivityResult cannot replay a
        // request that has already been handled.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist file and passes the maximum age
     * along. The answer comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads on to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Podcast12321_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch markers at once, so onSaveInstanceState stops parcelling the item. The
     * dialog switch is posted through the handler so it runs on the main thread whichever thread
     * calls the listener.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // A live stream that answered with null or the empty instance is remembered,
                    // so the next info request for it skips the network and shows only the title.
                    if (shouldFetchMetadata(audioItem.uri) && audioItem.type.isLiveStream()
                            && (result == null || result == ShoutcastInfo.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the player and the local playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit; getSavedRepeatMode reads that value on each playlist
     * load. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * result is compared by identity with ShoutcastInfo.empty(); that instance means no metadata.
     * A non-zero status reads as online. Example: title "Radio" with song "X" gives "Radio", two
     * line separators, then "X". Artist, album and year are always blank, so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
        String shoutcast;
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : audioItem.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener serves both OK and Cancel, so it has to test which button was pressed. A
     * back press or a tap outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Delegates to the static form with the bound cache. When the cache is unbound that reference
     * is null, so the result is false.
     */
    private boolean isCachedFileValid(String fileName) {
        return isCachedFileValid(audioCache, fileName);
    }

    /**
     * A file is valid when there is a cache, a non-empty file name, and an existing file at the
     * cache's path for that name. The method is static so CacheStatusTask can call it with the
     * cache reference it captured.
     */
    private static boolean isCachedFileValid(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI and for the one stream already known to return no metadata.
     */
    private boolean shouldFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request and offers to open the system screen that grants this package permission
     * to write system settings. The return arrives in onActivityResult under code 50, which
     * retries through setRingtoneWithPermission. Any other button or a cancel drops the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            return;
                        }
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the player while keeping its place. If the player holds a different
     * playlist, it is left untouched. Otherwise the now-playing index is kept when its item
     * matches the player's current item; if not, it is found again by item and then by URI. For
     * example, an episode that moved from index 3 to 5 after a refresh makes index 5 current.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlayingPlaylist = audioService.getPlaylist();
            if (nowPlayingPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!nowPlayingPlaylist.equals(playlist)) {
                    if (!nowPlayingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int nowPlayingIndex = nowPlayingPlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1
                            || !AudioItem.areSame(nowPlayingPlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(audioItem);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            // With no current item in the player the index stays -1, and the index
                            // is applied below only if the new playlist accepts it as valid.
                            nowPlayingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        // Use setCurrentIndex so shuffle will be applied
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The context menu's local-item branch reads the state copied here from
                // playlist.state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up lazily because startTrack and onStop drop the reference. The text is
     * kept for the bundle even when no view is found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Makes the index current and takes the item from the adapter. If both the item and the player
     * exist, it hands over the playlist and starts the play action with the index, plus a seek
     * point when the cache reports saved progress of 0 or more. startService keeps the player
     * running after unbinding, and a bind follows when none exists.
     */
    private void startTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            if (audioCache != null) {
                int progress = audioCache.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra(EXTRA_SEEK_TO, progress);
                }
            }
            startService(intent);
            // Makes setStatusText look up the title view again.
            trackTitleText = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and the device has telephony when a ringtone is being set.
     * The first failure shows a toast and stops. On success SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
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
                    intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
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
     * Gives the readable name used in the failure toasts. Any type other than alarm, ringtone or
     * notification throws, so callers must pass one of those three RingtoneManager constants.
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Places a fresh playlist with no tracks in the manager, then asks the manager to fill it from
     * the four resource arrays and save it afterwards. Repeat is set to OFF here, but the EXPANDED
     * handler reapplies the saved mode. The refresh spinner keeps running until EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Podcast12321_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = EPISODE_ACTIVITY_CLASS;
        Podcast12321_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12321_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12321_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12321_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12321_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use; later calls swap its playlist and cache. It then scrolls
     * to the saved row. Auto-play starts only when the player is stopped, or paused on a different
     * playlist. For example, if the player is paused on this same playlist nothing starts, but the
     * request is still consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
                    R.layout.podcast_list_row_podcast12321));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCache(audioCache);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playlistIsActive).
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
                    startTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoStartPending) {
                    return;
                }
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
                    startTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Reads the mode saved under REPEAT_MODE; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Prefers the current playlist, then the player, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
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

    /**
     * getPreferences(0) is this activity's private file. The list jumps to the row saved by
     * savePlaybackState, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt(PREFS_KEY_PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1). When a
     * playlist exists it also records the playlist's state name and current index. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_KEY_PLAYLIST_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREFS_KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player holds the same playlist as this screen. Prev, next and the player
     * broadcast receiver depend on this check.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A new task is needed each time because an AsyncTask instance can execute only once. Tasks
     * started with execute() run one after another on the default serial executor; the previous
     * one is cancelled first.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is blocked from setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered for onCreateOptionsMenu to carry out.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the menu item exists
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Also clears any remembered start, so a later menu creation does not show the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The manager reads the playlist from its static slot, so setPlaylist has to run before the
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Podcast12321_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Podcast12321_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is passed through the manager's
     * static slot rather than in the intent, and CLEAR_TOP brings back an existing instance
     * instead of stacking another.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast12321_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_EPISODE_TRACK_INDEX, position);

        Podcast12321_PlaylistManager.setPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds entries whose group picks the action and whose item id is the row position. Without
     * the cache, only Track info and Share can appear. Remote items not yet cached get download,
     * stream and transport entries based on cache state. Local or cached items get play and
     * transport entries based on playlist.state, plus Delete when cached.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ITEM_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCache != null) {
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !audioCache.isCached(audioItem.uri)) {
                if (downloadsEnabled) {
                    CacheItem.CacheState state = audioCache.getState(audioItem.uri);
                    // Streaming still allows the plain download entry, but not download-and-play.
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCache.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(ITEM_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ITEM_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCache.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = audioCache.getState(audioItem.uri);
                boolean canStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(ITEM_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // A row counts as active only when the player holds this playlist and the row is
                // its current index.
                boolean isContextItemActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                if (isContextItemActive && audioService.isPlaying()) {
                    menu.add(ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs an active row that is playing or paused. Rewind needs either a player
                // position above 0 for the active row, or saved cache progress above 0 for any
                // other row.
                if (isContextItemActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(audioItem.uri) > 0) {
                    menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isContextItemActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                // This branch reads the state stored on the playlist instead of asking the player.
                // updateServicePlaylist copies that state, and adopting the player's playlist
                // shares it.
                AudioService.PlaybackState state = playlist.state;
                // Only show the "Play" context menu item if it isn't currently playing
                if (!isContextItemActive || state != AudioService.PlaybackState.Playing) {
                    menu.add(ITEM_GROUP_SIMPLE_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isContextItemActive) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getProgress(audioItem.uri) > 0) {
                    menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && audioCache.isCached(audioItem.uri)) {
                    menu.add(ITEM_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // When enabled, Share is added to every row, even when no other entry applies.
        if (shareEnabled) {
            menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12321_activity_title);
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
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the string as given.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the request is retried, which still checks the storage permission.
     * Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the on-screen player controls. With the player bound, Play hands over the playlist
     * and plays its current index, or 0 when there is no playlist. Prev and next go to the player
     * only when it holds this playlist; otherwise they move the local cursor and redraw, or show a
     * toast when there is no playlist. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                // Logs a Play event with fixed category, action and label.
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast12321");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE on the local playlist and shows the new state
            // in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An item id of -1 has no row, so it goes to the superclass. Track info stores the item and
     * shows the progress dialog, and onPrepareDialog then starts the fetch. The other groups
     * return true even when a guard skipped the action, and unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == GROUP_ITEM_GET_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    infoItem = audioItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case ITEM_GROUP_RINGTONE:
                // Each of the three runs only when allowed. Without the system write-settings
                // grant, the user is first asked to grant it, and the request resumes in
                // onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case ITEM_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case ITEM_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case ITEM_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            // Empty when the item has neither a title nor a URI; in that case the
                            // activity's name is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityIdResolver.getName(this, analyticsId));
                            }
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
            case ITEM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only download remote items that aren't live streams
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this pending play intent separate from any
                        // other, so the cache can later use it to play this row. When the cache is
                        // unbound, the same request goes to AudioCacheService as a started-service
                        // intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCache != null) {
                                audioCache.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadService = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadService.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent("Podcast", "Play", "Podcast12321");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ITEM_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only download remote items that aren't live streams
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri, false);
                        } else {
                            Intent downloadService = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadService.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(downloadService);
                        }
                    }
                }
                break;
            case ITEM_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case ITEM_GROUP_STREAM:
            case ITEM_GROUP_SIMPLE_PLAY:
                startTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast12321");
                break;
            case ITEM_GROUP_PAUSE:
                // Pause and stop act only on the row the player is currently on, and only within
                // this same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case ITEM_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the active row, the player seeks to 0 and the saved progress is cleared. For
            // other rows only the saved progress is cleared, which needs the cache. The list
            // redraws only when something changed.
            case ITEM_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Uses the bound cache when present; otherwise it starts AudioCacheService with the
            // DELETE action for the URI. A later FILE_DELETED broadcast for a URI in this playlist
            // shows a toast.
            case ITEM_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteService = new Intent(ACTION_AUDIO_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteService.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteService);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, and reads auto-play
     * from the intent only on a fresh start. It then obtains the playlist. If the manager is idle,
     * an expandable playlist is loaded in the background and a plain one is built at once from
     * four resource arrays. If the manager is busy, the result arrives through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12321_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // analyticsId starts at -1, so it is resolved once per instance.
        if (analyticsId == -1) {
            analyticsId = ActivityIdResolver.resolve(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo first copies the showing flag and then becomes true if a fetch item
            // was saved, so either dialog state changes the load age below.
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_METADATA_HTML);
            infoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (infoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(BUNDLE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PENDING);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A recreated activity gets -1 here, so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoStartPending = false;

        if (!Podcast12321_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast12321_track_types,
                    R.array.Podcast12321_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is normally one day, and 0 when a track-info dialog is showing
                // or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DAY_IN_MSECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Podcast12321_track_files,
                        R.array.Podcast12321_track_titles,
                        R.array.Podcast12321_track_descriptions,
                        R.array.Podcast12321_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = EPISODE_ACTIVITY_CLASS;
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the flags restored from the
                // bundle are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast12321_track_types,
                        R.array.Podcast12321_track_files);
            }
            // An expand already in progress shows the spinner, and its EXPANDED broadcast stops
            // it.
            if (Podcast12321_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the screen rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. The info view is kept in a field so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll. Cancelling the progress dialog cancels a
     * running fetch and removes the dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
     * Share stays in the menu only when shareVisible is set, pinned to the bar with its icon.
     * Refresh stays only when needRefresh is set, and a spinner requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the references to the pending item and the player.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding. The shuffle entries do nothing and fall
     * through to the superclass. Go-to-current opens the episode screen for the player's current
     * row. Share prefers the player's now-playing text plus its URI, then the local current item,
     * and finally the activity name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast12321");
                isProcessed = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isProcessed = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistIsActive && currentTrack != -1) {
                        intent = new Intent(this, Podcast12321_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(EXTRA_EPISODE_TRACK_INDEX, currentTrack);
                        Podcast12321_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        isProcessed = true;
                    }
                }
                // Any failed check ends here with a toast, and the item still counts as handled.
                if (!isProcessed) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    isProcessed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isProcessed = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The player's no_track text is not shared, but the current item's URI is
                    // still appended.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIdResolver.getName(this, analyticsId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isProcessed = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                isProcessed = true;
                break;
            default:
                break;
        }

        return isProcessed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. The info dialog shows the title, or track_has_no_title when the
     * title is blank, and hides each other section with its heading and divider when its text is
     * blank. The progress dialog starts whichever fetch suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View spacer = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle == null || trackInfoTitle.length() == 0
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    textView.setText(title);
                }

                View artistSpacer = trackInfoView.findViewById(R.id.artist_heading);
                spacer = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistSpacer != null) {
                        artistSpacer.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistSpacer != null) {
                        artistSpacer.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumSpacer = trackInfoView.findViewById(R.id.album_heading);
                spacer = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumSpacer != null) {
                        albumSpacer.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumSpacer != null) {
                        albumSpacer.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearSpacer = trackInfoView.findViewById(R.id.year_heading);
                spacer = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearSpacer != null) {
                        yearSpacer.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearSpacer != null) {
                        yearSpacer.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastSpacer = trackInfoView.findViewById(R.id.shoutcast_heading);
                spacer = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastSpacer != null) {
                        shoutcastSpacer.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastSpacer != null) {
                        shoutcastSpacer.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionSpacer = trackInfoView.findViewById(R.id.description_heading);
                spacer = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionSpacer != null) {
                        descriptionSpacer.setVisibility(View.VISIBLE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is applied in a post so that it happens after the view has
                        // been laid out.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionSpacer != null) {
                        descriptionSpacer.setVisibility(View.GONE);
                    }
                    if (spacer != null) {
                        spacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // The fetch depends on the item. A live stream gets StreamInfoTask unless its URI is
            // the remembered bad one. An asset gets AssetInfoTask on a descriptor from the app's
            // assets. Anything else gets RemoteInfoTask. Every task reports back through
            // showTrackInfo.
            final AudioItem audioItem = infoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (shouldFetchMetadata(audioItem.uri)) {
                        infoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result) {
                                // showTrackInfo clears the fetch markers and swaps the progress
                                // dialog for the info dialog.
                                showTrackInfo(audioItem, result);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    } else {
                        // Just show the title if we prevented the download
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    infoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo result) {
                            showTrackInfo(audioItem, result);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String assetFileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is added as a prefix when set. For example,
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String assetUri = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetFileName
                                    : assetFileName;
                            // openFd only works on assets stored uncompressed; for any other asset
                            // it throws, and the catch below takes over.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });
                        } catch (IOException e) {
                            // An asset that cannot be read still closes the progress dialog and
                            // shows the info dialog with only the title.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        setTrackInfo(audioItem, ShoutcastInfo.empty());
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With no item to fetch, the info dialog shows whatever fields are already stored.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_ID_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Go-to-current is visible only when the player holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean hasCurrentSong = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                hasCurrentSong = playlistIsActive && currentTrack != -1;
            }
            item.setVisible(hasCurrentSong);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the three ringtone codes, a granted answer sets the stored track with the matching type,
     * while a denial only clears the request. Both pending values are reset afterwards, whatever
     * the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to an expandable playlist. The manager's stored status decides what happens on
     * return: EXPANDED triggers a new expand, SAVED triggers a load with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast12321_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MSECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending fetch item only while one exists. The dialog scroll is written only while
     * the info dialog is showing and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(STATE_LAST_BAD_METADATA_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_SCROLL_Y, scrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_PENDING, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent. The cache service is started and then bound with
     * BIND_IMPORTANT; if the cache is still bound, its files are selected again instead. Each
     * receiver is created and registered only while its field is null, and onStop unregisters it
     * and sets the field to null, so a receiver is never registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            // The player is only bound here, never started; startTrack and the transport controls
            // start it.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_CACHE_START, null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.selectFile(AUDIO_CACHE_FILENAME);
            audioCache.preload(PODCAST_CACHE_FILENAME);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_CACHE_DOWNLOADED);
            filter.addAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
            filter.addAction(BROADCAST_FILE_ALREADY_IN_CACHE);
            filter.addAction(BROADCAST_FILE_DELETED);
            filter.addAction(BROADCAST_AUDIO_CACHE_LOADED);
            filter.addAction(BROADCAST_AUDIO_CACHE_CANCELLED);
            filter.addAction(BROADCAST_AUDIO_CACHE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_AUDIO_TRACK_CHANGED);
            filter.addAction(BROADCAST_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the status task
     * and unbinds the player. It detaches the cache from the adapter before asking for a cache
     * save and unbinding. Finally it unregisters all four receivers, drops the view references,
     * collapses the spinner and clears any pending start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast12321_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound || audioBinding) {
            // A binding still in progress counts too, because bindService has already been called
            // for this connection.
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The cache save is requested before audioCache is set to null below.
        AudioCacheService.requestSave(this, audioCache);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // setStatusText looks up the title view again the next time it is called.
        trackTitleText = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 is ignored, keeping the previous one.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * falls back to expanding from resources, and an ERROR carrying the ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field changes. It is true when the player exists
                // and either has no playlist or holds the same one as the old field.
                boolean serviceIsActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat mode is reapplied on every load, and shuffle comes from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read from the old playlist before it is replaced, so the current shuffle choice
                // carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast12321_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The EXPANDED branch has no such call, because its expand request already
                    // asked the manager to save afterwards.
                    savePlaylist();
                    // updateServicePlaylist leaves a player that holds a different playlist alone.
                    // This step also hands over the list when the player had none or held this
                    // one.
                    if (serviceIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean serviceIsActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast12321_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusString != null) {
                    // valueOf throws if the status name matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the list when the cache status changes, when a file for a URI in this playlist is
     * downloaded or already cached, and when either of this screen's cache files is loaded; that
     * last case also reruns CacheStatusTask. A deleted file from this playlist shows a toast, and
     * an error shows its message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_AUDIO_CACHE_STATUS_CHANGE.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_AUDIO_CACHE_DOWNLOADED.equals(action) || BROADCAST_FILE_ALREADY_IN_CACHE.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only URIs that appear in this playlist cause a redraw.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (BROADCAST_FILE_DELETED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast12321.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if (BROADCAST_AUDIO_CACHE_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null
                        && (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals(PODCAST_CACHE_FILENAME))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!BROADCAST_AUDIO_CACHE_CANCELLED.equals(action) && BROADCAST_AUDIO_CACHE_ERROR.equals(action)) {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast12321.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the player holds this playlist. A state change redraws the
     * rows. A position update moves the seek bar and time text when the bar exists. An error
     * message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if (BROADCAST_AUDIO_STATE_CHANGED.equals(action)) {
                intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Text not shown when using Playlist
            } else if (!BROADCAST_AUDIO_TRACK_CHANGED.equals(action) && BROADCAST_AUDIO_ERROR.equals(action)) {
                String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * A background pass over the playlist that brings cache entries in line with the disk and the
     * player, and returns whether any entry changed so that onPostExecute redraws only once. The
     * cache and player references are captured when the pass starts, while playlist is read from
     * the field.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(final Void... arg0) {
            boolean changed = false;
            final AudioCacheService cache = audioCache;
            final AudioService audioService = Podcast12321.this.audioService;
            // Needs both a playlist and a cache; without either it returns false.
            if (playlist != null && cache != null) {
                final boolean storageReady = StorageUtils.isExternalStorageAvailable();
                final boolean canDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the player's, AudioItem.empty() is compared
                    // instead. The checks below also require playlistIsActive before treating a
                    // row as current.
                    AudioItem nowPlayingItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for each item, so a cancel from startCacheStatusTask
                    // or onStop ends the loop early.
                    for (int loop = 0, count = playlist.size(); loop < count && !isCancelled(); loop++) {
                        AudioItem audioItem = playlist.getItem(loop);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(nowPlayingItem);

                        if (cache.hasEntry(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            // An available entry whose file is missing, or whose storage is not
                            // ready, becomes unavailable. For example, with storage unmounted
                            // every available entry is marked unavailable even if its files
                            // remain.
                            if (cacheItem.available) {
                                if (!(storageReady && isCachedFileValid(cache, cacheItem.fileName))) {
                                    cache.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unavailable entry becomes available again when
                                // its file exists. Otherwise it drops back to NONE, which the
                                // context menu no longer treats as downloaded.
                                if (storageReady && isCachedFileValid(cache, cacheItem.fileName)) {
                                    cache.setAvailable(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When downloading is allowed, queued downloads of remote, non-live
                            // items are submitted again.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cache.download(audioItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsActive || !isCurrentItem)) {
                                // A row left in PLAYING or STREAMING while the player is on
                                // another row or another playlist is set to STOPPED.
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the row is
                        // left as it is.
                        if (playlistIsActive && isCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            cache.setState(uri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // With no player bound, only the file checks run and playing states are left
                    // untouched.
                    for (int loop = 0, count = playlist.size(); loop < count && !isCancelled(); loop++) {
                        AudioItem audioItem = playlist.getItem(loop);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (cache.hasEntry(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.available) {
                                // Verify the cached file still exists
                                if (storageReady && isCachedFileValid(cache, cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setAvailable(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && isCachedFileValid(cache, cacheItem.fileName)) {
                                    cache.setAvailable(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task skips the redraw and leaves it to the task that replaced it.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
