/*
 * Shows a podcast episode list in a RecyclerView and drives its playback and downloads through two
 * bound services, AudioService and AudioCacheService. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable allows it, requested from
 * Podcast18269_PlaylistManager and received later through a local broadcast. onCreate must run
 * first, because it creates the list view and the LocalBroadcastManager that onStart uses to
 * register four receivers; onStop undoes those binds and registrations. Context-menu and
 * options-menu choices become bound-service calls or service intents, CacheSyncTask checks cache
 * entries against files on disk in the background, and managed dialogs show per-track info.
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

/**
 * The activity passes itself to PlaylistAdapter three times, as item click, context-menu and cache
 * listener. In every context-menu entry built here, the group id picks the action and the item id
 * carries the track position.
 */
public class Podcast18269 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * A value of -1 means not yet resolved. onCreate resolves it once through ActivityIdResolver,
     * and both share paths turn it into a name when a track yields no share text.
     */
    int shareFallbackId = -1;

    /**
     * The item id used by entries that carry no track position. onContextItemSelected passes such
     * entries straight to the superclass.
     */
    private static final int MENU_UNDEFINED = -1;
    /**
     * Group ids chosen in onContextItemSelected. They only need to differ from one another, since
     * the position travels separately in the item id.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_OVER = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_INFO = 6;

    /**
     * Codes 1 to 3 pick the ringtone kind and also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell the kind from the code. Code 50 is the
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Keys in the activity's own preferences written by saveListPosition. restoreListPosition
     * reads back only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";

    private static final String TAG = "Podcast";

    /**
     * Static, so it is shared by all instances. In onCreateItemContextMenu it gates the Download
     * and Download-and-play entries for remote, uncached tracks.
     */
    private static boolean downloadEnabled;

    /**
     * The list on screen. When the service already holds the same playlist, playbackConnection
     * replaces this with the service's own instance, so both then share one object.
     */
    private Playlist playlist;
    private CacheSnapshot cacheList;
    private int toolbarColor;

    /**
     * The last playback error shown in the title view. It is kept here so onSaveInstanceState can
     * carry it across recreation.
     */
    private String statusText;

    /**
     * The uri of the last live stream whose info lookup gave no usable ShoutcastInfo. While a
     * request's uri matches it, isNewHtml returns false and the info dialog is built without
     * starting a new StreamInfoTask. Saved across recreation.
     */
    volatile String lastErrorHtml;
    /**
     * The info task in flight. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    MetadataTask currentTask;
    /**
     * The track whose info is being fetched. The info menu sets it before showDialog, and
     * onPrepareDialog reads it to pick the task. It is parcelled into the saved state while a
     * fetch is in progress.
     */
    AudioItem pendingItem;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It decides whether
     * onPrepareDialog fills the dialog, whether the scroll offset is saved, and whether onCreate
     * asks for a playlist with maximum age 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description. It is read back through a post in
     * onPrepareDialog, so it is applied after layout.
     */
    int trackInfoScrollY;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBinding is true from the bindService call until onStop unbinds; serviceBound turns
     * true on connection. Together they stop onStart from binding twice and let onStop unbind only
     * when a bind was issued.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The pending ringtone request, with -1 meaning none. It is kept in fields because the
     * write-settings screen, the rationale dialog and the permission prompt all return through
     * separate callbacks. Each path clears it when it ends.
     */
    private int permissionRingtoneType = -1;
    private int permissionTrackIndex = -1;

    /**
     * These start false. Each one gates a context-menu entry or its handler, and canShareMenu
     * decides whether the share item stays in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean canShareMenu = false;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then expands the refresh item. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the service and the list are ready. Either
     * onServiceConnected or refreshList consumes it.
     */
    private boolean playFirstPending;
    /**
     * The next visibility the blink timer applies to the time label.
     */
    private boolean blinkOn = false;
    /**
     * The track index from the launch intent's AutoPlayTrack extra, read only on first creation. A
     * value of -1 means there is no request, and it resets to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Created while the activity is being built, so its posts run on that thread. showTrackInfo
     * and the info-error paths use it to move dialog and toast work there.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync is kept. startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast18269_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared parentChecker whether this activity's parent can be reached, under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the banner into contentAdLayout again once the superclass has finished its delayed ad
     * step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adFrame);
    }

    /**
     * A swatch of -1 means no colour was found; the previous toolbarColor is then kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int illuminatedColor) {
        if (swatchColor == -1) {
            return;
        }
        toolbarColor = swatchColor;
    }

    /**
     * Resolves the shuffle mode in this order: the playlist's own mode, then the bound service's
     * mode, then SEQUENTIAL when neither exists. PlaylistManagerReceiver calls it before replacing
     * playlist, so the old list's mode carries over.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Gives "podcast_event", the lower-cased TAG with a suffix.
     */
    private static String getEventName() {
        return TAG.toLowerCase() + "_event";
    }

    private int pendingFlagsMask = -536870913;
    private int pendingFlagsMask2 = -536870913;

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. Callers pass a fresh
     * requestCode, because the platform treats PendingIntents whose intents differ only in extras
     * as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        PendingIntent pendingIntent = null;
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        }
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService that names the track index, player type 2, the
     * playlist id when there is a list, the manager prefix and a non-empty title. It also carries
     * a PendingIntent that, when sent, starts the playlist manager's load of
     * Podcast18269_playlist.json.
     */
    static private Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast18269_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        Intent loadIntent = Podcast18269_PlaylistManager.createLoadIntent(context, "Podcast18269_playlist.json");
        // RequestCodes.next gives this nested PendingIntent its own request code, so it is not
        // merged with earlier load intents.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text. With a title, the album, artist and date follow in parentheses, each
     * only when non-empty, and then the uri. For example, title Episode 1 with no album, artist
     * Host and a parseable year gives Episode 1 (Host, <short date>) <uri>. Without a title the
     * uri alone is used, and a null item gives empty text. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A part counts only when it is non-null and non-empty, so an empty album string
                // is skipped just like a missing one.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // present. With all three empty, title Ep 2 and uri u give Ep 2 u.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // With an album, the artist and the date follow it after comma separators. For
                    // example, title Ep 2, album Show, artist Host and no year give Ep 2 (Show,
                    // Host).
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Without an album the artist comes first, so no leading comma appears: Ep
                        // 2 (Host, <date>).
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            // With only a year, the formatted date stands alone in the
                            // parentheses, again without a comma.
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + item.uri;
            } else {
                // A track without a title is shared by its uri alone. A null or empty uri leaves
                // the text empty, and the method then returns the empty string.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles AudioService broadcasts. Every action is ignored unless the service currently holds
     * this activity's playlist, so playback of another list does not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistPlaying = isPlayingPlaylist();
            if (!playlistPlaying) {
                return;
            }
            // A state change redraws every row, so the rows reflect the service's new playback
            // state.
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and the time label to the reported position. It is skipped
                // while the seek bar is detached, which is the state onStop leaves it in.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // The error stays in the title view and in statusText until another status
                // replaces it.
                String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so it is saved even when the view cannot be found.
     * The view is looked up lazily, because onStop and playTrack null titleView.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Most actions redraw the list, since the rows show
     * cache state through the adapter.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast18269.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18269_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast18269.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns false for a null url or for the uri stored in lastErrorHtml. For example, with
     * lastErrorHtml set to stream A, a request for A is not new and one for stream B is.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastErrorHtml));
    }

    /**
     * Checks this playlist's cache entries against the disk and the player in the background, and
     * returns whether any entry changed. It copies the three activity fields into locals first, so
     * later reassignments on the main thread cannot swap objects in the middle of the loop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            final Playlist playlist = Podcast18269.this.playlist;
            final AudioCacheService audioCacheService = Podcast18269.this.audioCacheService;
            final AudioService audioService = Podcast18269.this.audioService;
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // means no redraw.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null && audioCacheService == null) {

                }
                return false;
            }
            // When external storage is unavailable, no file can be confirmed. Every available
            // entry is then marked unavailable, and every unavailable DOWNLOADED entry is reset to
            // NONE.
            boolean checkMedia = StorageUtils.isExternalStorageAvailable();
            // Decides whether QUEUED entries are resubmitted for download in this pass.
            boolean checkMediaSpace = StorageUtils.isDownloadAllowed();
            boolean updatedList = false;

            if (audioService != null) {
                // True when the service is playing this playlist. The current item is looked up
                // only then.
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem audioItem;
                if (playlistPlaying) {
                    audioItem = audioService.getCurrentItem();
                } else {
                    // When another playlist plays, the comparison item is AudioItem.empty().
                    // playingPlaylistTrack is only read together with playlistPlaying, so no track
                    // of this list is treated as current.
                    audioItem = AudioItem.empty();
                }
                int trackCount = playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                    // Checked once per track, so a cancellation from startCacheSync or onStop ends
                    // the loop early. Changes already made to earlier tracks stay.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String uri = item.uri;
                        boolean playingPlaylistTrack = item.isSameAs(audioItem);
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A downloaded flag survives only while its local file exists. A null
                            // or empty fileName counts as a missing file.
                            if (cacheItem.available) {
                                boolean isDownloaded = false;
                                if (checkMedia) {
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localFilename = cacheItem.fileName;
                                            String filePath = audioCacheService.getFilePath(localFilename);
                                            File localFileObject = new File(filePath);
                                            if (localFileObject.exists()) {
                                                isDownloaded = true;
                                            }
                                        }
                                    }
                                }
                                if (!isDownloaded) {
                                    audioCacheService.setAvailable(uri, false);
                                    updatedList = true;
                                }
                            } else {
                                // An unavailable entry still marked DOWNLOADED is made available
                                // again when its file exists, and otherwise is reset to NONE. Both
                                // outcomes count as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (checkMedia) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String localFilename = cacheItem.fileName;
                                                String filePath = audioCacheService.getFilePath(localFilename);
                                                File localFileObject = new File(filePath);
                                                if (localFileObject.exists()) {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isDownloaded) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED remote track is resubmitted with download(uri, false) when
                            // downloading is allowed. Live streams are left queued.
                            if (checkMediaSpace && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistPlaying || !playingPlaylistTrack) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }
                        }
                        // For the current track the entry follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, unchanged otherwise. This
                        // step runs whether or not the uri had a cache entry.
                        if (playlistPlaying && playingPlaylistTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updatedList = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updatedList = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound AudioService only the file checks run, and playback states are
                // left alone.
                int trackCount = playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                boolean isDownloaded = false;
                                if (checkMedia) {
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localFilename = cacheItem.fileName;
                                            String filePath = audioCacheService.getFilePath(localFilename);
                                            File localFileObject = new File(filePath);
                                            if (localFileObject.exists()) {
                                                isDownloaded = true;
                                            }
                                        }
                                    }
                                }
                                if (!isDownloaded) {
                                    audioCacheService.setAvailable(uri, false);
                                    updatedList = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (checkMedia) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String localFilename = cacheItem.fileName;
                                                String filePath = audioCacheService.getFilePath(localFilename);
                                                File localFileObject = new File(filePath);
                                                if (localFileObject.exists()) {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isDownloaded) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                            }
                        }
                    }
                }
            }
            return updatedList;
        }

        @Override
        protected void onPostExecute(Boolean updatedList) {
            // The result of a cancelled task is dropped. Otherwise the list is redrawn only when
            // something changed.
            if (!isCancelled()) {
                if (updatedList) {
                    if (trackList != null) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * The first step of setting a ringtone when the app may not write system settings. It stores
     * the request and asks through a dialog. OK opens the system write-settings screen for this
     * package, whose result comes back to onActivityResult under code 50; any other answer, or a
     * cancel, clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRingtoneType = ringtoneType;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRingtoneType = -1;
                permissionTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRingtoneType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Cancelling the dialog goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The second step, which needs WRITE_EXTERNAL_STORAGE. Without it, the storage permission is
     * requested, after a rationale dialog when the platform asks for one, using ringtoneType as
     * the request code, so onRequestPermissionsResult gets the kind from the code and the index
     * from the field. With it, the kind maps to a RingtoneManager type; for example
     * PERMISSION_NOTIFICATION_SOUND, 2, becomes TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        permissionRingtoneType = ringtoneType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRingtoneType = -1;
                        permissionTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time; it holds the same kind that was
                                // stored on entry.
                                ActivityCompat.requestPermissions(Podcast18269.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRingtoneType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is cleared after a direct run, and also when ringtoneType matched no
            // case.
            permissionRingtoneType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * After the write-settings screen returns, the grant is checked again with canWriteSettings
     * rather than taken from resultCode. A pending request then moves on to the storage-permission
     * step. Every request code is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRingtoneType != -1 && permissionTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRingtoneType, permissionTrackIndex);
                    }
                } else {
                    permissionRingtoneType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code gives the ringtone kind. An empty grantResults counts as a denial. The
     * pending request is cleared on every path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRingtoneType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Registered in onStart for SetRingtoneService's result broadcasts. Neither action has a
     * handler body yet.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // preservePlaying is true when the service holds no playlist or holds the same
                // playlist, and false when no service is bound or it plays another list. For
                // example, with a bound service whose playlist is null, it stays true.
                boolean preservePlaying = true;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                            preservePlaying = false;
                        }
                    }
                } else {
                    preservePlaying = false;
                }

                // Repeat comes from the mode stored by setRepeatMode; shuffle from getPlayOrder.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode oldShuffleMode = getPlayOrder();

                // The order matters here. Repeat and shuffle were read before this assignment, so
                // getPlayOrder still saw the old list; they are then copied onto the loaded one
                // before it is handed to the service.
                Playlist loadedPlaylist = Podcast18269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // After the merge the list is shown and saved. The EXPANDED branch below does
                    // not save, because expandPlaylist already sends SAVE_AFTER_EXPANDING true
                    // with its request.
                    mergePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (preservePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preservePlaying = true;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                            preservePlaying = false;
                        }
                    }
                } else {
                    preservePlaying = false;
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode oldShuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast18269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    mergePlaylist(playlist);

                    refreshList();

                    if (preservePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Collapses the refresh spinner whether or not a playlist came back.
                hideRefreshMenu();
            } else if ("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is turned back into a PlaylistStatus by name, and only
                // ERROR_EXPANDING collapses the spinner. As with any enum valueOf, an unknown name
                // throws IllegalArgumentException.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track the service is currently on.
    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service holds no list, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers have already stored the new list in playlist, so this compares the
                // service's list with it. Carrying the index over is skipped when they are equal.
                if (!oldPlaylist.equals(playlist)) {
                    // When the service is on a different playlist, the method returns and leaves
                    // the service's list in place.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only while the track at that index is still the
                    // service's current item. Otherwise the playing item is looked up in the new
                    // list, first with indexOf and then by uri, so a re-fetched or reordered
                    // feed still lands on the playing episode. With no playing item the index is
                    // -1.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            index = newPlaylist.indexOf(playingTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new list takes over the service's playback
                // state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode screen for the tapped row and ignores negative positions. The playlist is
     * published through Podcast18269_PlaylistManager.setCurrentPlaylist before the launch, and the
     * launch goes through AdLoader.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast18269_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast18269_PlaylistManager.setCurrentPlaylist(playlist);
        LaunchRequest request = new LaunchRequest(this, intent);
        AdLoader.launch(this, request);
    }

    /**
     * Builds the long-press menu for one track, with the position as the item id of every entry.
     * The entries depend on whether the track is remote and uncached, on its cache state, and on
     * whether the service is playing this playlist. Without a bound cache service, only Info and
     * Share can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    boolean isPlaying;
                    // This branch covers remote, non-local tracks that are not cached yet; every
                    // other track goes to the else branch.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                        if (downloadEnabled) {
                            boolean canDownload = false;
                            if (audioCacheService != null) {
                                CacheItem.CacheState state = audioCacheService.getState(item.uri);
                                // Download is offered unless the track is QUEUED, DOWNLOADING,
                                // DOWNLOADED or PLAYING, and Download-and-play is also hidden
                                // while STREAMING. For example, NONE gives both entries and
                                // STREAMING gives only Download.
                                if (state != CacheItem.CacheState.QUEUED &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING) {
                                    canDownload = true;
                                }
                            }
                            if (canDownload) {
                                if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        boolean inCache = false;
                        CacheItem.CacheState state = null;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(item.uri);
                        }
                        // Cancel download appears only while the state is DOWNLOADING.
                        if (state == CacheItem.CacheState.DOWNLOADING) {
                            inCache = true;
                        }
                        if (inCache) {
                            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        boolean isStreamable = false;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(item.uri);
                            // Stream is offered in every state except STREAMING, DOWNLOADING,
                            // DOWNLOADED and PLAYING, so a QUEUED track can still be streamed.
                            if (state != CacheItem.CacheState.STREAMING &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING) {
                                isStreamable = true;
                            }
                        }
                        if (isStreamable) {
                            menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                        }

                        if (audioService != null) {
                            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        } else {
                            isPlaying = false;
                        }
                        // The selected track is the playlist's current index while the service
                        // plays this list. Pause needs the service to be playing, and Stop needs
                        // it playing or paused.
                        boolean isSelectedItem = isPlaying && playlist.isCurrent(position);
                        if (isSelectedItem && audioService.isPlaying()) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (isSelectedItem && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                            // Rewind appears for the selected track once the service position
                            // passes 0. For other tracks it appears when the cache has stored
                            // progress above 0.
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seekPos = audioCacheService.getProgress(item.uri);
                            if (seekPos > 0) {
                                menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (audioService != null) {
                            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        } else {
                            isPlaying = false;
                        }
                        boolean isSelectedItem = isPlaying && playlist.isCurrent(position);
                        // For cached or local tracks the menu reads playlist.state instead of
                        // asking the service. Play shows unless the track is selected and Playing,
                        // Pause shows for Playing or Preparing, and Stop shows unless the state is
                        // Stopped.
                        AudioService.PlaybackState playbackState = playlist.state;
                        if (!isSelectedItem || (playbackState != AudioService.PlaybackState.Playing)) {
                            menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                        }

                        if (isSelectedItem) {
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seekPos = audioCacheService.getProgress(item.uri);
                            if (seekPos > 0) {
                                menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete appears only for a track whose file is in the cache.
                        if (item != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                if (canShare) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position that onCreateItemContextMenu stored.
        int position = item.getItemId();
        if (position == MENU_UNDEFINED) {
            return super.onContextItemSelected(item);
        }
        boolean isPlaying = false;
        switch (item.getGroupId()) {
            // The three ringtone kinds follow the same path: first the write-settings grant, then
            // the storage permission, and then setAsRingtone.
            case MENU_GROUP_SET_AS_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                }
                break;
            // The share text comes from describeTrack. When it is empty, the fallback names the
            // activity resolved in onCreate inside the listening_to string.
            case MENU_GROUP_SHARE:
                if (canShare) {
                    AudioItem currentItem = null;
                    Intent intent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String shareString = describeTrack(currentItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, ActivityIdResolver.getName(this, shareFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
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
            // Builds a PendingIntent that plays this track, and asks the cache to download the
            // file and fire that intent when done. The bound service is called directly; otherwise
            // a DOWNLOAD intent with the AUTOPLAY extras starts the service unbound. Live streams
            // and non-remote tracks are skipped.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                            FirebaseTracker.logEvent(TAG, "Play", "Podcast18269");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same split as above without autoplay: a direct call when the cache service is bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play share one path, and playTrack decides the rest from the service and
            // the cache progress.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(position);
                {
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent(TAG, "Play", "Podcast18269");
                }
                break;
            // Pause and Stop act only when the service holds this playlist and the position is its
            // current track. The service is marked active with player type 2 before the action
            // intent is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null) {
                    isPlaying = false;
                    if (playlist != null) {
                        isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlaying = isPlaying && playlist.isCurrent(position);
                    }
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null) {
                    isPlaying = false;
                    if (playlist != null) {
                        isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlaying = isPlaying && playlist.isCurrent(position);
                    }
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track this seeks to 0 and clears the stored progress. For any other
            // track only the stored progress is reset, and playTrack later reads it as the SEEK_TO
            // value. The list is redrawn in either case.
            case MENU_GROUP_START_OVER:
                if (audioService != null && playlist != null) {
                    isPlaying = false;
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrent(position);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        isPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the service is bound, otherwise through a
            // DELETE intent.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Only stores the track and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Unknown groups go to the superclass; the handled groups return true even when a
            // guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the default play mode on every start.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding is set before bindService, so a second onStart or playTrack does not bind
        // again before the connection callback arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is still bound, the same two cache files are selected and preloaded again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast18269_cache.dat");
        }

        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next onStart registers it again.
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

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.broadcast.ERROR");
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

        // An expandable playlist is saved on stop, unless the manager is still saving or expanding
        // it.
        if (playlistExpandable && !Podcast18269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled before the unbinds, because it reads both services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops its cache reference before the unbind. The save request goes out while
        // audioCacheService still holds the bound instance, and only then is the field cleared.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        // These views are looked up again later; showStatusText and setCurrentTimeText do so
        // lazily.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * On connection the service is read from ServiceBinder. An empty or missing service playlist
     * receives this one; the same playlist is adopted from the service, so the activity and the
     * service share one object. With no playlist yet, for example while an expandable list loads,
     * only the menu is refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    boolean merged = playlist.isSamePlaylist(serviceList);

                    if (merged) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A sync starts on every connection, since playback states in the cache depend on
                // the service.
                startCacheSync();

                // A track requested by the launching intent takes priority over playing the first
                // track. Both are consumed here, so refreshList does not start them again. As
                // there, it plays only if the player is stopped, or paused on another playlist.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the current-track
            // item.
            Podcast18269.this.supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the service reference is kept.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects and preloads the two cache files that AudioCacheServiceReceiver checks for. It marks
     * the audio service active when it plays this list, gives the adapter the cache, and starts a
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast18269_cache.dat");
            if (audioService != null && playlist != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (samePlaylist) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        // Clears the adapter's cache so rows stop reading from the disconnected service.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the time label's visibility. blinkOn starts false, so the first run hides the
     * label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time label; a position of -1 shows 0:00.
     * It posts itself again after 1000 ms only while the service is playing, so updates stop when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(Podcast18269.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * AsyncTask instances run once, so each sync needs a new task. The old one is cancelled with
     * interruption first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Looks up time_current lazily, because the label may not be found before the layout has it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and play state on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is in flight, and onCreate uses its
        // presence to tell that a fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVE_LAST_BAD7_HTML, lastErrorHtml);

        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing and its view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVE_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED status leads to a new expansion and
        // SAVED to a load with a maximum age of 86400000 ms, which is 24 hours.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast18269_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the info task and drops references before the superclass tears the activity
        // down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18269_activity_title);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Resolved once per instance and reused by both share paths.
        if (shareFallbackId == -1) {
            shareFallbackId = ActivityIdResolver.resolve(this);
        }

        boolean restoredGettingInfo = false;

        // Restores the dialog, status and refresh state. A restored pendingItem marks a fetch that
        // was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation, so recreation after a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is already loading or expanding this playlist, no new request is sent;
        // the result arrives through PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Podcast18269_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // Whether the track types and files mark the playlist as expandable decides between
            // loading it through the manager and building it here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18269_track_types, R.array.Podcast18269_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;
                // The maximum age is 86400000 ms, 24 hours, normally, and 0 when the info dialog
                // was showing or its fetch was pending at recreation.
                long maxAgeMillis = (!showingTrackInfo && !restoredGettingInfo ? 86400000L : 0L);
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the current shuffle mode and repeat OFF, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast18269/podcast_playlist_23";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast18269_track_files, R.array.Podcast18269_track_titles, R.array.Podcast18269_track_descriptions, R.array.Podcast18269_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getPlayOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18269_Episode";
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On first creation while the manager is busy, the expandable flag is worked out
            // again; on recreation it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18269_track_types, R.array.Podcast18269_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean isExpanding = Podcast18269_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                updateRefreshMenu();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adFrame);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Sends a LOAD request for Podcast18269_playlist.json with the given maximum age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void startPlaylistLoad(long millis) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.LOAD", null,
                this, Podcast18269_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18269_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(loadIntent);
    }

    /**
     * Marks the track as current and gets its item through the adapter, so it needs refreshList to
     * have set an adapter. Without a bound service the method does nothing beyond that. Otherwise
     * the service gets the list and a play intent with the track index and, when the cache has
     * progress of 0 or more, a SEEK_TO value.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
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
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);

                // titleView is dropped so the next status lookup finds the view again.
                titleView = null;
                // Binds again when the connection was lost, using the play intent; serviceBinding
                // is set first, as in onStart.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }

            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE.
     * PlaylistManagerReceiver reads it back with RepeatMode.valueOf. One Toast is reused, so fast
     * taps replace its text instead of stacking toasts.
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
     * Runs its checks in order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony when the type is a ringtone. A failed check shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unable = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. The
     * callers in this class pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Publishes an empty list shell with this playlist's name, source, modes and detail class,
     * then asks the manager to expand it from the four resource arrays and save the result. The
     * spinner starts here, and PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast18269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast18269/podcast_playlist_23";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast18269_Episode";
        Podcast18269_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18269_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18269_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18269_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18269_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18269_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter once and later only swaps its playlist and cache, then restores the
     * scroll position. A pending auto-play runs only when the service is bound and is stopped, or
     * paused on another playlist; without a service the request stays pending for
     * playbackConnection.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18269));
        } else {
            PlaylistAdapter currentAdapter = (PlaylistAdapter)trackList.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    currentAdapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over playFirstPending, and both are cleared even when the player
            // state blocked playback.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When canShareMenu is set, share is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (canShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while refresh is needed. A spinner requested earlier
        // through progressWhenReady starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshMenu() {
        boolean setNeeded = true;
        if (refreshMenuItem != null) {
            setNeeded = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = setNeeded;
    }

    /**
     * Collapses the spinner and clears any pending request for it.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only while the service plays this playlist and it has a current
        // index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (samePlaylist) {
                    if (currentTrackIndex != -1) {
                        visible = true;
                    }
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so the item goes on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Opens the episode screen for the current track of this playlist. When the service is
            // playing another list or no track is current, a toast says so and the item still
            // counts as handled.
            case R.id.goto_current_track: {
                boolean samePlaylist = false;
                boolean canGoToTrack = false;
                if (playlist != null && audioService != null) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (samePlaylist) {
                        if (currentTrackIndex != -1) {
                            canGoToTrack = true;
                            Intent returnIntent = new Intent(this, Podcast18269_Episode.class);
                            returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            returnIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                            Podcast18269_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(returnIntent);
                            handled = true;
                        }
                    }
                }
                if (!canGoToTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            // While the service has a current track, the text is its now-playing title, unless
            // that equals no_track, plus the item's uri. For example, Ep 3 and u give
            // listening_to(Ep 3) + " " + u. Otherwise describeTrack is used on the playlist's
            // current item, with the activity name as the last fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            String info;
                            info = describeTrack(playlist.getCurrentItem());
                            shareText = info;
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIdResolver.getName(this, shareFallbackId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt by expansion.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                {
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent(TAG, "Refresh", "Podcast18269");
                }
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Posts to mainHandler, so the dialog work runs on that thread whichever thread the info
     * listener calls from. The task and pending item are cleared first, so the progress dialog's
     * cancel listener cannot cancel a finished task. Artist, album and year are blanked, which
     * hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference. A real result adds two line
                    // separators and the song title to the track title, when the song title is
                    // non-empty, and builds the stats block line by line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator;
                            trackInfoTitle += lineSeparator;
                            trackInfoTitle += info.getSongTitle();
                        }
                        int status = info.status;
                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcast += getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no info is remembered, so the next request for the
                    // same uri goes straight to the dialog.
                    if (item.type.isLiveStream() && isNewHtml(item.uri) && (info == null || info == ShoutcastInfo.empty())) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll. Both OK and cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog creates a fresh one. Without a running task, the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info view only while showingTrackInfo is set. Each section shows its
                // heading, divider line and text only when its text is non-empty, and otherwise
                // all three are hidden.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a post, after the
                                // description has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that fits the pending track. A new live stream uses
                // StreamInfoTask, while a stream already known to give no info goes straight to
                // the dialog. Assets use AssetInfoTask, and any other track uses RemoteInfoTask.
                // Each task reports to showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            });
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String fromUri = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // The asset path is the folder plus the uri, or the uri alone. For
                                // example, folder clips and uri a.mp3 give clips/a.mp3; a null or
                                // empty folder gives a.mp3.
                                String assetPath = folderName != null && !("".equals(folderName)) ? folderName + "/" + fromUri : fromUri;
                                AssetManager am = getAssets();
                                AssetFileDescriptor afd = am.openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Podcast18269.this, R.string.error_audio_file_not_found, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, and an error toast is
                    // posted.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast18269.this, R.string.error_unable_to_get_audio_item_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Stores the first completely visible row, with -1 meaning none is fully visible and saved as
     * 0. When there is a playlist, its state name and current index are stored too.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        String state = playlist.state.name();
                        editor.putString(PREF_PLAYER_STATE, state);
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service holds the same playlist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Below API 23 no grant is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean value = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        }
        return value;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Publishes the list through setCurrentPlaylist before sending SAVE for
     * Podcast18269_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast18269.PlaylistManager.action.SAVE", null,
                Podcast18269.this, Podcast18269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast18269_playlist.json");
        Podcast18269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play sends the playlist's current index, or 0 when there is no playlist, together with
        // player type 2.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                startService(intent);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                FirebaseTracker.logEvent(TAG, "Play", "Podcast18269");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service while it plays this list. Otherwise they
            // only move the list's current index and redraw, so nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. The new mode is set on playlist alone, and
            // the toast reports it.
            Playlist.ShuffleMode mode = getPlayOrder();
            Playlist.ShuffleMode newMode;
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = newMode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, the mode counts
            // as OFF, so the next step is ONE_TRACK, which setRepeatMode still sends to the
            // service and stores.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.RepeatMode newMode;
            String message;
            switch (mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, message);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, message);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, message);
                    break;
            }
        }
    }

}
