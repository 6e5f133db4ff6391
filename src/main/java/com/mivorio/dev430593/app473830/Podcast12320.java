/*
 * Shows a podcast playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloads, saved progress and cached
 * files for each track. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved as a JSON file through Podcast12320_PlaylistManager, whose results come back
 * as local broadcasts. onStart binds both services and registers four LocalBroadcastManager
 * receivers, and onStop undoes all of it, so the fields audioService, audioCacheService and
 * playlist are only usable between those two callbacks. Per-track context menu entries route
 * through onContextItemSelected to playback, download, share, ringtone and track-info actions.
 * Ringtone setting chains a write-settings screen, a storage permission request and
 * SetRingtoneService, carrying the choice in pendingGroup and pendingIndex across those steps.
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
 * Acts as the click listener for the transport buttons (onClick), the row click and row
 * context-menu listener, and the adapter listener for the PlaylistAdapter it creates in
 * refreshAdapter.
 */
public class Podcast12320 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Gates the "download and play" and "download" entries (groups 11 and 12) in the track context
     * menu; being static, its value is shared by every instance of this activity.
     */
    private static boolean cacheDownloadsVisible = false;
    /**
     * Static so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to ActivityIdResolver.getName to build a fallback share text when neither the playing
     * track nor the selected item yields a description.
     */
    int shareSourceId = -1;
    /**
     * pendingGroup and pendingIndex hold the ringtone kind (1 ringtone, 2 notification, 3 alarm)
     * and the track index while the user goes through the write-settings screen, the rationale
     * dialog and the permission prompt; -1 in both means nothing is pending, and every exit path
     * resets them to -1.
     */
    private int pendingGroup = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set by audioConnection when the service connects; onDestroy clears it. Every use checks it
     * for null because the connection is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound turns true only in cacheConnection's callback, while cacheServiceStarted
     * turns true as soon as onStart issues the start and bind; onStop unbinds when either is set,
     * so a bind still in flight is also released.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A single Toast is reused by setRepeatMode so quick repeated changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastProgress = -536870913;
    /**
     * serviceBinding is true from the bindService call until onStop; serviceBound turns true when
     * the connection arrives. Checking both in onStart and playTrack avoids a second bind while
     * one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that gate context-menu actions: the ringtone, notification and alarm groups do nothing
     * unless their flag is set, and the share entry is added and handled only while allowShare is
     * true.
     */
    private boolean allowRingtone = false, allowNotification = false, allowAlarm = false, allowShare = true, showShareAction = true;
    /**
     * Used by blinkTask as the on/off phase of the blinking time label, flipped on each run.
     */
    private boolean downloadEnabled = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to run
     * dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start; -1 means
     * none. Whichever of refreshAdapter or audioConnection first sees both a playlist and a
     * service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable tells whether the list goes through the playlist manager (load, expand,
     * save as JSON) rather than being built once from resource arrays; autoPlayFirst asks for
     * track 0 to be played once both playlist and service are ready.
     */
    private boolean playlistExpandable, autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressPending records that the refresh spinner was requested before the refresh menu item
     * existed, so onCreateOptionsMenu expands it later; refreshNeeded decides whether that menu
     * item is kept at all. Both survive recreation through the saved state.
     */
    private boolean progressPending, refreshNeeded;
    /**
     * True while the track-info dialog (id 2) is open; cleared by its OK and cancel handlers and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. It is replaced by playlists arriving from the manager and, in
     * audioConnection, by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * At most one refresh task is kept; every place that starts a new one cancels the previous one
     * first.
     */
    private CacheRefreshTask cacheRefreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); also read in
     * onSaveInstanceState to capture the dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * These values feed dialog 2 through onPrepareDialog and are written to and restored from the
     * instance state, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3) and cleared when the info is
     * shown, so a non-null value in the saved state means a lookup was interrupted.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    MetadataTask metadataLoader;
    /**
     * Uri of a live stream whose lookup returned no info; isDifferentHtml compares against it so
     * that stream is not queried again. Volatile so a write is visible to reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * After the superclass hook, loads the banner into the contentAdLayout container, the same
     * container onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Marks that a configuration change is under way before handing back the superclass's retained
     * object; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 leaves the previous toolbarColor in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1)
            toolbarColor = color;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the explicit PLAY intent for AudioService: the track index, player type 2, the
     * playlist id when there is a playlist, the manager prefix, a title only when non-empty, and a
     * PendingIntent that tells the playlist manager to load "Podcast12320_playlist.json", so the
     * service can reload the playlist itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY");
        intent.setClass(context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast12320_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        Intent loadIntent = Podcast12320_PlaylistManager.createLoadIntent(context, "Podcast12320_playlist.json");
        // A fresh request code from RequestCodes.next() keeps this PendingIntent distinct from
        // earlier ones, since the platform reuses a PendingIntent whose request code and intent
        // match an existing one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Wraps the play intent for the cache service, which fires it after a "download and play"
     * finishes; the caller supplies a new id each time for the same reason as above.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, id, intent, 0);
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri" wrapped in the listening_to
     * string. For title "Ep 1", album "A", artist "B" and a date, the result is listening_to("Ep 1
     * (A, B, <formatted date>) <uri>"); with only an artist it is "Ep 1 (B) <uri>"; with no title
     * it is just the uri. A null item, or one without title or uri, gives "" so callers can fall
     * back.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                // Each part counts only when non-null and non-empty; the parentheses are added
                // only when at least one part is present.
                boolean haveAlbum = album != null && album.length() > 0, haveArtist = artist != null && artist.length() > 0, haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    Date dateObj;
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) title += ", " + artist;
                        if (haveYear) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date; a comma precedes it only when album or artist came
                            // first.
                            dateObj = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                dateObj = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveYear) {
                                dateObj = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                // The uri follows the title after a single space, and is appended even when null.
                description = title;
                if (description.length() > 0) description += " ";
                description += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) description = item.uri;
            }
        }
        // Empty input gives an empty result rather than a bare listening_to text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Second step of setting a ringtone, reached once system settings may be written. Without
     * storage permission it either shows a rationale dialog or asks directly, using the ringtone
     * kind (1, 2 or 3) as the request code, and returns; onRequestPermissionsResult then finishes
     * the job. With permission it sets the ringtone at once and clears the pending values.
     */
    private void requestRingtonePermission(int ringtoneType, final int index) {
        pendingGroup = ringtoneType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is offered when the platform says the user already declined once; OK
            // then asks again with pendingGroup as the request code, while any other button or
            // cancel drops the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast12320.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;
                            default:
                                pendingGroup = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        // Maps the kind to the RingtoneManager constant; any other kind sets nothing, but the
        // pending values are still cleared below.
        switch (ringtoneType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingGroup = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the choice and asks for confirmation before opening the system page that lets this
     * package modify system settings; the result comes back to onActivityResult with request code
     * 50, which resumes with requestRingtonePermission if the permission was granted. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingGroup = ringtoneType;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingGroup = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is handed over through the
     * manager's static setCurrentPlaylist, since only the index travels in the intent;
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already in the task. Negative indexes are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast12320_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast12320_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds the per-track menu. The group id encodes the action (6 info, 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
     * share) and the item id carries the track index that onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) menu.setHeaderTitle(item.title);
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The info entry needs an item; the header falls back to a generic title when there is
        // none.
        if (item != null) menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        // Every playback and cache entry depends on the bound cache service; without it only info
        // and share can appear.
        if (audioCacheService != null) {
            // First branch: a remote, non-local track not yet in the cache, whose entries depend
            // on its download state. The else branch covers local or cached tracks and uses the
            // playlist's playback state instead.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (cacheDownloadsVisible) {
                    CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                    // Downloading is offered only when the track is not queued, downloading,
                    // downloaded or playing.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // While the track streams, "download and play" is hidden but plain
                        // download is still offered.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the track already streams, downloads, is downloaded
                // or plays.
                CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // isCurrent means the service holds this playlist and this row is its current
                // track; pause and stop only make sense then.
                boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears while playing or paused, with rewind if the service position is
                // past 0. A track that is not current gets rewind when the cache holds a saved
                // progress above 0, so a partly heard episode can be reset.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Unlike the first branch, this one reads the playback state stored on the
                // playlist rather than querying the service.
                boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this row is current and the playlist state is Playing.
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                // For the current row, pause appears while playing or preparing, and stop in any
                // state but Stopped.
                if (isCurrent) {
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
                // Delete appears only for a track present in the cache.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is independent of the cache service and is added last.
        if (allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu items carry the action in the group id and the track index in the item id, as
     * added in onCreateItemContextMenu. An item id of -1 is not a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) return super.onContextItemSelected(menuItem);
        // Each case returns true once the group matches, even when its action could not run, so
        // the selection is not passed on.
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 take the write-settings route first when settings are not writable;
            // otherwise they go straight to the storage permission step.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) requestRingtonePermission(1, index);
                    else requestWriteSettingsPermission(1, index);
                }
                return true;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) requestRingtonePermission(2, index);
                    else requestWriteSettingsPermission(2, index);
                }
                return true;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) requestRingtonePermission(3, index);
                    else requestWriteSettingsPermission(3, index);
                }
                return true;
            // Shares the item description, or the fallback text when describeItem returns ""; a
            // missing playlist or item shows an error toast and starts nothing.
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ActivityIdResolver.getName(this, shareSourceId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(Podcast12320.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(Podcast12320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) startActivity(shareIntent);
                }
                return true;
            // Download then play: only for remote tracks that are not live streams. The play
            // PendingIntent is handed to the cache service, directly when bound or through a
            // DOWNLOAD intent with the AUTOPLAY extras when not, so playback starts after the
            // download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A new request id per download keeps each play PendingIntent separate.
                        int requestId = RequestCodes.next();
                        PendingIntent intent = buildPlayPendingIntent(Podcast12320.this, playlist, index, item.title, requestId);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, intent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, Podcast12320.this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", intent);
                                startService(i);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent("Podcast", "Play", "Podcast12320");
                        } else
                            Toast.makeText(Podcast12320.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
            // Plain download with no autoplay, under the same remote and not-live conditions as
            // group 11.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) audioCacheService.download(item.uri, false);
                        else {
                            Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, Podcast12320.this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
            }
            return true;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) audioCacheService.cancelDownload(item.uri);
                }
                return true;
            // Stream and play both go through playTrack, which decides the seek position from the
            // cache.
            case 14:
            case 15: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast12320");
            }
            return true;
            // Pause and stop act only on this playlist's current row. Player type 2 and the active
            // flag are set on the service before the action intent is sent.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent i = new Intent(audioService.getPauseAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent i = new Intent(audioService.getStopAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                }
                return true;
            // Rewind: for the current row the service seeks to 0 and the saved progress is reset;
            // for any other row only the saved progress is reset. The rows are redrawn when either
            // happened.
            case 18: {
                boolean updateDisplay = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateDisplay = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateDisplay = true;
                    }
                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, Podcast12320.this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                            startService(i);
                        } else audioCacheService.deleteCachedFile(item.uri);
                    }
                }
            }
            return true;
            // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts the
            // lookup for pendingTrack.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(3);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * True only for a non-null uri that differs from the last one that gave no info. For
     * lastBadHtml "u", "u" gives false and "v" gives true; null always gives false.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the loader and pending item first, so a later cancel or saved state does not refer to
     * a finished lookup. The dialog work is posted to the main-thread handler because task
     * callbacks call it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as "no info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineTerminator = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the item title after a
                        // blank line.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineTerminator + lineTerminator + info.getSongTitle() : item.title;
                        // A non-zero status reads as online; the listener and bitrate lines
                        // follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineTerminator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineTerminator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineTerminator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineTerminator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only title, stream info and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description scroll starts at the top for each new info dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs before each showing of a managed dialog: for id 2 it copies the trackInfo fields into
     * the inflated view, and for id 3 it starts the info lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filling needs the view from onCreateDialog and an open-info flag; otherwise the
                // dialog keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, separator line and text are hidden together when its
                    // value is empty and shown together otherwise; the same pattern repeats for
                    // album, year, stream info and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (v != null) v.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (v != null) v.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (v != null) v.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (v != null) v.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (v != null) v.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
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
                break;
            // The item is copied into a final local so the listeners below can use it after
            // pendingTrack changes.
            case 3:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Live streams are queried only when their uri has not failed before; a failed
                    // or empty result records the uri in lastBadHtml, so the next request shows
                    // the dialog at once without a network lookup.
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            pendingTrack = item;
                            TrackInfoListener onMetadataListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    if (info == null || info == ShoutcastInfo.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(onMetadataListener);
                            metadataLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoListener onTrackInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result) {
                                // The info dialog opens with the item's own title and
                                // description, whatever the task returns.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when it is non-empty: folder "f" and uri "a.mp3" open
                        // "f/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onTrackInfoListener);
                            metadataLoader = task;
                            AssetFileDescriptor afd = null;
                            try {
                                String assetPath = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                    assetPath = folderName + "/" + assetPath;
                                afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataLoader = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        } else {
                            // Remote files are read by RemoteInfoTask from the uri.
                            RemoteInfoTask task = new RemoteInfoTask(onTrackInfoListener);
                            metadataLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed, posted so it
                    // happens after this prepare call returns.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Applies the mode to the service and the playlist and saves it under REPEAT_MODE in the
     * shared file, where getSavedRepeatMode reads it on each playlist load. commit() writes
     * synchronously. A toast is shown only for a non-empty message; the options-menu paths pass
     * null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Hands the given playlist to the service while keeping the service's current track. If the
     * service holds a different object for the same playlist, its current index is carried over or
     * recomputed; if it holds an unrelated playlist, the method returns without replacing it. With
     * no service playlist, the new one is set directly.
     */
    private void setPlaylistForService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                // equals distinguishes a different object, while isSamePlaylist decides whether it
                // is the same list of tracks.
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) return;
                    int index = currentPlaylist.getCurrentIndex();
                    // The carried index is trusted only when the service's current item matches
                    // the item at that index; otherwise the item is looked up by identity, then by
                    // uri, and -1 results when it is missing.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) index = playlist.indexOfUri(currentItem.uri);
                        } else index = -1;
                    }
                    // An index outside the new playlist leaves its current index unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The playback state is copied over even when the service already holds this very
                // object.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Updates the list and seek bar from AudioService broadcasts, but only while this screen's
     * playlist is the one the service plays; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the playing indicator moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) Podcast12320.this.findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(progress));
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // Error messages replace the status text and are saved with it.
                String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (error != null) setStatusText(error);
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, and caches the title view lookup; playTrack
     * and onStop null the cache so the view is looked up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) Podcast12320.this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Plays a row: marks it current, then, when the adapter yields an item and the service is
     * connected, gives the service this playlist and sends a PLAY intent with the index. A saved
     * progress of 0 or more from the cache is passed as SEEK_TO, so a saved 90000 resumes there,
     * while a negative value adds no seek.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        // The item comes from the adapter, so nothing plays before refreshAdapter has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            Intent i = new Intent(audioService.getPlayAction(), null, Podcast12320.this, audioService.getClass());
            i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int pos = audioCacheService.getProgress(item.uri);
                if (pos >= 0)
                    i.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", pos);
            }
            startService(i);
            titleView = null;
            // The play intent is also used to bind when no binding exists, so the service
            // connection arrives for a track started from a cold state.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of setting a ringtone, with ringtoneType a RingtoneManager constant. It refuses
     * without mounted external storage, for live streams, and for the phone ringtone on devices
     * without telephony, each time with a toast; otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // TYPE_RINGTONE equals 1, so only the phone ringtone needs telephony;
                    // notification and alarm sounds are allowed anyway.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(Podcast12320.this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes RingtoneManager constants: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4); any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives results from the playlist manager. A loaded or expanded playlist replaces the
     * field, gets the saved repeat mode and current shuffle mode, goes to the service and the
     * adapter, and refreshes the menu; "not loaded" triggers an expansion from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before the field is replaced; also true when the
                // service holds no playlist yet.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the field changes, because getShuffleMode reads the
                // old playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast12320_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast12320.this.playlist = playlist;
                    // The saved repeat mode is reapplied on every load. Shuffle mode is taken
                    // from getShuffleMode().
                    Podcast12320.this.playlist.repeatMode = repeatMode;
                    Podcast12320.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(Podcast12320.this.playlist);
                    refreshAdapter();
                    // A loaded playlist is written back to the JSON file right away.
                    savePlaylist();
                    // setPlaylistForService may have returned early for an unrelated service
                    // playlist; this sets it again when the service was on this playlist or had
                    // none.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(Podcast12320.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved playlist is rebuilt by expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving, and the refresh spinner stops once
                // the expansion is in.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast12320_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast12320.this.playlist = playlist;
                    Podcast12320.this.playlist.repeatMode = repeatMode;
                    Podcast12320.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(Podcast12320.this.playlist);
                    refreshAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(Podcast12320.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; valueOf throws on a name PlaylistStatus does not
                // define. Only ERROR_EXPANDING has an effect, stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings page; when the permission is now held and a
     * choice is pending, the storage permission step continues, otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingIndex != -1)
                    requestRingtonePermission(pendingGroup, pendingIndex);
            } else {
                pendingGroup = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 no runtime check exists, so settings count as writable.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence: the current playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under listIndex by saveState, defaulting to the top.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Installs the adapter on first use and later swaps in the new playlist and cache, then
     * restores the scroll. An autoplay request runs only when the service is stopped, or paused on
     * another playlist. For autoPlayTrack 3 and a stopped service, track 3 plays; the index resets
     * to -1 either way, so it is tried once.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once, with this activity as its item, context-menu and adapter
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12320));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCache(audioCacheService);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A paused track of this same playlist is left alone, so returning to the screen
                // does not restart it.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Track 0 is tried the same way when the first track was requested.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(0);
            } else return;
            // Reached after either autoplay branch; without any request the method returns earlier
            // and the flag is untouched.
            autoPlayFirst = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition gives -1), plus the playlist state name and current
     * index, in this activity's own preferences.
     */
    private void saveState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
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
     * True only when both the service and the playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Restores dialog and refresh state, reads an autoplay request on a fresh start only (so
     * rotation does not replay it), then obtains the playlist: through the manager when it can
     * expand, directly from resources otherwise, or by waiting for a broadcast when the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12320_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isLoadingPlaylist = false;
        // Everything here mirrors the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted info lookup forces a fresh playlist load below.
            if (pendingTrack != null) isLoadingPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Podcast12320_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability comes from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(Podcast12320.this, R.array.Podcast12320_track_types, R.array.Podcast12320_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Loads the saved JSON if younger than 86400000 ms (24 hours); while track info is
                // shown or was being fetched, a maximum age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !isLoadingPlaylist ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the title, description,
                // type and file arrays, with repeat off and the current shuffle mode, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12320/podcast_playlist_40";
                expander = expander.addTracks(this, R.array.Podcast12320_track_files, R.array.Podcast12320_track_titles,
                        R.array.Podcast12320_track_descriptions, R.array.Podcast12320_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12320_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist; on a fresh start the flags are derived here because no saved state exists.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12320_track_types, R.array.Podcast12320_track_files);
            if (Podcast12320_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        // The window manager's default display supplies the rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Creates the two managed dialogs: 2 inflates the info layout, kept in trackInfoView for
     * onPrepareDialog, and both its OK and cancel clear showingTrackInfo; 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only acts while a lookup runs; the dialog is removed so the next
                // showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The scroll and playback state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A running info lookup is cancelled so its callback does not touch a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The info dialog's scroll is taken from the live view only while it is open; otherwise the
     * stored value is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent for player type 2, starts and binds AudioCacheService
     * (the start keeps it running past unbind), or reselects the cache files when still bound,
     * then registers the four receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Skipped while a binding exists or is pending, so repeated starts bind once.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent start = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent start = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(start);
            bindService(start, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // An existing binding gets the same file selection and preload the connection callback
            // does.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast12320_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            // Each filter carries the default category alongside its actions, for every receiver
            // registered here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Releases everything onStart set up: saves an expandable playlist unless the manager is busy,
     * cancels the cache refresh, unbinds both services, unregisters the receivers and drops cached
     * view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving while the manager is already saving or expanding is skipped.
        if (playlistExpandable && !Podcast12320_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter lets go of the cache before the service reference is nulled; requestSave
        // still gets the current reference.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCache((CacheSnapshot) null);
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also clears the started flag, so the next onStart starts and binds again.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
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
        titleView = null;
        seekBar = null;
        // The spinner is collapsed and progressPending cleared, so nothing is pending across the
        // stop.
        hideRefreshAction();
    }

    /**
     * For an expandable playlist, the manager's stored status decides the reload: EXPANDED
     * triggers a new expansion and SAVED loads the file if younger than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast12320_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) refreshPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action is pinned to the toolbar when shown. The refresh item is kept only when
     * refreshNeeded, and its reference is stored so showRefreshAction can expand it; a spinner
     * requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" shows only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            menuItem.setVisible(playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; unhandled items and both shuffle items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast12320");
                break;
            // Opens the episode screen for the current track like onItemClick, or shows the
            // no_current_track toast when this playlist is not playing.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast12320_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast12320_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            // Repeat modes apply only with a playlist; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Share text comes from the service's now-playing text (unless it is the no_track
            // text) plus the playing uri; otherwise from the playlist's current item; otherwise
            // the fallback text built from shareSourceId.
            case R.id.share:
                String intentText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingName = audioService.getNowPlayingText();
                    if (playingName != null && playingName.length() > 0 && !playingName.equals(getString(R.string.no_track)))
                        intentText = getString(R.string.listening_to, playingName);
                    AudioItem playingFile = audioService.getCurrentItem();
                    if (playingFile != null) {
                        if (intentText.length() > 0) intentText += " ";
                        intentText += playingFile.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    intentText = describeItem(playlist.getCurrentItem());
                if (intentText.length() == 0)
                    intentText = getString(R.string.listening_to, ActivityIdResolver.getName(this, shareSourceId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a rebuild from the resource arrays: the manager is seeded with an empty named
     * playlist, then an EXPAND intent passes the array ids and asks for the result to be saved.
     * PLAYLIST_EXPANDED later delivers it, and the spinner runs meanwhile.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12320_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12320/podcast_playlist_40";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12320_Episode";
        // Shuffle, repeat off, name and detail activity are fixed on the seed, so the expanded
        // list carries them.
        Podcast12320_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12320_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12320_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12320_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12320_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12320_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the JSON file; the age limit travels as MAX_AGE_MILLISECS, and the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maximumAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.LOAD", null,
                this, Podcast12320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12320_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12320.PlaylistManager.action.SAVE", null,
                this, Podcast12320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12320_playlist.json");
        Podcast12320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else pending = true;
        progressPending = pending;
    }

    /**
     * Collapses the refresh view if present and clears any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Adopts the service's playlist when it holds the same one, so the rows share its state; gives
     * the service this playlist when it holds none or an empty one; leaves an unrelated one alone.
     * Then refreshes cache states and runs a pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(currentPlaylist);
                }
                // Cache states are re-derived because playback state may have changed while
                // unbound.
                if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();
                // A pending track index wins over autoPlayFirst, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and preloads this screen's own cache file, reactivates the
     * service if it plays this playlist, gives the adapter the cache and starts a refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast12320_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCache(audioCacheService);
            if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        // An unexpected disconnect drops the snapshot and detaches the adapter from the cache.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Redraws rows when the cache reports changes for this screen, toasts deletions and errors,
     * and restarts the cache refresh when either cache file finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download results cause a redraw only when the uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast12320.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two files selected in cacheConnection trigger a refresh.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast12320_cache.dat"))) {
                    if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty error messages from the cache service are shown as long toasts.
                String text = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0)
                    Toast.makeText(Podcast12320.this, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        /**
         * Returns true when any entry changed, so onPostExecute redraws the list. The loop stops
         * early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // The fields are read once, since the main thread may null or replace them meanwhile.
            final Playlist playlist = Podcast12320.this.playlist;
            final AudioService audioService = Podcast12320.this.audioService;
            final AudioCacheService audioCacheService = Podcast12320.this.audioCacheService;
            boolean listChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per run.
                boolean isMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty(), so no row
                    // matches and every row is treated as not current.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem;
                            boolean itemCurrent = item.isSameAs(currentItem);
                            // Only tracks with a cache entry are checked against storage.
                            if (audioCacheService.hasEntry(uri)) {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry marked available whose file is gone, or whose storage
                                // is unmounted, is marked unavailable.
                                if (cacheItem.available) {
                                    boolean fileExists = isMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        audioCacheService.setAvailable(uri, true);
                                    else audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched above, so a
                                // setState made just before in this iteration is not seen.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote tracks that are not live streams start downloading
                                // when auto download is allowed.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !itemCurrent) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; stopped leaves it unchanged.
                            if (isPlaying && itemCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    if (changed) listChanged = true;
                } else {
                    // Without a service, only the storage checks run and no playback state is
                    // touched.
                    int count = playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem;
                            if (audioCacheService.hasEntry(uri)) {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = isMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        audioCacheService.setAvailable(uri, true);
                                    else audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                    if (changed) listChanged = true;
                }
            } else if (playlist != null && audioCacheService == null) {
            }
            return listChanged;
        }

        /**
         * A cancelled task never redraws, so a superseded run cannot overwrite a newer one's
         * result.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) return;
            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Toggles the time label: visible when the flag is true, invisible when false, flipping the
     * flag after each run, so runs alternate. Nothing happens before the label is found.
     */
    private Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(downloadEnabled ? View.VISIBLE : View.INVISIBLE);
                downloadEnabled = !downloadEnabled;
            }
        }
    };

    /**
     * The timer is given blinkTask as the action it runs.
     */
    private BlinkTimer blinker = new BlinkTimer(blinkTask);

    /**
     * Copies the service position to the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing; once playback stops, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = -1;
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) Podcast12320.this.findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                } else {
                    // A position of -1 goes to the seek bar as is, and the label reads "0:00".
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) Podcast12320.this.findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the transport and mode buttons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and starts the current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent i = new Intent(audioService.getPlayAction(), null, Podcast12320.this, audioService.getClass());
                    i.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(i);
                    eventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast12320");
                }
            } else if (id == R.id.pause) {
                // Pause and stop send their action to the service whichever playlist it holds.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move the playlist's own pointer and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Podcast12320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Podcast12320.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Podcast12320.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE and is stored on the playlist only,
                // not pushed to the service or saved.
                Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) playlist.shuffleMode = mode;
                Toast.makeText(Podcast12320.this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF. Each step is saved and toasted through setRepeatMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * The request code is the ringtone kind used in requestRingtonePermission; on grant the
     * pending index is set as that kind of sound, and codes other than 1 to 3 go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingGroup = -1;
        pendingIndex = -1;
    }
}
