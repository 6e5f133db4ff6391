/*
 * Runs a podcast playlist screen. It builds or loads the episode list, shows it in a RecyclerView,
 * and drives playback and downloads through two bound services, AudioService and
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Podcast13698_PlaylistManager to load or expand it. That result comes back as a local broadcast
 * to PlaylistManagerReceiver, which swaps in the new playlist and calls updateAdapter. onStart
 * binds both services and registers four local receivers, and onStop unbinds, unregisters and
 * saves the playlist. Each time the cache or audio service connects, or a cache file finishes
 * loading, a fresh CacheSyncTask matches every row's cache state against the files on disk and the
 * track being played, while context menu actions carry the row position as item id and the action
 * as group id.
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

/**
 * Every view, service and dialog callback of the screen is handled here. The fields below are
 * shared between the main thread, the service connections, the local receivers and the background
 * CacheSyncTask.
 */
public class Podcast13698 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the playlist position as its item id, and onContextItemSelected dispatches on the
     * group, so the values must stay distinct from one another.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_CACHE_STREAM = 14;
    private static final int GROUP_PLAY_THIS_TRACK = 15;
    private static final int GROUP_PAUSE_THIS_TRACK = 16;
    private static final int GROUP_STOP_THIS_TRACK = 17;
    private static final int GROUP_REWIND_THIS_TRACK = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending ringtone request.
     */
    private static final int REQUEST_SAVE_TO_SETTINGS = 50;
    /**
     * These codes serve as the storage permission request code, as pendingType and as the type
     * argument of setRingtoneWithPermission, which maps them to RingtoneManager types. They are
     * not RingtoneManager types themselves: code 3 means alarm, while RingtoneManager.TYPE_ALARM
     * is 4.
     */
    private static final int REQUEST_GET_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_GET_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_GET_PERMISSIONS_ALARM = 3;

    /**
     * Static, so every instance of the screen shares it. When it is false, onCreateItemContextMenu
     * leaves out both download entries for remote tracks.
     */
    private static boolean downloadEnabled;

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's action prefix and a non-empty title. A
     * PendingIntent that re-runs the playlist LOAD for the saved JSON file is attached as well.
     * The load PendingIntent takes a fresh RequestCodes.next() value, because with flags 0 the
     * platform would otherwise hand back an earlier PendingIntent that has an equal intent and
     * request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast13698_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        Intent loadIntent = Podcast13698_PlaylistManager.buildLoadIntent(context, "Podcast13698_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller picks requestCode;
     * onContextItemSelected passes a new RequestCodes.next() value each time, so one
     * download-and-play request does not reuse another's PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Both are set in onCreate. Later methods such as playTrack and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced when PlaylistManagerReceiver gets a loaded or
     * expanded playlist, and by the service's own instance in onServiceConnected when the two are
     * the same playlist.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared, together with the adapter's cache, when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last toolbar background colour reported through onToolbarSwatchReady.
     */
    private int toolbarColor;
    private AudioService audioService;
    /**
     * audioBindRequested is set as soon as bindService is called, and audioBound once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in progress is released as well.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pairing as audioBound and audioBindRequested, used for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;
    /**
     * Last text passed to setStatusText. It is saved as "StatusText" so the title line can be put
     * back after the activity is recreated.
     */
    private String statusText;
    /**
     * These flags gate the set-ringtone, set-notification and set-alarm context actions in
     * onContextItemSelected; each starts as false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled decides whether rows get a Share context entry. shareAvailable decides whether
     * the share options item is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    /**
     * The latest cache sync. Every place that starts one first cancels this reference, so the
     * newest task is the only one whose result redraws the list.
     */
    private CacheSyncTask syncTask;
    /**
     * True when a refresh spinner should be showing but no refresh menu item exists yet. It is
     * saved as "StartProgressWhenActionReady" and replayed by onCreateOptionsMenu.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist has to be produced by the playlist manager rather than built directly
     * from resources. It controls loading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept. When it is false, onCreateOptionsMenu removes the
     * item and drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    /**
     * A ringtone request that is waiting on a permission dialog or the settings screen.
     * pendingType holds a REQUEST_GET_PERMISSIONS_* code and pendingIndex holds a playlist
     * position; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set to false in onCreate. Both onServiceConnected and updateAdapter treat it as a request to
     * start track 0 and clear it after one attempt.
     */
    private boolean pendingAutoPlay;
    private int flagsX = -536870913;
    private int flagsW = -536870913;
    /**
     * One reusable Toast for repeat-mode messages, so a quick series of taps replaces the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper. Task
     * callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * The view of the track info dialog. It is inflated in onCreateDialog and filled again in each
     * onPrepareDialog.
     */
    private View infoDialogView;
    /**
     * The content of the track info dialog. These fields are written to the Bundle in
     * onSaveInstanceState and read back in onCreate, so an open dialog shows the same text after
     * rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog. It is restored by a posted scrollTo
     * in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The track whose info is being fetched while the loading dialog is up. It is parcelled as
     * "GettingTrackInfo" so the fetch can run again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. It is cancelled when the loading dialog is cancelled and in
     * onDestroy, and cleared by each task callback.
     */
    MetadataTask currentInfoTask;
    /**
     * Uri of the last live stream whose metadata came back as a failure. isNewBadHtml returns
     * false for it, so that stream skips the network query and shows bare info.
     */
    volatile String lastBadHtml;
    /**
     * Screen rotation read in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start. updateAdapter or
     * onServiceConnected consumes it, whichever first runs with both a playlist and a service, and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Resolved once in onCreate. It supplies the screen name used in the fallback share text.
     */
    int activityId = -1;

    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Adopts the service's state. If the service holds no tracks, it receives this playlist.
        // If it already holds the same playlist, the activity and adapter switch to the service's
        // instance, so both share one current index and playback state. A playlist that differs is
        // left alone here; only an auto-play below changes it.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a freshly started service returns an empty or null playlist, so this
                // screen's list becomes the service's playlist and the player is marked active
                // with type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A service is now available, so the cache sync runs again and can mark the
                // current row as playing, streaming or paused.
                if (syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new CacheSyncTask();
                if (syncTask !=  null) {
                    syncTask.execute();
                }

                // canAutoPlay is true when the service is stopped, or when it is paused on another
                // playlist. Example: paused on this same playlist gives false, so resuming is left
                // to the user.
                boolean notThisPlaylist = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && notThisPlaylist);
                // An explicit auto-play track takes precedence over pendingAutoPlay. Both are
                // cleared even when playback is not allowed, so each request is tried at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu, so onPrepareOptionsMenu recomputes whether "go to current
            // track" is visible now that a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connecting, the cache service is pointed at the shared cache file plus this screen's
        // own file. The same two calls are repeated in onStart when the service is already bound.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Cast the IBinder and get the cache service instance
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast13698_cache.dat");
            // If the audio service is already playing this playlist, the player is reactivated now
            // that the cache is present.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads each row's cache state from this service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Any earlier sync ran without the cache service and skipped all its work, so a new
            // task is started.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            if (syncTask !=  null) {
                syncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Toggles the current-time view on each tick. The flag is flipped after it is applied, so with
     * blinkVisible starting false the first tick hides the view and the second shows it again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label. It reposts itself on the
     * seek bar every 1000 ms only while the service reports playing, so the polling stops on its
     * own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();

                // A position of -1 means none; that branch shows "0:00" instead of a formatted
                // time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentTime = TimeFormatter.formatTime(currentPosition);

                    // The time view is looked up lazily, because it may not exist yet when the
                    // updater first runs.
                    if (timeView == null) {
                        timeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(currentTime);
                    }
                } else {
                    // ProgressBar clamps progress into its range, so -1 shows as an empty bar.
                    seekBar.setProgress(currentPosition);
                    String formatted = "0:00";
                    if (timeView == null) {
                        timeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(formatted);
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Share text in the form "<title> (<artist>, <album>, <date>) <url>", wrapped in the
     * listening_to string. Absent parts and their commas are left out, and the parentheses only
     * appear if at least one part exists. With no title, only the URL is used; with neither, "".
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so an item with neither a title nor a uri produces "" and callers supply
        // their own fallback.
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty, which decides both the
                // commas and whether the parentheses appear.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = itemTitle;
                // Example: title "Ep 1", no artist, album "Talks", year given, gives "Ep 1 (Talks,
                // <formatted date>) <uri>".
                if (hasArtist || hasAlbum || hasYear) {
                    text = itemTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            // The year field is turned into a Date by DateParser and shown as an
                            // abbreviated date, not as a plain year.
                            Date date = DateParser.parse(year);
                            String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            text += ", " + dateText;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            text += ", " + dateText;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        text += dateText;
                    }
                    text += ")";
                }

                // The uri always follows after a single space, so even an item with only a title
                // gets "title uri".
                if (text.length() > 0) text += " ";
                text += item.uri;
            } else {
                // Without a title, the share text is just the uri, and only when the uri is
                // non-empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The whole text is placed inside the listening_to string; an empty result stays "" and is
        // not wrapped.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * True only when a service and a playlist both exist and the service holds this same playlist.
     * Previous and next clicks and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the WRITE_SETTINGS permission comes with installation, so the answer is
     * true; from M on, Settings.System.canWrite reports whether the user granted it.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * type must be a RingtoneManager type, because the error paths call ringtoneTypeName, which
     * throws for anything else. The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and no ringtone on a device without telephony. Only
     * then is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item, so the "could not get selected item"
                // toast is shown instead of an exception.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is a REQUEST_GET_PERMISSIONS_* code, not a RingtoneManager type. The pending pair is
     * stored first, so that when the storage permission is missing, onRequestPermissionsResult or
     * the rationale dialog can finish the request. When the permission is already held, the code
     * is mapped and the pending pair is cleared at once.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingIndex = itemIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms before the
            // request; declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code is pendingType, which at this point equals
                                // type, so onRequestPermissionsResult can tell which sound was
                                // wanted.
                                ActivityCompat.requestPermissions(Podcast13698.this, permissions, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Using the code as request code is what lets the result switch choose between
                // ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Maps codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
            // to TYPE_ALARM. An unknown code sets nothing, but still clears the pending pair.
            switch (type) {
                case REQUEST_GET_PERMISSIONS_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_GET_PERMISSIONS_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_GET_PERMISSIONS_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Gives the localized name used in toast messages, and throws IllegalArgumentException for any
     * value that is not one of the three RingtoneManager types. Example: passing permission code 3
     * throws, because TYPE_ALARM is 4.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * an extra. onCreate passes one day normally and 0 while the info dialog is being restored,
     * and onRestart passes one day. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.action.LOAD", null, this, Podcast13698_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13698_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a full rebuild. An empty playlist template carrying the current shuffle mode, repeat
     * OFF and the episode screen class is published through setCurrentPlaylist before the EXPAND
     * request. That request passes the four track resource arrays and asks for a save afterwards.
     * The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13698_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Podcast13698/podcast_playlist_16";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast13698_Episode";
        Podcast13698_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13698_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13698_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13698_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13698_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13698_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Publishes this screen's playlist through the static setter, and only then starts the SAVE
     * request for the same JSON file name used by loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.action.SAVE", null, this, Podcast13698_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13698_playlist.json");
        Podcast13698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode setRepeatMode saved under "REPEAT_MODE"; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = sharedPreferences != null ? sharedPreferences.getString("REPEAT_MODE", null) : null;
        // Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored string is not
        // one of its constant names.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service, when bound, and to the playlist, then writes it under
     * "REPEAT_MODE" in the preferences file that getSavedRepeatMode reads; commit writes
     * synchronously. A toast appears only for a non-empty message, so the options-menu path, which
     * passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * The same click listener is wired to OK and Cancel, so it must switch on which button was
     * pressed. Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when html is non-null and differs from lastBadHtml. Example: with lastBadHtml "a", the
     * value "a" gives false and "b" gives true; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean result;

        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Resolves the cache file name to a path through the service and checks the file exists; a
     * null service or a null or empty name counts as absent.
     */
    private boolean isFileInCache(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * requestCode is the REQUEST_GET_PERMISSIONS_* code that was passed when asking. An empty
     * grantResults array is treated like a denial. The pending pair is cleared in every case,
     * including the codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GET_PERMISSIONS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_GET_PERMISSIONS_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_GET_PERMISSIONS_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request and asks the user to confirm. OK opens the system write-settings screen
     * for this package, and onActivityResult then retries through setRingtoneWithPermission, which
     * may still have to ask for storage access. Cancel, any other button or dismissing clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                        startActivityForResult(intent, REQUEST_SAVE_TO_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, looked up lazily.
     * playTrack and onStop set titleView to null, so the next call looks the view up again.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Shows info for a live stream. The task and pending fields are cleared at once, and the
     * dialog work is posted to the handler's thread: the loading dialog is removed, the title,
     * status and listener lines are built, artist, album and year are emptied, and the info dialog
     * is shown.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        currentInfoTask = null;
        pendingTrack = null;

        final AudioItem pending = item;
        final ShoutcastInfo information = info;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INFO_LOADING_DIALOG_ID);

                    String shoutcastInfo = "";
                    // The empty info object is compared by reference. When it matches, or info is
                    // null, only the item title is shown and the listener section stays empty.
                    if (information != null && information != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        String streamInfo = information.getSongTitle();
                        // Example: item title "Show" and stream song "Tune" give "Show", a blank
                        // line, then "Tune"; an empty song title leaves just "Show".
                        if (streamInfo.length() > 0) {
                            trackInfoTitle = pending.title + newline + newline + information.getSongTitle();
                        } else {
                            trackInfoTitle = pending.title;
                        }

                        // A status other than 0 shows as online; the listener counts and bitrate
                        // follow on separate lines.
                        shoutcastInfo = getString(information.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, information.currentListeners, information.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, information.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, information.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, information.bitrate);
                    } else {
                        trackInfoTitle = pending.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pending.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(pending.uri);
                }
            });
        }
    }

    /**
     * Plays a row. The playlist's current index is set first, then the item is fetched from the
     * adapter, so nothing plays without an adapter, an item or a bound service. The service gets
     * this playlist and a play intent for the index, with a SEEK_TO resume point when the cache
     * knows one. If the service is not bound yet, the intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                if (cacheService != null) {
                    String url = item.uri;
                    // The cache keeps a saved position per url; a negative value means none, so
                    // playback starts from the beginning.
                    int seekTo = cacheService.getProgress(url);
                    if (seekTo >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                    }
                }

                startService(intent);

                // Forces setStatusText to look the title view up again.
                titleView = null;
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise hands the current playlist and cache service to
     * the existing one, then scrolls back to the saved row. The auto-play check that follows is
     * the same as in onServiceConnected, so a pending auto-play runs in whichever of the two first
     * sees both a playlist and a service.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast13698));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean notThisPlaylist = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && notThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean notThisPlaylist = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && notThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0, which is
     * written by saveListPosition.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, along with the playlist's state name and current index.
     * NO_POSITION, for example when no row is completely visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Saved state is read in onCreate instead, so this only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The shuffle mode comes from the playlist if one exists, else from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns "podcast_event".
     */
    private static String buildEventName() {
        final String title = "Podcast";
        return title.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * -1 counts as "no colour" and leaves the stored value unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * After the system settings screen returns, the ringtone request resumes only if writing is
     * now allowed and both pending values are still set; otherwise the pending pair is cleared.
     * The base class always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SAVE_TO_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
     * means no phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneAvailable;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshProgress() {
        // Without a menu item yet, remember to start once the action is available
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action and clears the deferred flag, so the next menu creation does
     * not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play starts the service on the playlist's current index, or on 0
     * without a playlist; pause and stop send the matching service actions. Previous and next go
     * through the service only when it plays this playlist; otherwise they move this playlist's
     * own index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until the audio service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast13698");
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
                if (isPlayingCurrentPlaylist()) {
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
                if (isPlayingCurrentPlaylist()) {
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
                Playlist.ShuffleMode newShuffleMode;
                String message;
                // Example: SEQUENTIAL turns into SHUFFLE with the "shuffle is on" toast. Any other
                // mode turns into SEQUENTIAL. Only the playlist field changes, not the service.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newShuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap moves to
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * The menu item id is the playlist position, as added in onCreateItemContextMenu, and the
     * group id picks the action. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        boolean retVal = true;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();

            // Only records the track and shows the loading dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            if (groupId == GROUP_SHOW_INFO) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(INFO_LOADING_DIALOG_ID);
                    }
                }
            } else if (groupId == GROUP_SET_RINGTONE) {
                // Each sound type first needs WRITE_SETTINGS, and then storage access inside
                // setRingtoneWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_GET_PERMISSIONS_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_PERMISSIONS_RINGTONE, itemId);
                    }
                }
            } else if (groupId == GROUP_SET_NOTIFICATION_SOUND) {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_GET_PERMISSIONS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_PERMISSIONS_NOTIFICATION, itemId);
                    }
                }
            } else if (groupId == GROUP_SET_ALARM_SOUND) {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_GET_PERMISSIONS_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_PERMISSIONS_ALARM, itemId);
                    }
                }
            } else if (groupId == GROUP_SHARE) {
                intent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);
                            // describeItem returns "" for an item with neither a title nor a uri,
                            // so the screen name is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityIdResolver.getName(Podcast13698.this, activityId));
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
            } else if (groupId == GROUP_CACHE_DELETE) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Without a bound cache service, the request goes through startService,
                        // which creates the service if needed; otherwise it is called directly.
                        if (cacheService == null) {
                            // AudioCacheService is not running, start it to process the request
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
            } else if (groupId == GROUP_CACHE_DOWNLOAD_ONLY) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Downloads are offered only for remote items that are not live streams; other
                    // items are ignored without a message.
                    if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            // AudioCacheService is not running, start it to process the request
                            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(selectedItem.uri, false);
                        }
                    }
                }
            } else if (groupId == GROUP_CACHE_DOWNLOAD_AND_PLAY) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // The play PendingIntent is handed over so the cache service can start
                        // playback once the file is ready.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);

                        if (playPendingIntent != null) {
                            if (cacheService == null) {
                                // AudioCacheService is not running, start it to process the request
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent("Podcast", "Play", "Podcast13698");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (groupId == GROUP_CACHE_CANCEL) {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
            } else if (groupId == GROUP_CACHE_STREAM || groupId == GROUP_PLAY_THIS_TRACK) {
                // Streaming and plain play take the same path: playTrack, then an analytics event.
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast13698");
            } else if (groupId == GROUP_PAUSE_THIS_TRACK) {
                // Pause acts only when the service plays this playlist and the chosen row is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist != null && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == GROUP_STOP_THIS_TRACK) {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist != null && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == GROUP_REWIND_THIS_TRACK) {
                // For the service's current track, playback seeks to 0 and the saved progress is
                // reset. For any other row only the saved progress is reset, and only when the
                // cache service is present. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getUri(itemId);
                            cacheService.setProgress(url, 0);
                        }
                        updateList = true;
                    } else {
                        if (cacheService != null) {
                            String url = playlist.getUri(itemId);
                            cacheService.setProgress(url, 0);
                            updateList = true;
                        }
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                // Not one of this activity's groups - let the base class handle it
                retVal = super.onContextItemSelected(item);
            }
        } else {
            // Item id -1 carries no playlist position, so the base class handles it.
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13698_activity_title);

        // recyclerView is read from the content view here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate on the same instance keeps the earlier id.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the info dialog state. A parcelled pendingTrack also counts as restoring,
        // because its loading dialog will fetch again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so recreating the screen after
            // rotation does not start the track again.
            autoPlayTrack =  savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so an auto-play request comes only from AutoPlayTrack.
        pendingAutoPlay = false;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and the refresh action is shown. Otherwise the list is built at once from the four
        // resource arrays.
        if (!Podcast13698_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13698_track_types, R.array.Podcast13698_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a normal start the saved playlist may be up to one day old; while
                // the info dialog is being restored the age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Podcast13698/podcast_playlist_16";
                Playlist.PlaylistExpander expander = playlistBuilder.addTracks(this, R.array.Podcast13698_track_files, R.array.Podcast13698_track_titles, R.array.Podcast13698_track_descriptions, R.array.Podcast13698_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast13698_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13698_track_types, R.array.Podcast13698_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast13698_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int INFO_LOADING_DIALOG_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case INFO_LOADING_DIALOG_ID:
                ProgressDialog loadDialog;

                loadDialog = new ProgressDialog(this);
                loadDialog.setMessage(getString(R.string.getting_track_info));
                loadDialog.setIndeterminate(true);
                loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task triggers this cleanup; without one, the cancelled
                        // dialog is simply dismissed.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrack = null;
                            removeDialog(INFO_LOADING_DIALOG_ID);
                        }
                    }
                });
                dialog = loadDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is kept as an always-visible icon only when shareAvailable is set, and removed
     * otherwise. The refresh item is kept only while needRefreshAction is true. It is captured in
     * refreshMenuItem so a deferred spinner can start here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareAvailable) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starting here clears refreshAnimating, because the item now exists.
            if (refreshAnimating) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded into the same content layout as in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the references are dropped, so a late callback does
        // not show dialogs on a destroyed screen.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                {
                    // The visible row is saved before the rebuild, so the scroll restore run on
                    // the expanded playlist comes back to the same place.
                    saveListPosition();
                    refreshPlaylist();
                    buildEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast13698");
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast13698.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred unless it equals the no_track
                // string. Its current item's uri is then added after a space. Without a current
                // track, the playlist's current item is described instead, and with no text at all
                // the screen name is shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null) {
                        if (itemText.length() > 0) {
                            if (!itemText.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, itemText);
                            }
                        }
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selectedItem.uri;
                    }
                } else if (playlist != null) {
                    int selected = playlist.getCurrentIndex();
                    if (selected != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = describeItem(selectedItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIdResolver.getName(Podcast13698.this, activityId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                {
                    // The episode screen opens only when the service plays this playlist and a
                    // current index exists. The playlist is published first so the episode screen
                    // can read it, and CLEAR_TOP reuses an episode screen already in the stack.
                    Intent episodeIntent = null;
                    if (playlist != null && audioService != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        int currentIndex = playlist.getCurrentIndex();
                        if (isCurrent && currentIndex != -1) {
                            episodeIntent = new Intent(this, Podcast13698_Episode.class);
                            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                            Podcast13698_PlaylistManager.setCurrentPlaylist(playlist);
                        }
                    }
                    if (episodeIntent != null) {
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                }
                break;
            // The menu path passes a null message, so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();

        // Set back to true in onRetainCustomNonConfigurationInstance, which runs after onPause
        // during a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleText;
        View heading;
        View line;
        boolean hasInfo;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the track_has_no_title string.
                            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each section shows its heading, divider and text only when its field is
                        // non-empty; otherwise all three are GONE, so no blank headings remain.
                        heading = infoDialogView.findViewById(R.id.artist_heading);
                        line = infoDialogView.findViewById(R.id.artist_line);
                        titleText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                        hasInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
                        if (hasInfo) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (titleText != null) {
                                titleText.setText(trackInfoArtist);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (titleText != null) titleText.setVisibility(View.GONE);
                        }

                        heading = infoDialogView.findViewById(R.id.album_heading);
                        line = infoDialogView.findViewById(R.id.album_line);
                        titleText = (TextView) infoDialogView.findViewById(R.id.album_text);
                        hasInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                        if (hasInfo) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (titleText != null) {
                                titleText.setText(trackInfoAlbum);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (titleText != null) titleText.setVisibility(View.GONE);
                        }

                        heading = infoDialogView.findViewById(R.id.year_heading);
                        line = infoDialogView.findViewById(R.id.year_line);
                        titleText = (TextView) infoDialogView.findViewById(R.id.year_text);
                        hasInfo = trackInfoYear != null && trackInfoYear.length() > 0;
                        if (hasInfo) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (titleText != null) {
                                titleText.setText(trackInfoYear);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (titleText != null) titleText.setVisibility(View.GONE);
                        }

                        heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                        line = infoDialogView.findViewById(R.id.shoutcast_line);
                        titleText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        hasInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                        if (hasInfo) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (titleText != null) {
                                titleText.setText(trackInfoShoutcast);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (titleText != null) titleText.setVisibility(View.GONE);
                        }

                        heading = infoDialogView.findViewById(R.id.description_heading);
                        line = infoDialogView.findViewById(R.id.description_line);
                        titleText = (TextView) infoDialogView.findViewById(R.id.description_text);
                        hasInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
                        if (hasInfo) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (titleText != null) {
                                titleText.setText(trackInfoDescription);
                                titleText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the new description
                                    // text is laid out; scrolling right away would be limited by
                                    // the old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (titleText != null) titleText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case INFO_LOADING_DIALOG_ID:
                if (pendingTrack != null) {
                    AudioItem item = pendingTrack;

                    // A live stream is queried only when its uri differs from the last failed one;
                    // a repeat of the failing stream goes straight to the bare info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            final AudioItem itemCopy = item;
                            TrackInfoListener metadataListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo metadata) {
                                    currentInfoTask = null;

                                    // A null result fails the instanceof test and counts as
                                    // failure: the uri is remembered, and empty info is shown for
                                    // the stream.
                                    if (metadata instanceof ShoutcastInfo) {
                                        lastBadHtml = null;
                                        showTrackInfo(itemCopy, metadata);
                                    } else {
                                        // Remember the failing stream so it is not queried again
                                        lastBadHtml = itemCopy.uri;
                                        showTrackInfo(itemCopy, ShoutcastInfo.empty());
                                    }
                                }
                            };

                            StreamInfoTask getInfoTask = new StreamInfoTask(metadataListener);
                            currentInfoTask = getInfoTask;
                            getInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Files and remote tracks are read by a different task, and the listener
                        // below fills the info from tags.
                        pendingTrack = item;
                        final AudioItem itemCopy = item;
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo metadata) {
                                currentInfoTask = null;
                                // Both are cleared first, so a save taken after this point does
                                // not restart the fetch.
                                pendingTrack = null;

                                // A null result only removes the loading dialog; no info dialog
                                // appears.
                                if (metadata instanceof ShoutcastInfo) {
                                    ShoutcastInfo info = metadata;
                                    // Title is available, dismiss the progress dialog and show the info
                                    removeDialog(INFO_LOADING_DIALOG_ID);
                                    trackInfoTitle = info.getTitle(itemCopy.title);
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    int year = info.getYear();
                                    if (year != 0) {
                                        // Example: getYear() of 2015 gives Date(115, 1, 1), which
                                        // lies in 2015, and the format shows just the year.
                                        Date date = new Date(year - 1900, 1, 1);
                                        trackInfoYear = DateUtils.formatDateTime(Podcast13698.this, date.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
                                    } else {
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = itemCopy.description;
                                    infoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                } else if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(INFO_LOADING_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened by descriptor. The playlist folder, when non-empty,
                        // becomes a path prefix: "episodes" and "a.mp3" give "episodes/a.mp3".
                        if (item.isAsset()) {
                            try {
                                AssetInfoTask getInfoTask = new AssetInfoTask(metadataListener);
                                currentInfoTask = getInfoTask;
                                String assetFileName;
                                AssetFileDescriptor afd;
                                assetFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                afd = getAssets().openFd(assetFileName);
                                getInfoTask.execute(afd);
                            } catch (IOException e) {
                                // Could not open the file in the assets directory
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(INFO_LOADING_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask getInfoTask = new RemoteInfoTask(metadataListener);
                            currentInfoTask = getInfoTask;
                            getInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending track, for example after a restore that saved none, there
                    // is nothing to fetch, so the loading dialog is closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(INFO_LOADING_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        // "Go to current track" is visible only when the service plays this playlist and it has a
        // current index, the same test that onOptionsItemSelected applies.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (isCurrent && currentIndex != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }
        return handled || super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back to the screen, a playlist left EXPANDED is rebuilt and a SAVED one is
        // loaded again if up to one day old; other statuses trigger nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast13698_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, Podcast13698.this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the bound cache service's priority to that of this screen.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.preload("Podcast13698_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter statusChangedFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            statusChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, statusChangedFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter statusChangedFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            statusChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, statusChangedFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter statusChangedFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            statusChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, statusChangedFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter statusChangedFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusChangedFilter.addAction("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.ERROR");
            statusChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, statusChangedFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast13698_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(playerConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Loads the audio_main layout, which holds the recycler, the ad area, the title and the
        // time views.
        setContentView(R.layout.audio_main);
    }

    /**
     * A tap opens the episode screen for that row. The playlist is published first, and the launch
     * goes through AdLoader with a LaunchRequest; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // Show details for this podcast
            Intent intent = new Intent(this, Podcast13698_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast13698_PlaylistManager.setCurrentPlaylist(playlist);
            LaunchRequest request = new LaunchRequest(this, intent);
            AdLoader.launch(this, request);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean thisTrack;
                // Example: a remote, uncached track in state DOWNLOADING gets only Cancel here,
                // because both the download and stream entries exclude DOWNLOADING.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri)) {
                    String url = audioItem.uri;
                    if (downloadEnabled) {
                        boolean toDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getState(url);
                            toDownload = (cacheState != CacheItem.CacheState.QUEUED)
                                    && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                    && (cacheState != CacheItem.CacheState.DOWNLOADED)
                                    && (cacheState != CacheItem.CacheState.PLAYING);
                        }
                        if (toDownload) {
                            // Download-and-play is also left out while the track streams, but
                            // plain Download is still offered.
                            if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_CACHE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(GROUP_CACHE_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean toCancel = (cacheService != null) && (cacheService.getState(url) == CacheItem.CacheState.DOWNLOADING);
                    if (toCancel) {
                        menu.add(GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean toStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getState(url);
                        toStream = (cacheState != CacheItem.CacheState.STREAMING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED)
                                && (cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (toStream) {
                        menu.add(GROUP_CACHE_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop need the service to be on this playlist with this row as its
                    // current track. Rewind needs a service position above 0 for the current
                    // track, or saved cache progress above 0 for any other row.
                    thisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (thisTrack && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE_THIS_TRACK, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (thisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP_THIS_TRACK, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND_THIS_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND_THIS_TRACK, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    thisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    // Here the play, pause and stop choices read the playlist's own state, not the
                    // service's.
                    AudioService.PlaybackState playerState = playlist.state;
                    if (!thisTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY_THIS_TRACK, position, 0, R.string.audio_context_menu_play);
                    }
                    if (thisTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE_THIS_TRACK, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP_THIS_TRACK, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND_THIS_TRACK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND_THIS_TRACK, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for files the cache holds.
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Runs in the background, one iteration per playlist row, and stops early once cancelled. It
     * drops availability for cache entries whose file is gone, restores it for DOWNLOADED entries
     * whose file is present, starts queued auto-downloads, and marks the current track as playing,
     * streaming or paused. It returns whether anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask  extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // The fields are copied once, so a reassignment during the loop does not switch the
            // task to another playlist or service midway.
            final AudioCacheService cacheService = Podcast13698.this.cacheService;
            final AudioService audioService = Podcast13698.this.audioService;
            final Playlist playlist = Podcast13698.this.playlist;
            boolean notifyDataChanged = false;

            if (playlist != null && cacheService != null) {
                // When external storage is unavailable, every cached file counts as missing, so
                // available entries are marked unavailable and downloaded ones fall back to NONE.
                boolean allowDownload = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the items are compared against
                    // AudioItem.empty(), so no row counts as selected.
                    AudioItem selectedItem = currentTrack ? audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = playlist.size();
                    for (int i = 0; (i < cnt) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean selected = item.isSameAs(selectedItem);

                            // Example: an entry marked available whose file was deleted is set
                            // unavailable, and a DOWNLOADED entry that is not available becomes
                            // available if its file exists, or else returns to NONE.
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    boolean fileThere = allowDownload && isFileInCache(cacheService, cacheItem.fileName);
                                    if (!fileThere) {
                                        cacheService.setAvailable(url, false);
                                        notifyDataChanged = true;
                                    }
                                } else  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileThere = allowDownload && isFileInCache(cacheService, cacheItem.fileName);
                                    if (fileThere) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for remote items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's track is set to STOPPED.
                                    if (!currentTrack || !selected) {
                                        // Not the track being played any more
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        notifyDataChanged = true;
                                    }
                                }
                            }

                            // The selected row takes the service's live state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves it unchanged.
                            if (currentTrack && selected) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())  {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    notifyDataChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    notifyDataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int cnt = playlist.size();
                    for (int i = 0; (i < cnt) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    boolean fileThere = allowDownload && isFileInCache(cacheService, cacheItem.fileName);
                                    if (!fileThere) {
                                        cacheService.setAvailable(url, false);
                                        notifyDataChanged = true;
                                    }
                                } else  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileThere = allowDownload && isFileInCache(cacheService, cacheItem.fileName);
                                    if (fileThere) {
                                        cacheService.setAvailable(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // The boolean is boxed, and onPostExecute unboxes it.
            return notifyDataChanged;
        }
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // The redraw is skipped once the task is cancelled, because a newer sync may already
            // be running.
            boolean notifyDataChanged = ((Boolean)arg).booleanValue();

            if (!isCancelled() && notifyDataChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * list and keeps the saved repeat mode and the current shuffle mode. A missing saved playlist
     * triggers a rebuild, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist is swapped, so it compares the service with the old
                // list; a service holding no playlist counts as using it too.
                boolean serviceUsesCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Read before the swap, because getPlaybackMode takes the shuffle mode from the
                // current playlist; the new list therefore keeps the old list's mode.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Podcast13698_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The repeat mode is the saved one, and the shuffle mode comes from
                    // getPlaybackMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState();

                    updateAdapter();
                    // The loaded playlist is saved back at once; the expanded branch below does
                    // not save, because the EXPAND request already asked for saving.
                    savePlaylist();

                    if (serviceUsesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Podcast13698_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState();

                    updateAdapter();

                    if (serviceUsesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.Podcast13698.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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

        /**
         * If the service holds a different object for the same playlist, its current track carries
         * over. The old index is kept when it still points at the service's current item;
         * otherwise that item is looked up in the new list, first by indexOf and then by uri. The
         * playback state is copied too. A service playing another playlist is left untouched by
         * the early return.
         */
        private void syncPlaylistState() {
            if (audioService != null) {
                Playlist newPlaylist = playlist;
                if (newPlaylist != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        Playlist.isLoggingEnabled();
                        if (!oldPlaylist.equals(newPlaylist)) {
                            if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                                return;
                            }
                            // Carry the service's current track over to the new playlist
                            int index = oldPlaylist.getCurrentIndex();
                            // Example: the old index is -1 and the service's current item has uri
                            // u, found at position 5 of the new list, so the new current index
                            // becomes 5. An index that is not found stays -1 and is not applied.
                            if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                                AudioItem current = audioService.getCurrentItem();
                                if (current != null) {
                                    index = newPlaylist.indexOf(current);
                                    if (index == -1) {
                                        index = newPlaylist.indexOfUri(current.uri);
                                    }
                                } else {
                                    index = -1;
                                }
                            }
                            if (newPlaylist.isValidIndex(index)) {
                                newPlaylist.setCurrentIndex(index);
                            }
                        }
                        newPlaylist.state = audioService.getState();
                    }
                    // Reached also when the service holds no playlist, which gives it this one.
                    audioService.setPlaylist(newPlaylist);
                    audioService.playerType = 2;
                }
            }
        }
    }
    /**
     * Keeps the rows in step with the cache service. A status change redraws the list. A finished
     * or already-cached download redraws it only if the uri is in this playlist. A delete shows a
     * toast for this playlist's files, and an error shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(url) != -1) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUrl);
                        if (index != -1) {
                            Toast.makeText(Podcast13698.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (fileName != null) {
                    // Either cache file finishing its load restarts the sync, because entries read
                    // from it can change the row states.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast13698_cache.dat")) {
                        if (syncTask != null) {
                            syncTask.cancel(true);
                        }
                        syncTask = new CacheSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast13698.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Every broadcast is ignored unless the service plays this playlist. A state change redraws
     * the rows, a position change updates the seek bar and time, defaulting to 0, and an error
     * with a message shows it in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                serviceIntent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar exists only once a layout has set it; until then position
                // broadcasts are dropped.
                if (seekBar != null) {
                    int currentPosition = serviceIntent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String currentTime = TimeFormatter.formatTime(currentPosition);

                    if (timeView == null) {
                        timeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeView != null) {
                        timeView.setText(currentTime);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String text = serviceIntent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }
}
