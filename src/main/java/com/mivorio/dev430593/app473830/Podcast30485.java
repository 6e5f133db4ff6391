/*
 * An Android activity that lists a fixed set of podcast episodes and drives their playback,
 * download and per-episode actions through two bound services: a player service and a download
 * cache service. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by a separate playlist manager service that answers with local broadcasts
 * handled by an inner receiver. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves the playlist, cancels the sync task, unbinds and unregisters them.
 * The service fields start out null and are filled only when each connection reports in, which is
 * why most handlers test them first. A background sync task matches cache entries against files on
 * disk and the player's current track, and the context menu offers play, download, rewind, delete,
 * share and sound actions, the last behind settings and storage permission prompts.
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click, item-click, context-menu and adapter listener, so the PlaylistAdapter
 * created in updateAdapter calls back into this class for row taps and for building each row's
 * context menu.
 */
public class Podcast30485 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Id given to each playlist this activity builds, both in onCreate and in refreshPlaylist; the
     * manager's loaded playlists are compared with the player's through isSamePlaylist.
     */
    private static final String THIS_PLAYLIST_ID = "com.mivorio.dev430593.app473830.Podcast30485_Episode";
    /**
     * Name of the saved playlist file that the playlist manager is told to load, save and write
     * after expanding; it is also named in the load intent nested inside buildPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast30485_playlist.json";
    /**
     * Used as the expander's name when a playlist is built here.
     */
    private static final String PLAYLIST_FOLDER = "Podcast30485/podcast_playlist_35";
    /**
     * The cache service is pointed at this file with selectFile, and a LOADED broadcast for it
     * restarts the sync task.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Preloaded after the default cache file is selected; a LOADED broadcast naming this file is
     * also acted on.
     */
    private static final String CACHE_FILENAME = "Podcast30485_cache.dat";
    /**
     * Written into audioService.playerType and into play intents each time this activity hands the
     * service its playlist.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * These three codes serve both as runtime-permission request codes and as values of
     * pendingRequestCode; requestStorageThenSet and onRequestPermissionsResult map them to the
     * ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int STORAGE_FOR_RINGTONE_REQUEST = 1;
    private static final int STORAGE_FOR_NOTIFICATION_REQUEST = 2;
    private static final int STORAGE_FOR_ALARM_REQUEST = 3;

    /**
     * Ids of the two managed dialogs: the finished track info dialog and the progress dialog shown
     * while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids; the item id of each entry is the list position, so
     * onContextItemSelected switches on the group and takes the position from the item id.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Group ids for the cache and playback entries of the row context menu, built in
     * onCreateItemContextMenu and handled in onContextItemSelected.
     */
    private static final int PLAY_SAFE_RESULT_TO_URI = 11;
    private static final int PLAY_SAFE_RESULT_DOWNLOAD_ONLY = 12;
    private static final int PLAY_SAFE_RESULT_CANCEL_DOWNLOAD = 13;
    private static final int PLAY_SAFE_RESULT_STREAM = 14;
    private static final int PLAY_SAFE_RESULT_PLAY = 15;
    private static final int PLAY_SAFE_RESULT_PAUSE = 16;
    private static final int PLAY_SAFE_RESULT_STOP = 17;
    private static final int PLAY_SAFE_RESULT_REWIND = 18;
    private static final int PLAY_SAFE_RESULT_DELETE = 19;

    /**
     * Gates the two download entries of the row context menu for remote items that are not yet
     * cached.
     */
    private static boolean offlineEnabled;
    /**
     * Shared across instances and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheStarted is set as soon as the bind is requested and cacheBound once the connection
     * reports in; between them they keep onStart from binding twice and tell onStop whether to
     * unbind.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private SyncTask syncTask;
    /**
     * Inflated once in onCreateDialog and then filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View infoDialogView;
    /**
     * These fields hold the text of the track info dialog; they are written by setTrackInfo or the
     * metadata listener, saved in onSaveInstanceState and restored in onCreate so the dialog can
     * be rebuilt after recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable, and its presence in onCreate
     * makes the playlist load ask for a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream whose info fetch came back empty; isNewBadHtml compares against
     * it so the same stream is not fetched again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configRetained;

    protected RecyclerView listView;
    protected LinearLayoutManager listLayout;

    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean refreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible; the dialog buttons clear it and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheList;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Stays -1 until onCreate resolves it; used to name the screen in the fallback share text.
     */
    int activityId = -1;

    /**
     * The pair carries a sound request through the confirm dialog, the settings screen and the
     * permission callback: the request code and the list position of the item. -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created once and reused, so quick repeat-mode taps replace the shown text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;

    /**
     * audioServiceBound is set by the connection callback and audioServiceStarting as soon as a
     * bind is requested; onStop unbinds when either is true.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;

    /**
     * Checked in onContextItemSelected before the ringtone, notification, alarm and share actions
     * run; share is also checked before its context menu entry is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so the runnables posted to it run on the
     * main thread.
     */
    private final Handler uiHandler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * whichever of onServiceConnected or updateAdapter first sees both the playlist and the
     * service plays it and resets this to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service; it is bound in onStart and again from playTrackAt when no
     * binding exists yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder gives back the service through serviceReference; the result is checked
            // for null below before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioServiceBound = true;

            // If the service already holds a non-empty playlist matching ours, its instance is
            // adopted, so the current index and state shown are those of what is playing.
            // Otherwise, when it holds none or an empty one, our playlist is handed to it.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                }

                // Now that the player state is known, the sync task recomputes each row's cache
                // state.
                startSyncTask();

                // A track index from the launch intent wins over the plain autoplay flag, and both
                // are consumed here so updateAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The menu is rebuilt so the go-to-current-track item is shown or hidden against the
            // newly connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the download cache service; it is started and bound in onStart, so the service
     * is not tied to this binding alone.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // The default file is selected before the activity's own file is preloaded; a LOADED
            // broadcast for either name later restarts the sync task.
            audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preload(CACHE_FILENAME);

            // The player is marked active only when it is already playing this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter gets the cache so rows can show download and progress state, and a sync
            // run updates those states.
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping the cache from the adapter makes the rows stop reading a service that is
            // gone.
            cacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    //  Toggles the visibility of the current time view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so each run shows the time view in the
                // opposite state to the run before.
                blinkVisible = !blinkVisible;
            }
        }
    });

    //  Runnable to handle the seek bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player reports none: the bar is still set to that
                    // value and the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // The runnable reposts itself every second only while playing; once playback
                    // stops or pauses the chain ends until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With flags 0, a PendingIntent equal to an existing one in action, component and request code
     * is that existing one with its old extras, so callers pass a fresh code from
     * RequestCodes.next() to keep track index and title.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for the player service with the track index, player type, optional
     * playlist id and title, the manager's preference name, and a nested pending intent that
     * starts the manager's load of PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast30485_PlaylistManager.getPrefsName());
        // An empty or null title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        // The nested load intent gets its own request code so it is not merged with other pending
        // intents for the same service.
        Intent loadIntent = Podcast30485_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Receives the player's local broadcasts while the activity is started; it updates rows, the
     * seek bar and the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the player holds another playlist, so another screen's
            // playback does not move this seek bar or show its errors here.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                // A state change only rebinds all rows; the row views read the new state
                // themselves.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which resets the bar and shows the
                    // time for 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error goes to the title line through showStatus, which also stores it so it
                // survives recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts and refreshes the list when they concern this
     * playlist or its cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only URIs found in the current playlist cause a refresh; a download for
                    // another screen's playlist is ignored.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        // The toast is shown only for items of this playlist.
                        Toast.makeText(Podcast30485.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two cache files this activity uses count; once one is loaded, the sync
                // task reconciles the freshly loaded entries with the files on disk.
                if (filename != null &&
                        (filename.equals(DEFAULT_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
                    startSyncTask();

                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Empty error text produces no toast.
                    Toast.makeText(Podcast30485.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and swaps in a loaded or expanded playlist, or
     * starts an expansion when nothing was loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the player with the
                // old list; a player holding no playlist counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle from the saved or expanded file are overwritten with the
                // saved repeat mode and the current play order.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The manager hands the result over through a static field rather than in the
                // intent.
                Playlist loadedPlaylist = Podcast30485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new list to the player, carrying over its current track index and
                    // state when the player holds the same playlist.
                    setCurrentPlaylistFromService(playlist);
                    updateAdapter();
                    // Only a load is saved back here; an expansion started by refreshPlaylist asks
                    // the manager to save after expanding.
                    savePlaylist();

                    // The player gets the new list directly only when it was on this playlist or
                    // held none, so playback of another screen's list is left alone.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //  Expand the playlist
                refreshPlaylist();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast30485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromService(playlist);
                    updateAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the manager supplied no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, which stops the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text from the title, the parenthesised artist, album and date, and the item
     * URI. Example: title "Ep 1", artist "A", album "B", no date gives "Ep 1 (A, B) <uri>", passed
     * through R.string.listening_to. Without a title only the URI is used. With no URI either, the
     * label is empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed with DateParser and shown as an
                            // abbreviated date through DateUtils, using the activity's locale
                            // settings.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast30485.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast30485.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        // With only a date there is no leading comma, giving for example "Ep 1
                        // (Jan 5, 2020) uri".
                        title += DateUtils.formatDateTime(Podcast30485.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.uri;
                label = title;
            }
            else {
                // Without a title the label is the bare URI, still wrapped in
                // R.string.listening_to below.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }

        // An empty label returns an empty string, so callers can fall back to their own share
        // text.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install time; from then on the user
     * has to allow it on a system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens this package's
     * write-settings page and the answer arrives in onActivityResult under WRITE_SETTINGS_REQUEST,
     * while Cancel, the back key or dismissal clear the pending pair.
     */
    private void requestWriteSettings(int requestCode, int action) {
        pendingRequestCode = requestCode;
        pendingAction = action;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                }
        );
    }

    /**
     * Returns true when no TelephonyManager is available; only a phone type of PHONE_TYPE_NONE
     * returns false, which makes setAsSound refuse to set a ringtone.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml: with lastBadHtml "a", "a"
     * gives false, "b" gives true and null gives false.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean result = false;
        if (badHtml != null && !badHtml.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * The same click handler serves both buttons, so each handler must switch on which button was
     * pressed; the cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The maximum age in milliseconds goes to the manager with the file name; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent controlIntent = new Intent("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.LOAD", null, this, Podcast30485_PlaylistManager.class);
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(controlIntent);
    }

    /**
     * Hands serviceList to the player. When the player holds a different instance of the same
     * playlist, the playing track's index is first carried over; when it holds another playlist,
     * the method returns without touching the player.
     */
    void setCurrentPlaylistFromService(Playlist serviceList) {
        if (audioService != null && serviceList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isLoggingEnabled();
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(serviceList)) return;
                    // The player's own index is trusted only if it is valid and its item matches
                    // the player's current item; otherwise the current item is searched in the new
                    // list by item, then by URI. For example, an item at index 3 in the old list
                    // and index 5 in the new one gives 5.
                    int playingTrack = current.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.areSame(current.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = serviceList.indexOf(currentItem);
                            if (playingTrack == -1) {
                                playingTrack = serviceList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // A search that finds nothing leaves the new list's index unchanged.
                    if (serviceList.isValidIndex(playingTrack)) {
                        serviceList.setCurrentIndex(playingTrack);
                    }
                }

                // The playback state is copied even when the player already holds this very
                // instance.
                serviceList.state = audioService.getState();
            }

            audioService.setPlaylist(serviceList);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Called by metadata listeners; it clears the task and posts the dialog switch through
     * uiHandler, so the dialog calls run on the main thread.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that gave no info is remembered in lastBadHtml, so the next
                    // request for it in onPrepareDialog shows the dialog at once without fetching.
                    if (item.type.isLiveStream() && isNewBadHtml(item.uri)
                            && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With stream info the title becomes the item title, a blank line and the song title, for
     * example "Radio" and "Song" give "Radio", blank line, "Song"; a five-line block lists status,
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared so their dialog
     * rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // A status of 0 is shown as offline and any other value as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            infoTitle = item.title;
            shoutcastText = "";
        }

        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * True only when the cache service exists, the name is non-empty and the file at the cache's
     * path for it exists on disk.
     */
    private boolean hasCachedFile(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Records the request, then checks the storage permission. Without it, a rationale dialog or a
     * direct request follows and the result arrives in onRequestPermissionsResult; with it, the
     * sound is set at once and the pending pair is cleared. The action value is the list position
     * of the item.
     */
    private void requestStorageThenSet(int ringtoneRequestCode, final int action) {
        pendingRequestCode = ringtoneRequestCode;
        pendingAction = action;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is pressed, which at that point still holds
                                        // the value stored above.
                                        ActivityCompat.requestPermissions(Podcast30485.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingAction = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneRequestCode);
            }
        } else {
            // Unknown request codes set nothing but still clear the pending pair.
            switch (ringtoneRequestCode) {
                case STORAGE_FOR_RINGTONE_REQUEST:
                    setAsSound(action, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_FOR_NOTIFICATION_REQUEST:
                    setAsSound(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_FOR_ALARM_REQUEST:
                    setAsSound(action, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingAction = -1;
        }
    }

    /**
     * Position is a list index. The checks run in order: storage mounted, playlist present, item
     * at a valid index, not a live stream, and a phone radio for ringtones only; the first failure
     * shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // ringtones need one.
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // The ringtone service gets the item, the playlist's folder and the
                            // sound type, and answers with the broadcasts registered for
                            // SetRingtoneReceiver.
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * The mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        // Enum.valueOf needs the exact constant name, which setRepeatMode stores through name().
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the player, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static String buildEventName() {
        // Lower-cases with the default locale, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a track-less playlist carrying the folder name, id and modes, plus the ids
     * of the four resource arrays; the manager expands it, saves it to PLAYLIST_FILENAME, and the
     * PLAYLIST_EXPANDED branch of the receiver takes the result and stops the spinner.
     */
    void refreshPlaylist() {
        // The application context is used for the intent's component, so the request is not tied
        // to this activity instance.
        Intent controlIntent = new Intent("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = THIS_PLAYLIST_ID;

        // The manager reads the starting playlist from its static field, so this must be set
        // before the service is started.
        Podcast30485_PlaylistManager.setCurrentPlaylist(expander.build());
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30485_track_files);
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30485_track_titles);
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30485_track_descriptions);
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30485_track_types);

        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(controlIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist and cache; a null
     * listView makes this a no-op.
     */
    private void updateAdapter() {
        if (listView == null) return;

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30485));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // The scroll position is restored after the data is in place, so the target row exists.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the player is stopped, or paused
                // on a different playlist. When paused on this playlist or playing, the request is
                // dropped but still consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused()) && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()) && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Scrolls to the saved listIndex, or to the top when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int selected = sharedPrefs.getInt("listIndex", 0);
            if (listLayout != null) {
                listLayout.scrollToPosition(selected);
            }
        }
    }

    private void saveListPosition() {
        if (listLayout != null) {
            // No fully visible row gives -1, which is stored as 0.
            int topVisible = listLayout.findFirstCompletelyVisibleItemPosition();
            topVisible = (topVisible != -1) ? topVisible : 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor mapEditor = sharedPrefs.edit();
                if (mapEditor != null) {
                    mapEditor.putInt("listIndex", topVisible);
                    if (playlist != null) {
                        mapEditor.putString("playerState", playlist.state.name());
                        mapEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    mapEditor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up lazily and kept; onStop does not clear it, unlike titleView and
     * seekBar.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each call cancels the previous task and starts a new one on AsyncTask's serial executor. The
     * latest task is kept in syncTask, so onStop cancels it.
     */
    private void startSyncTask() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new SyncTask();
        if (syncTask != null) {
            syncTask.execute(new Void[0]);
        }
    }

    /**
     * The manager takes the playlist from its static field, so it is set just before the SAVE
     * request is started.
     */
    private void savePlaylist() {
        Intent controlIntent = new Intent("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.action.SAVE", null, this, Podcast30485_PlaylistManager.class);
        controlIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast30485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(controlIntent);
    }

    //  Brings the cache states of the playlist items in line with the files and the player
    final class SyncTask extends AsyncTask {
        public SyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Fields are copied into locals first, so a service or playlist swapped on the main thread
         * does not change mid-loop. The result is true when any cache entry was changed, which
         * makes onPostExecute refresh the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService audioService = Podcast30485.this.audioService;
            boolean result = false;

            if (currentPlaylist != null && cache != null) {
                // Storage readability and download permission are read once per run, not per item.
                boolean canReadFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                    // When the player holds another playlist, an empty item is used, so no row
                    // counts as selected.
                    AudioItem playingItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    result = false;
                    for (int c = 0; c < count && !isCancelled(); c++) {
                        AudioItem item = currentPlaylist.getItem(c);
                        if (item != null) {
                            String cacheId = item.uri;
                            boolean selected = item.isSameAs(playingItem);

                            // An entry marked available is made unavailable when storage can't be
                            // read or its file is gone; an unavailable DOWNLOADED entry becomes
                            // available again when its file is found, or is reset to NONE when it
                            // is not.
                            if (cache.hasEntry(cacheId)) {
                                CacheItem cacheItem = cache.getCacheItem(cacheId);
                                if (cacheItem.available) {
                                    if (!(canReadFiles && hasCachedFile(cache, cacheItem.fileName))) {
                                        cache.setAvailable(cacheId, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadFiles && hasCachedFile(cache, cacheItem.fileName)) {
                                        cache.setAvailable(cacheId, true);
                                    } else {
                                        cache.setState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With automatic download allowed, a QUEUED remote item that is
                                // not a live stream starts downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !selected)) {
                                    cache.setState(cacheId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The selected row takes its state from the player: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state skips
                            // the row and leaves its entry as it was.
                            if (samePlaylist && selected) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    cacheState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cache.setState(cacheId, cacheState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only file availability is reconciled, with the same rules
                    // as above; rows not in the cache are skipped.
                    int count = currentPlaylist.size();
                    result = false;
                    for (int c = 0; c < count && !isCancelled(); c++) {
                        AudioItem item = currentPlaylist.getItem(c);
                        if (item != null) {
                            String cacheId = item.uri;
                            if (cache.hasEntry(cacheId)) {
                                CacheItem cacheItem = cache.getCacheItem(cacheId);
                                if (cacheItem.available) {
                                    if (canReadFiles && hasCachedFile(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setAvailable(cacheId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadFiles && hasCachedFile(cache, cacheItem.fileName)) {
                                        cache.setAvailable(cacheId, true);
                                    } else {
                                        cache.setState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The raw AsyncTask returns a boxed Boolean.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && listView != null) {
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The row item comes from the adapter, so without an adapter nothing plays even though the
     * playlist index has moved. The play intent carries the track index and, when the cache holds
     * a saved position of 0 or more, that seek position.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);
            // Cleared so the next showStatus looks the title view up again.
            titleView = null;

            // Binding here covers the case where the player was started before onStart's bind
            // completed.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; the playlist is passed through the manager's
     * static field rather than the intent, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance
     * on the back stack. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30485_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30485_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast30485");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the player is on this playlist the previous and next commands go to it;
                // otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlayOrder; only the
                // local playlist is changed, not the player.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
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
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the saved mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // shown as a toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then obtains a playlist in one of
     * three ways: wait for a manager that is already busy, ask the manager to load an expandable
     * playlist, or build the list at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because the receivers registered in onStart need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30485_activity_title);

        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        listView.setLayoutManager(listLayout);

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean showingDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys such as "LastBad7Html" must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown again at once.
            if (statusText != null)
                showStatus(statusText);

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startedIntent = getIntent();
        if (startedIntent != null) {
            // The autoplay extra is honoured only on a fresh start, so rotating the screen does
            // not restart playback.
            autoPlayTrack = savedInstanceState == null ? startedIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already working, expandability is recomputed only on a fresh start,
        // and the spinner is shown only for an expansion.
        if (Podcast30485_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30485_track_types, R.array.Podcast30485_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast30485_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30485_track_types, R.array.Podcast30485_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when track info is open or being fetched, otherwise one
                // day: 24 × 60 × 60000 = 86,400,000 ms.
                requestPlaylistLoad((showingTrackInfo || showingDialog) ? 0 : 24 * 60 * 60000);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_FOLDER;
                expander = expander.addTracks(this,
                        R.array.Podcast30485_track_files,
                        R.array.Podcast30485_track_titles,
                        R.array.Podcast30485_track_descriptions,
                        R.array.Podcast30485_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = THIS_PLAYLIST_ID;
                playlist = expander.build();
                updateAdapter();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * After the write-settings screen returns, a pending sound request continues to the storage
     * permission step if writing is now allowed; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingAction != -1) {
                        requestStorageThenSet(pendingRequestCode, pendingAction);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingAction = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on each supportInvalidateOptionsMenu call, for example after the player connects or a
     * playlist is swapped in.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            //  Only show the item when this playlist is the one being played
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                if (sameList && playingIndex != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the track info dialog from the info fields, or, for the progress dialog, starts the
     * metadata fetch for pendingItem; the fetch ends by closing the progress dialog and showing
     * the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each section is shown with its heading and divider only when its text is non-empty,
            // and is hidden as GONE otherwise.
            if (showingTrackInfo && infoDialogView != null) {
                TextView infoTitleView;
                TextView infoAlbumView;
                TextView infoArtistView;
                TextView infoYearView;
                TextView infoShoutcastView;
                TextView infoDescriptionView;

                infoTitleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (infoTitleView != null) {
                    // An empty or null title is replaced by the no-title text.
                    infoTitleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View infoLineView;
                View infoArtistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                infoLineView = infoDialogView.findViewById(R.id.artist_line);
                infoArtistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (infoArtistHeadingView != null)
                        infoArtistHeadingView.setVisibility(View.VISIBLE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.VISIBLE);
                    if (infoArtistView != null) {
                        infoArtistView.setText(infoArtist);
                        infoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoArtistHeadingView != null)
                        infoArtistHeadingView.setVisibility(View.GONE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.GONE);
                    if (infoArtistView != null) {
                        infoArtistView.setVisibility(View.GONE);
                    }
                }

                View infoAlbumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                infoLineView = infoDialogView.findViewById(R.id.album_line);
                infoAlbumView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (infoAlbumHeadingView != null)
                        infoAlbumHeadingView.setVisibility(View.VISIBLE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.VISIBLE);
                    if (infoAlbumView != null) {
                        infoAlbumView.setText(infoAlbum);
                        infoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoAlbumHeadingView != null)
                        infoAlbumHeadingView.setVisibility(View.GONE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.GONE);
                    if (infoAlbumView != null) {
                        infoAlbumView.setVisibility(View.GONE);
                    }
                }

                View infoYearHeadingView = infoDialogView.findViewById(R.id.year_heading);
                infoLineView = infoDialogView.findViewById(R.id.year_line);
                infoYearView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (infoYearHeadingView != null)
                        infoYearHeadingView.setVisibility(View.VISIBLE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.VISIBLE);
                    if (infoYearView != null) {
                        infoYearView.setText(infoYear);
                        infoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoYearHeadingView != null)
                        infoYearHeadingView.setVisibility(View.GONE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.GONE);
                    if (infoYearView != null) {
                        infoYearView.setVisibility(View.GONE);
                    }
                }

                View infoShoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                infoLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                infoShoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (infoShoutcastHeadingView != null)
                        infoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.VISIBLE);
                    if (infoShoutcastView != null) {
                        infoShoutcastView.setText(infoShoutcast);
                        infoShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoShoutcastHeadingView != null)
                        infoShoutcastHeadingView.setVisibility(View.GONE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.GONE);
                    if (infoShoutcastView != null) {
                        infoShoutcastView.setVisibility(View.GONE);
                    }
                }

                View infoDescriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
                infoLineView = infoDialogView.findViewById(R.id.description_line);
                infoDescriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (infoDescriptionHeadingView != null)
                        infoDescriptionHeadingView.setVisibility(View.VISIBLE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.VISIBLE);
                    if (infoDescriptionView != null) {
                        infoDescriptionView.setText(infoDescription);
                        infoDescriptionView.setVisibility(View.VISIBLE);

                        //  Restore the scroll offset after the views have been shown or hidden
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoDescriptionHeadingView != null)
                        infoDescriptionHeadingView.setVisibility(View.GONE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.GONE);
                    if (infoDescriptionView != null) {
                        infoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream not yet known to give no info is queried with StreamInfoTask; a
                // stream already known to give none goes straight to the dialog with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                loadTrackInfo(item, info);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info) {
                        // No info (null) leaves the tags empty; the title falls back to the item's.
                        String title = info != null ? info.getSongTitle() : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        // A non-empty song title from the metadata replaces the item title;
                        // otherwise the item's own title is kept.
                        infoTitle = (title != null && title.length() > 0) ? title : item.title;
                        infoAlbum = album;
                        infoArtist = artist;
                        infoYear = year;
                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                // Assets are opened from the playlist folder joined with the item URI, for example
                // folder "f" and URI "a.mp3" give "f/a.mp3"; an empty or null folder uses the URI
                // alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String assetsBasePath = playlist != null ? playlist.folder : null;
                        if (assetsBasePath != null && !"".equals(assetsBasePath)) {
                            path = assetsBasePath + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    setTrackInfo(item, null);
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by RemoteInfoTask from
                // their URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is closed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in infoDialogView because onPrepareDialog and
                // onSaveInstanceState both read it.
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //  Reset the flag so the dialog isn't shown again after an orientation change
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and drops the pending
                // item; with no task running it does nothing.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * The text is stored in statusText so onSaveInstanceState can keep it across recreation.
     */
    void showStatus(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE, where
     * getRepeatMode reads it; the menu options pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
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
     * True only when both the player and the playlist exist and the player holds this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is shown as an action icon when shareMenuVisible is set and removed
        // otherwise; the refresh item is kept only when needRefresh is set.
        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner that was requested before the menu existed is started now that refreshItem
            // is known.
            if (refreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the episode screen at the player's current track when the player is on this
        // playlist; otherwise a toast says there is no current track.
        if (id == R.id.goto_current_track) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                if (sameList && playingIndex != -1) {
                    Intent intent = new Intent(this, Podcast30485_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playingIndex);
                    Podcast30485_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }
        else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt, so updateAdapter can
            // scroll back to it.
            saveListPosition();
            refreshPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast30485");
            return true;
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat entries are handled only when a playlist exists; otherwise they fall
            // through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        }
        else if (id == R.id.share) {
            String text = "";
            // Share text is built from the player's now-playing text plus the current URI, for
            // example "Listening to X uri"; without a current track the playlist's current item
            // goes through buildTrackLabel, and an empty result falls back to the screen's name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId)) : text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            return true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the menu item exists, its action view is expanded; when it does not yet exist,
     * refreshProgress is set so onCreateOptionsMenu starts the spinner later.
     */
    protected void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        refreshProgress = refreshItem == null;
    }

    protected void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * The item id holds the list position and the group id the action; an id of -1 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Showing the progress dialog triggers onPrepareDialog, which starts the metadata
            // fetch for pendingItem.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // The sound entries need settings write access first, then storage permission;
            // requestWriteSettings stores the request so it resumes in onActivityResult.
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(STORAGE_FOR_RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettings(STORAGE_FOR_RINGTONE_REQUEST, position);
                    }
                }
                break;

            case MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(STORAGE_FOR_NOTIFICATION_REQUEST, position);
                    } else {
                        requestWriteSettings(STORAGE_FOR_NOTIFICATION_REQUEST, position);
                    }
                }
                break;

            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(STORAGE_FOR_ALARM_REQUEST, position);
                    } else {
                        requestWriteSettings(STORAGE_FOR_ALARM_REQUEST, position);
                    }
                }
                break;

            case MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String songName = buildTrackLabel(audioItem);
                            if (songName.length() == 0) {
                                songName = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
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

            // Download and play: the cache service gets a pending play intent to fire once the
            // file is ready. When the cache isn't bound, the same request goes as a start command
            // with AUTOPLAY and the pending intent as extras.
            case PLAY_SAFE_RESULT_TO_URI:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pending = getPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pending);
                            }
                            else {
                                Intent controlIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                controlIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                controlIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                controlIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pending);
                                startService(controlIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent("Podcast", "Play", "Podcast30485");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, through the bound service or a start command with AUTOPLAY false;
            // local items and live streams are ignored.
            case PLAY_SAFE_RESULT_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent controlIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            controlIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                            controlIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(controlIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case PLAY_SAFE_RESULT_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Streaming and playing share playTrackAt; the player decides from the item and cache
            // whether to stream.
            case PLAY_SAFE_RESULT_STREAM:
            case PLAY_SAFE_RESULT_PLAY:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast30485");
                break;

            // Pause and stop act only when the row is the current track of the playlist the player
            // holds.
            case PLAY_SAFE_RESULT_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case PLAY_SAFE_RESULT_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // On the current track, rewinding seeks the player to 0 and clears the saved position;
            // on any other row only the saved position is cleared, so playTrackAt later starts it
            // from the beginning.
            case PLAY_SAFE_RESULT_REWIND:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound cache or a DELETE start command; the DELETED
            // broadcast then shows a toast.
            case PLAY_SAFE_RESULT_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent controlIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            controlIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                            startService(controlIntent);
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
     * Builds a row's context menu; without the cache service only track info and share can appear.
     * Remote items not yet cached get download, stream and playback entries, and all other items
     * get play, pause, stop, rewind and delete based on the playlist's state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isCurrent = true;
            // This branch covers remote items that are neither local files nor already cached.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                //  Remote track that has not been downloaded
                if (offlineEnabled) {
                    CacheItem.CacheState cacheState;
                    // Downloading is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED or
                    // PLAYING, and download-and-play is also left out while it streams.
                    boolean canDownload = audioCacheService != null
                            && (cacheState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(PLAY_SAFE_RESULT_TO_URI, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(PLAY_SAFE_RESULT_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = audioCacheService != null
                        && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) {
                    menu.add(PLAY_SAFE_RESULT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState cacheState;
                // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                // DOWNLOADED or PLAYING.
                boolean canStream = audioCacheService != null
                        && (cacheState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(PLAY_SAFE_RESULT_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // The row counts as current only when the player holds this playlist and its
                // current index is this position; isCurrent being true therefore also means
                // audioService is not null.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                    isCurrent = false;
                }
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(PLAY_SAFE_RESULT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(PLAY_SAFE_RESULT_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(PLAY_SAFE_RESULT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(PLAY_SAFE_RESULT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                    isCurrent = false;
                }
                // Here the state comes from the playlist, which onServiceConnected or
                // setCurrentPlaylistFromService may have replaced with or synced from the player.
                AudioService.PlaybackState playbackState = playlist.state;
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(PLAY_SAFE_RESULT_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(PLAY_SAFE_RESULT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(PLAY_SAFE_RESULT_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(PLAY_SAFE_RESULT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(PLAY_SAFE_RESULT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(PLAY_SAFE_RESULT_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * pendingAction holds the list position stored by requestStorageThenSet; a denied or empty
     * result sets nothing, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_FOR_RINGTONE_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case STORAGE_FOR_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case STORAGE_FOR_ALARM_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingAction = -1;
    }

    /**
     * For an expandable playlist, the manager's stored status decides the step: EXPANDED starts a
     * new expansion and SAVED loads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the scroll position and player state even if the process is then
        // killed.
        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, refresh and status state that onCreate reads back; the scroll offset is
     * taken from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // A null value is stored as null and read back as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the default play mode from the preferences each time the screen starts.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, with a START action; the cache service is both started
        // and bound, so it keeps running after onStop unbinds.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preload(CACHE_FILENAME);
        }

        // Each receiver is created and registered only when its field is null, and onStop sets the
        // fields back to null after unregistering, so no receiver is registered twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Podcast30485_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task first stops it from touching a cache service that is about to
        // be unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter drops the cache before unbinding, so no row reads it after this point.
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request is made while audioCacheService is still set, because the next block
        // sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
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

        // Cleared views are looked up again on the next start; the refresh spinner is stopped and
        // its flag reset.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled, so its listener doesn't show dialogs on a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A value of -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout, which must contain the recycler, title,
        // time and ad container views looked up by id in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
