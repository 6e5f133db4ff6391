/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, ringtone setting and
 * track-info dialogs for its rows through AudioService, AudioCacheService, SetRingtoneService and
 * Podcast12316_PlaylistManager. onStart binds the two audio services and registers four
 * local-broadcast receivers, and onStop undoes all of it, so the service references are null
 * outside a started, connected window. The playlist is either built straight from resource arrays
 * in onCreate or arrives later through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Each time
 * it is handed to the service and the adapter, and CacheRefreshTask then reconciles every row's
 * cache state with files on disk and the service's playback.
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
import android.content.res.AssetManager;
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

public class Podcast12316 extends MivorioActivity
        implements ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, View.OnClickListener, PlaylistAdapter.AdapterListener,
            PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the "material" key to decide whether the parent screen can be navigated
     * to.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each put and its
     * matching get must use the same constant, or the restored value silently falls back to the
     * Bundle default (false, null or 0).
     */
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * One file name shared by loadPlaylist, savePlaylist, refreshPlaylistFromResources and the
     * load intent built in buildPlayIntent, so loading, saving, expanding and the service's reload
     * all point at the same stored list.
     */
    private static final String EXPANDED_PLAYLIST_FILENAME = "Podcast12316_playlist.json";
    /**
     * Used to build the playlist name "Podcast12316/podcast_playlist_22" in both onCreate and
     * refreshPlaylistFromResources; the two places build it the same way.
     */
    private static final String ITEMS_FOLDER = "Podcast12316";

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: GET_TRACK_INFO is the
     * indeterminate spinner shown while a MetadataTask runs, TRACK_INFO is the result dialog that
     * showTrackInfo opens afterwards.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult uses it to recognise the return and resume the remembered ringtone request.
     */
    private static final int SET_RINGTONE_ACTIVITY_REQUEST_START = 50;

    /**
     * Used both as the runtime-permission request code and as the value kept in
     * pendingRequestCode; onRequestPermissionsResult and requestStoragePermission map each one
     * back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds entries with the row position as the
     * item id, and onContextItemSelected switches on the group and reads the position back from
     * the item id.
     */
    private static final int GROUP_AUDIO_SET_RINGTONE = 1;
    private static final int GROUP_AUDIO_SET_NOTIFICATION = 2;
    private static final int GROUP_AUDIO_SET_ALARM = 3;
    private static final int GROUP_AUDIO_SHARE = 4;
    private static final int GROUP_AUDIO_TRACKINFO = 6;
    private static final int GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_AUDIO_DOWNLOAD = 12;
    private static final int GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_AUDIO_STREAM = 14;
    private static final int GROUP_AUDIO_PLAY = 15;
    private static final int GROUP_AUDIO_PAUSE = 16;
    private static final int GROUP_AUDIO_STOP = 17;
    private static final int GROUP_AUDIO_REWIND = 18;
    private static final int GROUP_AUDIO_DELETE = 19;

    /**
     * -1 marks "not resolved yet"; onCreate resolves it once, and the share actions use
     * ActivityIdResolver.getName with it as the fallback text.
     */
    int activityId = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when audioConnection connects and set to null in onDestroy; until the bind completes it
     * is null, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop after unbinding; the context menu
     * shows its cache-dependent entries only while this is non-null.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceStarted is set as soon as onStart issues the start and bind, cacheServiceBound
     * once the connection arrives; onStart skips a second bind while either is true, and onStop
     * unbinds when either is true.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters it and nulls it.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list on screen; replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts and by
     * onServiceConnected when the service holds the same list, and null until the first of these
     * (or the resource build in onCreate) happens.
     */
    private Playlist playlist;
    /**
     * The most recently started refresh; startCacheRefreshTask cancels it before starting another,
     * and onStop cancels and clears it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Cleared, together with the adapter's cache, when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG_ID, filled in onPrepareDialog and read in
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved while the dialog is showing, restored in
     * onCreate, reapplied in onPrepareDialog and reset to 0 each time showTrackInfo shows new
     * info.
     */
    int trackInfoScrollY;
    /**
     * The lookup currently running for pendingInfoItem; cancelled from the progress dialog's
     * cancel listener and from onDestroy, and cleared by metadataTaskReset when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity
     * restores it, and onPrepareDialog for GET_TRACK_INFO_DIALOG_ID starts the lookup for it or
     * shows "no info" when it is null.
     */
    AudioItem pendingInfoItem;
    /**
     * URI of the last live stream whose lookup yielded no usable info; isNewHtml returns false for
     * it, so asking again shows the item's own fields at once instead of starting another
     * StreamInfoTask. volatile makes writes from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must be expanded by the playlist manager; it chooses
     * load-versus-build in onCreate, triggers savePlaylist in onStop and the reload in onRestart,
     * and survives recreation through the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is true, and it decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Auto-play requests, consumed once by whichever of onServiceConnected or refreshList first
     * has both a playlist and a bound service; autoPlayTrack of -1 means none, and it takes
     * precedence over autoPlayFirst.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Menu item whose action view acts as the refresh spinner; null when the menu has not been
     * built or the refresh item was removed because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshActionNeeded;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists, and it is saved across recreation.
     */
    private boolean progressActionPending;

    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setStatusText; onStop and playTrack set it to null so the next status
     * update finds the view again.
     */
    private TextView trackTitleView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Keeps the last title colour from onToolbarSwatchReady; -1 values are ignored.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText; saved in the Bundle and re-applied in onCreate so an error
     * message survives recreation.
     */
    private String statusText;

    /**
     * Texts for the track-info dialog, written by showTrackInfo and read by onPrepareDialog; all
     * six are saved in the Bundle so a recreated dialog shows the same content without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Ringtone request in flight, -1 when none. They carry the request across the write-settings
     * screen and the permission prompt, and every exit path (grant, denial, dialog cancel,
     * settings refused) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static flag that gates the download entries in the context menu for every instance.
     */
    private static boolean downloadEnabled;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the shown text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    private int defaultColorA = -536870913;
    private int defaultColorB = -536870913;

    /**
     * serviceStarting is set when bindService is issued and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches: shareEnabled gates the share entry in the context menu and its handler,
     * shareMenuVisible keeps the toolbar share item, and the other three gate the ringtone,
     * notification and alarm handlers.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Flipped on every timeBlinker tick.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 when no default display was returned.
     */
    private int rotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; audioService is checked for
            // null below before it is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Three outcomes: the service already holds a non-empty copy of this same list, so the
            // screen adopts the service's instance, which keeps its current index and state; it
            // holds a different non-empty list, which is left alone; or it holds none, so this
            // list is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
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
                // Row states depend on the service's playback, so the cache refresh is rerun now
                // that the service can be asked.
                startCacheRefreshTask();
                // Runs here because auto-play needs both the playlist and the service; launched
                // with AutoPlayTrack 3, this calls playTrack(3) and resets both flags so nothing
                // plays again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The goto_current_track item's visibility depends on audioService, so the menu is
            // rebuilt after connecting.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the screen's own file is preloaded; the
            // same two calls run in onStart when the service is already bound, and their LOADED
            // broadcasts trigger another refresh in AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast12316_cache.dat");
            // If the service is playing this very list, it is marked active again now that the
            // cache is available.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads each row's download and progress state from the live cache
            // service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops cached state and detaches the adapter from the cache, so rows stop reading
            // from a service that has gone away.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then inverts it; starting from false, tick
            // one hides the time, tick two shows it, tick three hides it again.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position every second; -1 means there is no position and is shown
            // as 0:00, and the repost happens only while playing, so the loop ends by itself once
            // playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntent.getService with flags 0 hands back an existing PendingIntent when the request
     * code and intent match, ignoring extras, so callers pass a fresh RequestCodes.next() value to
     * keep each track's extras.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex,
            String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
            String title) {
        // The play intent carries the track index, player type 2, the playlist id when there is a
        // list, the manager's action prefix and an optional title, plus a nested PendingIntent
        // that asks the playlist manager to load EXPANDED_PLAYLIST_FILENAME.
        Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12316_PlaylistManager.getActionPrefix());
        // A null or empty title is left out of the extras.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        Intent loadIntent = Podcast12316_PlaylistManager.buildLoadIntent(context, EXPANDED_PLAYLIST_FILENAME);
        // A new request code each call keeps this load PendingIntent from being matched to one
        // created earlier.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in R.string.listening_to. With title
     * "Ep 1", artist "Ann" and no album or year the text is "Ep 1 (Ann) " followed by the uri;
     * without a title only the uri is used, and with neither an empty string is returned so
     * callers can fall back.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveTitle = title != null && title.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            if (haveTitle) {
                message = title;
                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            // The year string is parsed by DateParser and shown as an abbreviated,
                            // date-only string in the device's locale.
                            Date date = DateParser.parse(year);
                            message += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            message += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        message += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    message += ")";
                }
                // At this point the message holds at least the title, so a space separates it from
                // the uri.
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from taps that did not resolve to a row and are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast12316_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail screen gets the track index through the intent but the list itself through
        // the manager's static current playlist, which must be set before launching.
        Podcast12316_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        boolean isCurrentTrack;

        // Invalid positions get no menu at all; a null item still gets a header and the share
        // entry.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_AUDIO_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // All play, download and delete entries need the bound cache service; without it only
        // track info and share can appear.
        if (audioCacheService != null) {
            // First branch: a remote item with no local file that is not yet cached gets download
            // and stream choices; every other item falls to the local-play branch below.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                    // Download is offered unless the uri is already queued, downloading,
                    // downloaded or playing; download-and-play is further held back while the uri
                    // is streaming.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_AUDIO_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_AUDIO_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_AUDIO_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the uri is streaming, downloading, downloaded or
                // playing, so NONE and QUEUED states still show it.
                CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                if (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING) {
                    menu.add(GROUP_AUDIO_STREAM, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // A row counts as current only when the service holds this same list and the row
                // is that list's current index.
                isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(GROUP_AUDIO_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
                }
                // Stop appears while the current track is playing or paused, with rewind when the
                // service position is above 0; for other rows rewind appears when the cache has
                // saved progress above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_AUDIO_STOP, position, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_AUDIO_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_AUDIO_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);

                // Reads the state stored on the playlist, which applyPlaylist copies from the
                // service and which the adopted service instance carries, rather than asking the
                // service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered on every row except the current track while it is playing.
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_AUDIO_PLAY, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_AUDIO_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop appears in every state except Stopped, which includes Paused and
                    // Preparing.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_AUDIO_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_AUDIO_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_AUDIO_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for items already in the cache.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(GROUP_AUDIO_DELETE, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(GROUP_AUDIO_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12316_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: the result code is not used; canWriteSettings is
        // asked again, and if it now succeeds the remembered request continues to the
        // storage-permission step, otherwise it is dropped.
        if (requestCode == SET_RINGTONE_ACTIVITY_REQUEST_START) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Hands this list to the service before asking it to play, using the list's current
            // index or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Play", "Podcast12316");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // Previous and next go through the service only when it plays this list; otherwise
            // only the local cursor moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Flips SEQUENTIAL to SHUFFLE and anything else to SEQUENTIAL. The new mode is stored
            // on the playlist alone; with no playlist only the toast appears.
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode is treated as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Context context = this;

        // The item id is the row position given in onCreateItemContextMenu; -1 is passed on to the
        // superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean isCurrentTrack;
        boolean performedCommand = false;

        switch (menuItem.getGroupId()) {
            case GROUP_AUDIO_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Live streams are skipped. With the cache bound, the file is downloaded with
                    // the play PendingIntent attached; otherwise the same request goes to
                    // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set and that
                    // PendingIntent as AUTOPLAY_INTENT.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = pendingPlayIntent(context, playlist, itemId, item.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            performedCommand = true;
                        } else {
                            Toast.makeText(context, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_AUDIO_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Plain download: the same bound-or-intent split as download-and-play,
                        // with AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_AUDIO_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache; unlike download and delete, there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Stream and play both go through playTrack, which resumes from any saved progress.
            case GROUP_AUDIO_STREAM:
            case GROUP_AUDIO_PLAY:
                playTrack(itemId);
                performedCommand = true;
                break;

            case GROUP_AUDIO_PAUSE:
                // Pause and stop act only on the current track of the list the service holds; on
                // other rows they do nothing.
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_AUDIO_STOP:
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_AUDIO_REWIND:
                // On the current track the service seeks to 0 and the saved progress is cleared;
                // on other rows only the saved progress is cleared, which needs the bound cache.
                // Either way the rows are redrawn so progress indicators update.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_AUDIO_DELETE:
                // Deletes through the bound cache, or sends a DELETE intent to AudioCacheService
                // when unbound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_AUDIO_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // describeTrack yields "" for an item with no title and no uri; the
                            // share text then falls back to the activity's resolved name.
                            String shareMessage = describeTrack(item);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ActivityIdResolver.getName(context, activityId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(context, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_AUDIO_SET_RINGTONE:
                // If settings are already writable the flow goes straight to the storage
                // permission; otherwise the write-settings screen is requested first and
                // onActivityResult continues the flow.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case GROUP_AUDIO_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUP_AUDIO_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;

            case GROUP_AUDIO_TRACKINFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Only records the item and shows the spinner; onPrepareDialog for
                        // GET_TRACK_INFO_DIALOG_ID starts the actual lookup.
                        pendingInfoItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Logged only for the play, stream and download-and-play groups, and for download-and-play
        // only when the PendingIntent was created.
        if (performedCommand) {
            getEventName();
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast", "Play", "Podcast12316");
        }

        // True for every group handled here, even when the action found no playlist or item and
        // did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12316_activity_title);

        boolean isRetainingInstance = false;

        // The recycler is set up before any playlist exists; refreshList attaches the adapter once
        // one does.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_7HTML);
            pendingInfoItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            // A saved pendingInfoItem means a lookup was in progress; that, like a showing info
            // dialog, makes the expandable load below use a max age of 0.
            isRetainingInstance = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so recreation after rotation does not trigger auto-play
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With no load in progress: an expandable list turns on the refresh action and asks the
        // manager to load the stored list with a max age of 0 or 86400000 ms (24 hours); otherwise
        // the list is built straight from resources.
        if (!Podcast12316_PlaylistManager.isLoading(this)) {
            // Don't have saved playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12316_track_types, R.array.Podcast12316_track_files);
            if (playlistExpandable) {
                // Load expanded playlist if we have it, or set refresh flag to get it.
                refreshActionNeeded = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !isRetainingInstance) {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Create new playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = ITEMS_FOLDER + "/podcast_playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast12316_track_files, R.array.Podcast12316_track_titles,
                        R.array.Podcast12316_track_descriptions, R.array.Podcast12316_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh instance audioService is still null here because binding starts in
                // onStart, and playlist is null, so getPlayOrder yields SEQUENTIAL.
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12316_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load is already running: on a fresh start the expandable flag is computed, and the
            // spinner is requested; if the menu is not built yet, showRefreshAction leaves it
            // pending.
            if (savedInstanceState == null) {
                // Initial load, so set playlist expandable state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12316_track_types, R.array.Podcast12316_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Podcast12316_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Remember the initial rotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id and reused by showDialog until removeDialog discards
        // it; both listeners of the info dialog clear showingTrackInfo so onPrepareDialog stops
        // refilling it.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        }).create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup, forgets the item and removes
                        // the dialog so a new one is built next time; when no task is running the
                        // cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is kept and pinned to the toolbar only when shareMenuVisible; otherwise
        // it is removed.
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

        // The refresh item is kept only when a refresh is needed, and a spinner request made
        // before the menu existed is replayed now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshAction();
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
        // Loads the banner again into the same content layout once the delayed ad load fires.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the item and service reference dropped, so late
        // results find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Prefers the service's now-playing text plus the current uri, skipping the
                // no_track placeholder; with now-playing "Ep 1" and uri u this gives
                // listening_to("Ep 1") followed by " u". Without a service track it describes the
                // playlist's current item, and last of all uses the activity name.
                String share = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = describeTrack(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
                boolean hasCurrent = false;
                // Same condition as onPrepareOptionsMenu uses to show the item; the list goes
                // through the manager's static field as in onItemClick.
                if (playlist != null && audioService != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                        hasCurrent = true;
                    }
                }
                if (hasCurrent) {
                    int currentIndex = playlist.getCurrentIndex();
                    Intent intent = new Intent(this, Podcast12316_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast12316_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Both shuffle items report not handled, so the superclass gets the selection.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
            }
            break;

            // Menu-driven repeat changes pass no message, so no toast is shown; without a playlist
            // the selection goes to the superclass.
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

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The scroll position is stored first so refreshList can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                refreshPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast12316");
                break;

            default:
                handled = false;
        }

        // The superclass is consulted only for selections not handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and playback details so refreshList can restore the
        // position.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the dialog is refilled from the trackInfo fields each time;
        // each section's heading, rule and text are hidden together when its field is null or
        // empty.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled while the dialog is not meant to be showing or before its view
                // has been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                View view;

                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    ((TextView) view).setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView.scrollTo clamps to the content height, so scrolling before
                        // layout could land short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // With no item to look up, the toast and the dialog's removal are posted to run
                // after this method returns.
                if (pendingInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Podcast12316.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                    return;
                }

                final AudioItem item = pendingInfoItem;

                // For live streams, a uri already known to give no info is shown at once from the
                // item's own fields; any other uri starts a StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    TrackInfoListener listener
                            = new TrackInfoListener() {
                        // A real result is shown. ShoutcastInfo.empty() shows the item's own
                        // fields. A null result shows an error toast and dismisses the progress
                        // dialog. In every case the task is reset afterwards.
                        public void onTrackInfo(ShoutcastInfo info) {
                            if (info != null && info != ShoutcastInfo.empty()) {
                                showTrackInfo(item, info);
                            } else {
                                if (info == ShoutcastInfo.empty()) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                showTrackInfo(item, ShoutcastInfo.empty());
                                            }
                                        });
                                    }
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Podcast12316.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }
                            }
                            metadataTaskReset();
                        }
                    };

                    // Stored in trackInfoTask so the spinner's cancel and onDestroy can stop it.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    pendingInfoItem = item;
                    // Same result handling as the live-stream listener: a real result is shown, an
                    // empty one shows the item's fields, a null one gives an error toast and
                    // closes the spinner.
                    TrackInfoListener listener
                            = new TrackInfoListener() {
                        public void onTrackInfo(ShoutcastInfo info) {
                            if (info != null && info != ShoutcastInfo.empty()) {
                                pendingInfoItem = item;
                                showTrackInfo(item, info);
                            } else {
                                if (info == ShoutcastInfo.empty()) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                showTrackInfo(item, ShoutcastInfo.empty());
                                            }
                                        });
                                    }
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Podcast12316.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }
                            }
                            metadataTaskReset();
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            AssetManager assetManager = getAssets();

                            // Asset paths are prefixed with the playlist folder unless it is null
                            // or empty; folder "pods" and uri "a.mp3" give "pods/a.mp3".
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                assetPath = item.uri;
                            } else {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws IOException when the asset cannot be opened; the catch
                            // drops the task and item and posts a "no info" toast and the
                            // spinner's removal.
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Podcast12316.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are looked up by uri with a RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The jump-to-current item is visible only when the service holds this list and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                    isVisible = true;
                }
            }
            item.setVisible(isVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; the track comes from pendingTrackIndex stored by
        // requestStoragePermission. Both pending values are reset after every result, including
        // codes handed to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload: status EXPANDED triggers a fresh expansion from resources,
        // SAVED a load with the 24-hour max age, and any other status nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast12316_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a lookup is in progress, so onCreate can tell a pending fetch by the
        // key's presence.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO,
                    pendingInfoItem);
        }

        savedInstanceState.putString(SAVED_INSTANCE_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY,
                progressActionPending);
        savedInstanceState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, refreshActionNeeded);
        savedInstanceState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with BIND_AUTO_CREATE without being started; the connection
        // sets serviceBound and, through audioConnection, hands over the playlist.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so onStop's unbind does not by itself end a
        // started service; when already bound, the cache files are selected and preloaded again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast12316_cache.dat");
            }
        }

        // Receivers use LocalBroadcastManager, so they only hear broadcasts sent inside this app
        // process.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back before the services are unbound, unless the manager
        // is already saving.
        if (playlistExpandable && !Podcast12316_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter is detached from the cache before the cache is saved and the service
        // unbound, so rows stop reading a reference that is about to be cleared.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // View references are dropped and the spinner collapsed, so the next start looks the views
        // up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 is not stored; the previous toolbar colour is kept.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so true is returned; from M
        // on the system is asked.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True only when both references exist and the service holds the same list as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.action.LOAD", null,
                this, Podcast12316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", null);
        // Reads the mode setRepeatMode stored; a stored name that is not a RepeatMode constant
        // makes valueOf throw IllegalArgumentException.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Priority order: the playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Phone-capable unless the telephony manager reports PHONE_TYPE_NONE; when no telephony
     * manager is returned the device is treated as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }

        return capable;
    }

    /**
     * False for a null uri or the uri stored as lastBadHtml; with lastBadHtml "x", uri "x" is not
     * new and "y" is.
     */
    private boolean isNewHtml(String uri) {
        boolean newHtml = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    private void metadataTaskReset() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * True only when the cache service exists, the name is non-empty, and the path the cache
     * resolves for it exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String localPath) {
        return cacheService != null && localPath != null && localPath.length() > 0
                && new File(cacheService.getFilePath(localPath)).exists();
    }

    /**
     * execute() runs AsyncTasks one after another on a shared serial executor, so repeated calls
     * queue rather than overlap. A new task cancels the one before it.
     */
    private void startCacheRefreshTask() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Looks the view up on first use and keeps it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Carries the service's playback position into a freshly loaded list before handing it over. A
     * service holding a different list is left untouched; a service holding a copy of this list
     * keeps its current track in the new list; a service with no list simply receives it.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list by identity and then by
                    // uri. If the service's index 4 no longer matches and the item now sits at 2,
                    // the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found stays -1 and fails isValidIndex, so the new list
                    // keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index moves first even if nothing is played below, which happens when the
            // adapter is missing or the service is unbound.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO, so playback resumes where the
                // cache last recorded it.
                int savedProgress = audioCacheService.getProgress(item.uri);
                if (savedProgress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", savedProgress);
                }
            }
            startService(intent);

            trackTitleView = null;

            // If the connection is not up yet, the play intent is also used to bind, and
            // onServiceConnected completes the hand-over.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call with this screen as its item, menu and cache
        // listener; later calls swap in the current list and, when bound, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast12316));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play happens only when the service is stopped, or paused on another list;
        // autoPlayTrack is cleared even when it was not played, autoPlayFirst only when it was
        // set. With no service yet both wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sends the skeleton playlist through the manager's setCurrentPlaylist and asks it to expand
     * the resource arrays and save the result to EXPANDED_PLAYLIST_FILENAME. The outcome arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12316_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = ITEMS_FOLDER + "/podcast_playlist_22";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12316_Episode";
        // This local list only seeds the manager; the screen's own playlist field changes when the
        // PLAYLIST_EXPANDED broadcast arrives.
        Playlist playlist = expander.build();
        Podcast12316_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12316_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12316_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12316_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12316_track_types);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The request is remembered before any prompt, because the permission result and the
        // rationale dialog's button both run later and need it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and its OK button issues the request; otherwise the request is issued directly.
            // Either way the result arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast12316.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                    // The default label shares the negative branch, so any button
                                    // other than OK drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the ringtone is set at once and the pending request
            // cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package; the
                                // return lands in onActivityResult with
                                // SET_RINGTONE_ACTIVITY_REQUEST_START.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, SET_RINGTONE_ACTIVITY_REQUEST_START);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Stored by saveScrollPosition under "listIndex" in this activity's private
            // preferences; 0 when nothing has been saved.
            int topSong = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topSong);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list, is stored as 0; playback state and
            // current track are written alongside when there is a list, and commit writes
            // synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.action.SAVE", null,
                this, Podcast12316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        // The list travels through the manager's static field, which must be set before the SAVE
        // intent is sent.
        Podcast12316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name in the preferences file
     * getSavedRepeatMode reads; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    private void setRingtone(int position, int ringtoneType) {
        AudioItem item = null;

        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for the ringtone type a telephony-capable device; the first failure shows
        // its own toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService gets the item, the playlist folder and the type; its outcome
                // comes back as a RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setStatusText(String text) {
        // The text is kept in statusText even when the view cannot be found, so it is still saved
        // and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so it must switch on the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void showRefreshAction() {
        // Expands the spinner now when the menu item exists; otherwise the flag stays set for
        // onCreateOptionsMenu to replay.
        progressActionPending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even when there is no menu item, so a later menu build does
        // not show a stale spinner.
        progressActionPending = false;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Task state is cleared first; the UI work is posted to the main-thread handler, so
        // callers on any thread can use this method.
        metadataTaskReset();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // With real info the title becomes the item title, two line separators and the
                    // song title when one is given, and the info text gets five lines: online or
                    // offline (status 0 means offline), current and unique listeners, peak, max
                    // and bitrate. Artist, album and year are emptied.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        String title = item.title;
                        String shoutcastTitle = shoutcastInfo.getSongTitle();
                        StringBuilder trackInfo = new StringBuilder();
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = title + cr
                                    + cr
                                    + shoutcastTitle;
                        } else {
                            trackInfoTitle = title;
                        }

                        trackInfo.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(cr)
                                .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(cr)
                                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(cr)
                                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(cr)
                                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));

                        trackInfoShoutcast = trackInfo.toString();

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A live stream that yielded no info has its uri recorded, so the next request
                    // for it skips the lookup.
                    if (item.type.isLiveStream() && isNewHtml(item.uri)
                            && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Broadcast receiver for updates from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE and a LOADED for either of the two cache files redraw the rows, and LOADED
         * also reruns the cache refresh; DELETED toasts only for uris in this list, and ERROR
         * shows its message when non-empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast12316.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast12316_cache.dat")) {
                        startCacheRefreshTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast12316.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcast receiver for updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is used directly for the seek bar and formatted as the
                    // elapsed-time text.
                    int posSecs = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posSecs);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String time = TimeFormatter.formatTime(posSecs);
                        timeCurrentView.setText(time);
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the list shown before replacement; a service with no list counts
                // too, so it receives the newly loaded one.
                boolean isPlayingThisList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // A null from getCurrentPlaylist() means there is nothing to apply, so the screen
                // keeps its current list.
                Playlist playlist = Podcast12316_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast12316.this.playlist = playlist;
                    // The saved repeat mode and the shuffle mode are reapplied on every load,
                    // whatever the stored list carried.
                    Podcast12316.this.playlist.repeatMode = repeatMode;
                    Podcast12316.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Podcast12316.this.playlist);
                    refreshList();
                    // The loaded list is written back after its modes have been reapplied.
                    savePlaylist();
                    if (isPlayingThisList) {
                        audioService.setPlaylist(Podcast12316.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved playlist does not exist.  Start playlist refresh.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist finished expanding so re-populate list.
                boolean isPlayingThisList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist playlist = Podcast12316_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast12316.this.playlist = playlist;
                    Podcast12316.this.playlist.repeatMode = repeatMode;
                    Podcast12316.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Podcast12316.this.playlist);
                    refreshList();
                    if (isPlayingThisList) {
                        audioService.setPlaylist(Podcast12316.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when getCurrentPlaylist() returned null, so the spinner cannot stay on
                // after an expand finished.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was just saved.
            } else {
                // Only ERROR_EXPANDING collapses the spinner; a status name that is not a
                // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                if ("com.mivorio.dev430593.app473830.Podcast12316.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for results from the set ringtone service.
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
     * Refreshes the cache states of the playlist items in the background.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        public CacheRefreshTask() {
            super();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... nothings) {
            boolean hasUpdates = false;
            // Fields are copied to locals once, so a list or service swap during the run does not
            // change what this pass checks.
            Playlist playlist = Podcast12316.this.playlist;
            AudioCacheService cache = audioCacheService;
            AudioService audioService = Podcast12316.this.audioService;
            if (playlist != null && cache != null) {
                String uri;
                CacheItem.CacheState state;
                boolean keepingFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current;
                    if (playingThisPlaylist) {
                        current = audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    // With a service: each cached item's availability is reconciled with files on
                    // disk, queued items are downloaded when downloads are allowed, stale PLAYING
                    // or STREAMING marks on non-current items become STOPPED, and the current item
                    // is marked STREAMING, PLAYING or PAUSED from the service.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (cache.hasEntry(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // An item marked available whose file is gone, or whose
                                    // storage is not kept, becomes unavailable; a DOWNLOADED but
                                    // unavailable item becomes available if its file exists,
                                    // otherwise it returns to NONE.
                                    if (!(keepingFiles && cachedFileExists(cache, cacheItem.fileName))) {
                                        cache.setAvailable(uri, false);
                                        hasUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepingFiles && cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdates = true;
                                }
                                state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && ((!playingThisPlaylist) || (!isCurrentItem))) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    hasUpdates = true;
                                }
                            }

                            if (playingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasUpdates = true;
                                } else if (audioService.isPaused()) {
                                    cache.setState(uri, CacheItem.CacheState.PAUSED);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; items that need no
                    // change continue, so hasUpdates turns true only after a change.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (cache.hasEntry(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (keepingFiles && cachedFileExists(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepingFiles && cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setAvailable(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasUpdates = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return hasUpdates;
        }

        @Override
        protected void onPostExecute(final Boolean hasUpdates) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && hasUpdates) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
