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
import android.graphics.Color;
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
 * Implements the click, item-click, context-menu and adapter listener interfaces itself, which is
 * why refreshList passes `this` three times when it builds the PlaylistAdapter.
 */
public class Podcast12322 extends MivorioActivity implements
    View.OnClickListener,
    ItemListeners.ItemClickListener,
    ItemListeners.ContextMenuListener,
    PlaylistAdapter.AdapterListener,
    PlaylistAdapter.AdapterCacheListener {

    /**
     * Id given to ActivityIdResolver.getName to name this screen in share text when no track label
     * can be built; this class never assigns it after initialisation, so it stays -1 here.
     */
    int defaultShareId = -1;

    //region Constants

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while a background metadata task for pendingTrack runs; showTrackInfo removes it and
     * then shows DIALOG_TRACK_INFO, so the two ids are always used in that order.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission prompt; each one also selects the RingtoneManager
     * sound type in setRingtoneWithPermission and onRequestPermissionsResult, so the three values
     * must stay distinct.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the ringtone request held in pendingPermissionRequest and pendingPermissionItem.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * One day: 24 hours times 60 minutes times 60 seconds times 1000 gives 86,400,000 ms. The
     * product is computed in int and fits well below the int limit of about 2.147 billion, so it
     * widens to long without overflow.
     */
    private static final long PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Context-menu group ids. Every entry added in onCreateItemContextMenu uses the playlist
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position back from getItemId.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_DETAILS = 6;
    /**
     * The two download groups are only offered for remote, non-local items the cache service does
     * not hold yet, and only while downloadEnabled is true.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM_ONLY = 14;
    /**
     * GROUP_START_AUDIO and GROUP_STREAM_ONLY share one case in onContextItemSelected and both end
     * in playTrack.
     */
    private static final int GROUP_START_AUDIO = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_AUDIO_STOP = 17;
    private static final int GROUP_REWIND = 18;
    /**
     * Offered only when the cache service reports the item's uri as cached; the handler deletes
     * through the bound service or, if it is gone, through a DELETE intent.
     */
    private static final int GROUP_DELETE = 19;

    /**
     * Static, so shared by every instance. While false, onCreateItemContextMenu offers no download
     * entries.
     */
    private static boolean downloadEnabled;

    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    //endregion

    //region Instance Data

    // Services
    private AudioService audioService;
    /**
     * Set in audioCacheConnection.onServiceConnected and nulled in onStop. Many paths check it
     * and, when it is null, start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested is set before bindService so a second onStart does not bind again before
     * the connection callback arrives; cacheBound is set only in that callback. onStop unbinds
     * when either flag is true and then clears both.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * Obtained in onCreate. All four receivers below are registered through it in onStart and
     * unregistered in onStop, so broadcasts reach this activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null exactly while it is unregistered; onStart registers only the
     * ones that are null and onStop nulls them after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * Last text put into the track-title view by setTrackTitleText; saved in onSaveInstanceState
     * and written back to the view in onCreate when not null.
     */
    private String statusText;

    // UI elements
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while the refresh menu item did not exist;
     * onCreateOptionsMenu starts the spinner once it finds the item. It is also saved across
     * rotation under StartProgressWhenActionReady.
     */
    private boolean refreshProgress;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the track type and file arrays. It decides whether
     * onCreate loads or builds the playlist, whether onStop saves it and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog state (for screen rotation save/restore)
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved in the bundle so
     * onPrepareDialog refills the dialog after rotation and onCreate loads the playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the info dialog; 0 after each new showTrackInfo, the
     * saved offset after rotation.
     */
    int trackInfoScrollY;
    /**
     * Dialog texts, set together in showTrackInfo and saved and restored one by one. In
     * onPrepareDialog a null or empty value hides that row's heading, line and text; the title
     * instead falls back to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog, and cleared when the fetch
     * finishes, fails or is cancelled; onSaveInstanceState parcels it and onCreate reads it back.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask currentTask;
    /**
     * Uri of the last live stream that was shown with no stream info. isNewHtml compares against
     * it, so asking again for the same stream shows empty info at once instead of starting another
     * StreamInfoTask.
     */
    volatile String lastHtml;

    // Permission handling
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    // Player mode
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept so setRepeatMode reuses one toast and only replaces its text, which stops repeated taps
     * from queuing a toast per tap.
     */
    private Toast toast = null;

    // SeekBar
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText the first time it is needed.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily in setTrackTitleText; onStop and playTrack set it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;

    // Handler and timers
    private final Handler uiHandler = new Handler();

    // Toggles the visibility of the current time view on each tick
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the view and flips the flag
                // to true; the second tick shows it again, and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while audio is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar unchanged, but the time text shows
                    // 0:00 instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts itself only while the service reports playing, so the loop ends
                        // by itself after a pause or stop and needs a new post to start again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // State flags
    private boolean retainingConfig;
    private boolean shareMenuEnabled = false;
    private boolean canShare = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Same pattern as the cache flags: audioBindRequested is set before bindService, audioBound
     * only in onServiceConnected, and onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * When true and no auto-play track is set, the next audio connection or refreshList plays
     * track 0 and clears it; onCreate always starts it at false.
     */
    private boolean pendingRefresh;
    private boolean blinkVisible = false;

    // Display info
    private int toolbarColor;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // Auto-play track from launch intent
    private int autoPlayTrack = -1;

    //endregion

    //region Lifecycle

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A white swatch is ignored, so toolbarColor keeps its previous value.
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Restores dialog and menu state from the bundle, then decides how the playlist is obtained.
     * If the manager service is not busy, an expandable list is requested from the saved JSON,
     * while a fixed list is built directly from resource arrays and shown at once. If the manager
     * is busy, only the menu flags are set and the spinner resumes while expanding. The ad banner
     * and display rotation are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12322_activity_title);

        // Setup RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo also becomes true when a fetch was in flight, even if no info
            // dialog was showing; both cases lead to a max age of 0 below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState; a missing key reads
            // as null, false or the given default.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start; after a rotation the bundle exists and
            // the track is not auto-played a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // While the manager reports it is loading or expanding, no second request is sent and
        // playlist stays null here; this method leaves the playlist to PlaylistManagerReceiver in
        // that case.
        if (!Podcast12322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12322_track_types, R.array.Podcast12322_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // Max age is 0 while track info is shown or being restored and 86,400,000 ms (one
                // day) otherwise; the value goes into the LOAD intent unchanged.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = PLAYLIST_AGE_MILLISECS;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable list: built at once from the four resource arrays. At this point
                // playlist is null and the audio service is not bound yet, so getPlaybackOrder
                // yields SEQUENTIAL; repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12322/podcast_playlist_13";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast12322_track_files, R.array.Podcast12322_track_titles, R.array.Podcast12322_track_descriptions, R.array.Podcast12322_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = RepeatModeOff();
                resourceExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12322_Episode";

                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags here; after rotation the values read from
            // the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12322_track_types, R.array.Podcast12322_track_files);
                needRefreshAction = playlistExpandable;
            }

            // No menu exists yet during onCreate, so startRefreshProgress only sets
            // refreshProgress, and onCreateOptionsMenu expands the refresh item later.
            if (Podcast12322_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers. Each step is guarded by its flag or a null check, so an onStart without a
     * matching onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!audioBound && !audioBindRequested)) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheBound && !cacheBindRequested)) {
            cacheBindRequested = true;

            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, until it stops or is stopped. The intent uses the application context.
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast12322_cache.dat");
        }

        // Each filter lists every action that its receiver's onReceive tests; an action left out
        // of a filter never reaches the receiver.
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key onCreate reads: the pending track (only when set), the last empty stream
     * uri, the dialog flag and texts, the menu flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows and its scroll
        // view exists; otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the first visible row on every pause lets refreshList scroll back to it when the
        // list is next rebuilt.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the stopped state: an EXPANDED status starts a fresh expand, a SAVED status
        // reloads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast12322_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long ageMilliSecs = PLAYLIST_AGE_MILLISECS;
                loadPlaylist(ageMilliSecs);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // stop during an expand does not overwrite its result.
        if (playlistExpandable) {
            if (!Podcast12322_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the services are released so its loop stops between items; the task
        // copied the service references when it started.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested as well, because bindService registers the
        // connection at once even before it connects.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's cache is cleared before audioCacheService is nulled below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The save is requested while the service reference is still set, before the unbind clears
        // it.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the lazy lookups find fresh views after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears refreshProgress, so a later onCreateOptionsMenu
        // does not start it again.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch and drops pendingTrack before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner load in onCreate is repeated here when the superclass reports a delayed ad
        // load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion

    //region UI Setup

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu, then prunes it: share stays only when shareMenuEnabled, refresh
        // only when needRefreshAction. Keeping refreshMenuItem lets startRefreshProgress and
        // stopRefreshProgress expand and collapse it later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            // A spinner requested before the menu existed is started now that the item is known.
            if (refreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the audio service holds this same playlist and
        // that playlist has a current index other than -1.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPos = playlist.getCurrentIndex();
                if (playingThis && currentPos != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that do nothing set it false so the superclass receives the
        // item.
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.share:
                // Share text priority: the service's now-playing text plus its current item's uri;
                // otherwise the label of this playlist's current item; otherwise a generic
                // "listening to" text naming this screen.
                String shareBody = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. For example,
                    // now-playing text "Ep 1" and item uri "ep1.mp3" give the listening_to text
                    // for "Ep 1", a space, then "ep1.mp3".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // buildTrackLabel already wraps the label in listening_to, and returns empty
                    // when the item has neither title nor uri, which falls through to the generic
                    // text.
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareBody = buildTrackLabel(currentItem);
                    }
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, ActivityIdResolver.getName(this, defaultShareId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                boolean canNavigate = false;
                // The episode screen gets only the index in its intent; the playlist itself is
                // published through the manager's static holder just before starting it.
                if (playlist != null && audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentPos = playlist.getCurrentIndex();
                    if (playingThis && currentPos != -1) {
                        intent = new Intent(this, Podcast12322_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentPos);
                        Podcast12322_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        canNavigate = true;
                    }
                }
                if (!canNavigate) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveScrollPosition();

                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast12322");

                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            // Repeat items apply only when a playlist exists; a null message means setRepeatMode
            // shows no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeOff = RepeatModeOff();
                    setRepeatMode(repeatModeOff, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeAll = RepeatModeAll();
                    setRepeatMode(repeatModeAll, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeSingle = RepeatModeSingle();
                    setRepeatMode(repeatModeSingle, null);
                } else {
                    handled = false;
                }
                break;

            // Stop is sent as an intent to the service's own class with the action the service
            // names.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        // Falls through to the superclass only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12322_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Same settings as the fixed-list branch in onCreate but with no tracks added from resources;
     * refreshPlaylist sends the resource array ids in the EXPAND intent instead.
     */
    private Playlist.PlaylistExpander obtainPlaylistExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12322/podcast_playlist_13";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = RepeatModeOff();
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12322_Episode";

        return expander;
    }

    //endregion

    //region Dialog

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The OK button and cancel both clear showingTrackInfo, so a later rotation does not
            // refill and show the dialog again.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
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
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The spinner's cancel stops the running task and calls removeDialog, so the next
                // showDialog builds a new dialog through onCreateDialog; nothing happens when no
                // task is set.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the superclass, which may return null for unknown ones.
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is about to show: for the spinner it starts the fetch
        // that matches the track type, for the info dialog it copies the saved texts into the
        // views.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams: a StreamInfoTask runs only for a uri different from lastHtml;
                    // asking again for the same uri gets empty info at once.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    showTrackInfo(track, info);
                                }
                            };

                            pendingTrack = track;
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }
                        };
                        pendingTrack = track;

                        // Bundled assets are opened inside the playlist folder when one is set,
                        // for example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                        // null or empty folder opens the uri as is.
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            currentTask = task;
                            try {
                                String assetPath = track.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String msg = getString(R.string.error_track_info_not_found, track.uri);
                                            Toast.makeText(Podcast12322.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Neither live nor asset: the uri goes to a RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(infoListener);
                            currentTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            case DIALOG_TRACK_INFO:
                // Each optional row (heading, line and text) is shown only when its text is
                // non-empty and hidden with GONE otherwise; missing views are skipped one by one.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll is applied after the new text is laid out;
                            // trackInfoScrollY is 0 after a fresh showTrackInfo and the saved
                            // offset after rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    //endregion

    //region Click Handlers

    @Override
    public void onClick(View v) {
        // Dispatches the player buttons by view id; a null view or an unknown id does nothing.
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                Intent intent;
                if (audioService != null) {
                    // The service gets this playlist before the play intent, and the intent
                    // carries the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast12322");
                }
            } else if (buttonId == R.id.pause) {
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                Intent intent;
                // When the service plays this playlist, previous and next go to the service;
                // otherwise they only move this playlist's cursor and redraw the rows, so nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (buttonId == R.id.next) {
                Intent intent;
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    Playlist.AdvanceMode advanceMode = Playlist.AdvanceMode.MANUAL;
                    playlist.next(advanceMode);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; the new mode
                // is stored on the playlist when one exists, and the toast shows either way.
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                String message = mode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or it has no mode.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatModeOff();
                String message = null;
                switch (mode) {
                    case OFF:
                        Playlist.RepeatMode repeatModeSingle = RepeatModeSingle();
                        String messageRepeatSingle = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatModeSingle, messageRepeatSingle);
                        break;
                    case ONE_TRACK:
                        Playlist.RepeatMode repeatModeAll = RepeatModeAll();
                        String messageRepeatAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatModeAll, messageRepeatAll);
                        break;
                    case ALL_TRACKS:
                        Playlist.RepeatMode repeatModeOff = RepeatModeOff();
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatModeOff, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE for
     * getSavedRepeatMode to reapply on each playlist load, and shows a non-empty message in the
     * shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode playbackRepeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(playbackRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = playbackRepeat;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playbackRepeat.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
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

    //endregion

    //region Context Menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist gives no entries at all. Every entry added below
        // uses the position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = null;
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The details entry needs the item; without it only a generic header is set.
                menu.add(GROUP_SHOW_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the details and share entries can appear.
            if (audioCacheService != null) {
                boolean isPlayingThis = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlayingThis = true;
                }
                // True only when the service holds this playlist and the clicked row is its
                // current track.
                boolean canStartAudio = isPlayingThis && playlist.isCurrent(position);

                // Remote, non-local items the cache does not hold get download, cancel and stream
                // entries; every other item falls to the play and delete branch below.
                if ((item != null && (item.isRemote() && !item.isLocalFile())) && !(audioCacheService.isCached(item.uri))) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        boolean notDownloading = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState currentCacheState = audioCacheService.getState(uri);
                            // Download entries are hidden while the entry is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING; download-and-play is also hidden while
                            // STREAMING.
                            notDownloading = !((currentCacheState == CacheItem.CacheState.QUEUED || currentCacheState == CacheItem.CacheState.DOWNLOADING || currentCacheState == CacheItem.CacheState.DOWNLOADED || currentCacheState == CacheItem.CacheState.PLAYING));
                        }

                        if (notDownloading) {
                            if (!(audioCacheService.getState(item.uri) == CacheItem.CacheState.STREAMING)) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = false;
                    String itemUri = item.uri;
                    if (audioCacheService != null) {
                        // Cancel appears only while the entry is DOWNLOADING.
                        isDownloading = audioCacheService.getState(itemUri) == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (isDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStream = false;
                    String streamUri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState streamCacheState = audioCacheService.getState(streamUri);
                        // Stream is hidden while the entry is STREAMING, DOWNLOADING, DOWNLOADED
                        // or PLAYING.
                        showStream = !((streamCacheState == CacheItem.CacheState.STREAMING || streamCacheState == CacheItem.CacheState.DOWNLOADING || streamCacheState == CacheItem.CacheState.DOWNLOADED || streamCacheState == CacheItem.CacheState.PLAYING));
                    }

                    if (showStream) {
                        menu.add(GROUP_STREAM_ONLY, position, 0, R.string.audio_context_menu_stream);
                    }

                    // For the current track, pause needs the service playing; stop needs it
                    // playing or paused, and rewind additionally needs a position above 0.
                    if (canStartAudio && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (canStartAudio && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);
                        boolean hasProgressToReset = audioService != null && audioService.getPosition() > 0;
                        if (hasProgressToReset) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For any other track rewind appears when the cache holds saved progress
                        // above 0 for its uri.
                        boolean hasRewindProgress = false;
                        int savedPosition = audioCacheService.getProgress(item.uri);
                        if (savedPosition > 0) {
                            hasRewindProgress = true;
                        }

                        if (hasRewindProgress) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    canStartAudio = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        canStartAudio = true;
                    }
                    if (canStartAudio && playlist.isCurrent(position)) {
                        canStartAudio = true;
                    } else {
                        canStartAudio = false;
                    }

                    // In this branch the state comes from the playlist's state field, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlaybackState playbackState = playlist.state;

                    // Play is offered unless this exact track is the service's current one and the
                    // state is Playing.
                    if (!(canStartAudio && playbackState == AudioService.PlaybackState.Playing)) {
                        menu.add(GROUP_START_AUDIO, position, 0, R.string.audio_context_menu_play);
                    }
                    if (canStartAudio) {
                        // Pause for the current track while Playing or Preparing, stop for any
                        // state but Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        boolean hasProgressToReset = audioService != null && audioService.getPosition() > 0;
                        if (hasProgressToReset) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean hasRewindProgress = false;
                        int savedPosition = audioCacheService.getProgress(item.uri);
                        if (savedPosition > 0) {
                            hasRewindProgress = true;
                        }
                        if (hasRewindProgress) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    boolean hasDeleteOption = false;
                    // Delete appears only when the cache reports the uri as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        hasDeleteOption = true;
                    }
                    if (hasDeleteOption) {
                        menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; an id of -1 goes
        // straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_SHARE:
                    if (canShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            String message = null;
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with neither title nor uri yields an empty label, and
                                // the generic text naming this screen is shared instead.
                                message = buildTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityIdResolver.getName(this, defaultShareId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_SHOW_DETAILS:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingTrack is set before showDialog so onPrepareDialog finds the
                            // track and starts the fetch.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_START_AUDIO:
                case GROUP_STREAM_ONLY:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast12322");
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            // Live streams are never downloaded; such a selection does nothing.
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code per pending intent keeps a later download
                                // from getting an earlier PendingIntent back, which would happen
                                // with flags 0 and an equal intent and code.
                                int offsetCode = RequestCodes.next();
                                PendingIntent pendingIntent = Podcast12322.createPlayPendingIntent(this, playlist, position, audioItem.title, offsetCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // With the cache bound, the download is requested
                                        // directly; otherwise an intent to the cache service
                                        // carries the uri, autoplay true and the play pending
                                        // intent.
                                        audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast12322");
                                } else {
                                    String message = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isPlayingThis = true;
                        }
                        boolean canStartAudio = isPlayingThis && playlist.isCurrent(position);
                        // Pause and stop act only when the clicked row is the service's current
                        // track in this playlist; other rows do nothing.
                        if (canStartAudio) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_AUDIO_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isPlayingThis = true;
                        }
                        boolean canStartAudio = isPlayingThis && playlist.isCurrent(position);
                        if (canStartAudio) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-only applies to remote, non-live items and goes through the
                        // bound cache or a DOWNLOAD intent with autoplay false.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isPlayingThis = true;
                        }
                        boolean canStartAudio = isPlayingThis && playlist.isCurrent(position);
                        boolean needUpdate = false;
                        // For the current track the service seeks to 0 and the saved progress is
                        // cleared; for other rows only the saved progress is reset, which needs
                        // the bound cache.
                        if (canStartAudio) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            int seekPosition = 0;
                            audioService.seekTo(seekPosition);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, seekPosition);
                            }
                            needUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                int seekPosition = 0;
                                audioCacheService.setProgress(uri, seekPosition);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_SET_RINGTONE:
                    if (canSetRingtone) {
                        // Without the system write-settings grant the user is first sent to the
                        // settings screen, and onActivityResult resumes the request from there.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case GROUP_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //endregion

    //region Permission Handling

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The request is stored before asking because the answer arrives later in
        // onActivityResult; a negative answer or cancel clears it.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's package.
                        Uri packageUri = Uri.parse("package:com.mivorio.dev430593.app473830");
                        intent.setData(packageUri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private void setRingtoneWithPermission(int type, int position) {
        // Records the request, then asks for storage permission when it is missing, with a
        // rationale dialog when the system advises one; when already granted it sets the sound at
        // once and clears the record.
        pendingPermissionRequest = type;
        pendingPermissionItem = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingPermissionRequest equals type here, so
                                // onRequestPermissionsResult maps the code back to the sound type.
                                ActivityCompat.requestPermissions(Podcast12322.this, permissions, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // A type other than the three codes sets nothing but still clears the pending state.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback carries only the code, so the position comes from pendingPermissionItem. A
        // denial or an empty result sets nothing, and every path clears the pending state
        // afterwards.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermissionItem;
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermissionItem;
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingPermissionItem;
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // The grant is checked again instead of using resultCode; on success the same
                // request restarts through setRingtoneWithPermission, which may now prompt for
                // storage permission.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Broadcast Receivers

    private CacheSyncTask cacheSyncTask;

    /**
     * Redraws on every cache status change and on downloads of uris in this playlist, toasts
     * deletions of this playlist's files and error messages, and restarts CacheSyncTask when
     * either cache file this activity selects has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateView = false;
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                updateView = true;
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // An index of -1 means the file belongs to another list, so the rows are not
                    // redrawn.
                    updateView = playlist.indexOfUri(uri) != -1;
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int position = playlist.indexOfUri(uri);
                    if (position != -1) {
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast12322.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two file names selected and preloaded in onStart and the cache
                // connection trigger a resync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12322_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    updateView = true;
                }

            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast12322.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (updateView) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is not playing this playlist.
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
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The message goes through setTrackTitleText, which also stores it in
                    // statusText so it survives rotation.
                    setTrackTitleText(message);
                }
            }
        }
    }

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
     * Installs playlists from the manager: LOADED and EXPANDED take its current playlist, apply
     * the saved repeat mode and current shuffle order, sync it to the audio service, redraw and
     * refresh the menu. NOT_LOADED falls back to an expand, and an ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThis = true;
                // The condition reads as `audioService == null || (getPlaylist() != null &&
                // !isSamePlaylist)`. It is false when no service is bound or the service holds a
                // different playlist. It is true when the service holds this playlist or has no
                // playlist yet. The check uses the playlist from before the replacement below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThis = false;
                }

                // Every load reapplies the saved repeat mode and takes the shuffle mode from
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The playlist comes from the manager's static holder, not from the intent.
                Playlist loadedPlaylist = Podcast12322_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshList so the new list's current index
                    // and state match the service when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is saved back at once; the expanded branch below does not
                    // save, because refreshPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is expanded from resources, which also starts
                // the spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast12322_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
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

    //endregion

    //region Audio Cache

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            audioBound = true;

            // An empty or missing service playlist is replaced by this one. A service already
            // holding this same playlist wins instead: its instance replaces the local one and the
            // adapter, so both share cursor and state. A different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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

                // Resyncs the cache now that the audio service can report the current track.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The launch auto-play track has priority over pendingRefresh; both are consumed
                // here, and refreshList does the same if it runs first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The goto item's visibility depends on the service, so the menu is rebuilt after
            // every connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent, the form downloadFile and the DOWNLOAD
     * intent take for autoplay.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        Intent intent = Podcast12322.createPlayIntent(context, playlist, position, title);
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        return pendingIntent;
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
        // Play intent for AudioService with the track index, the playlist id, the manager's
        // preference name and an optional title, plus a nested PendingIntent that loads
        // Podcast12322_playlist.json through the manager.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast12322_PlaylistManager.getPrefsName());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        Intent loadIntent = Podcast12322_PlaylistManager.createLoadIntent(context, "Podcast12322_playlist.json");
        // A second fresh request code, so this nested PendingIntent is not matched with one
        // created earlier.
        int requestCode = RequestCodes.next();
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, flags);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Selects audio_cache.dat and preloads Podcast12322_cache.dat, the same two names
            // whose LOADED broadcast restarts the sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast12322_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Hands the cache to the adapter; refreshList does the same when the adapter already
            // exists.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache reference; audioCacheService itself is nulled only in
            // onStop.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Brings cache entries in line with the files on disk and with the player state. It runs on a
     * background thread and reads this activity's fields, taking the cache and audio services once
     * at the start. The loop checks isCancelled on
     * every item, so the cancel in onStop stops it between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Service references are copied once into locals, so a null set by onStop mid-run does
            // not change this pass.
            final AudioCacheService audioCacheService = Podcast12322.this.audioCacheService;
            final AudioService audioService = Podcast12322.this.audioService;
            boolean changed = false;
            if ((playlist != null && audioCacheService != null)) {
                // With external storage unavailable no file counts as present, so every available
                // entry becomes unavailable and every DOWNLOADED entry drops to NONE.
                boolean keepOffline = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (playingThis) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An available entry whose file is missing becomes unavailable.
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (keepOffline) {
                                        String filename = null;
                                        if (audioCacheService != null && cacheItem != null) {
                                            filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = audioCacheService.getFilePath(filename);
                                                File file = new File(path);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOffline = false;
                                    if (keepOffline) {
                                        String filename = null;
                                        if (audioCacheService != null && cacheItem != null) {
                                            filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = audioCacheService.getFilePath(filename);
                                                File file = new File(path);
                                                if (file.exists()) {
                                                    isOffline = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isOffline) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState oldState = cacheItem.state;
                                // QUEUED entries start downloading again only when StorageUtils
                                // allows downloads and the item is a remote, non-live file.
                                if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                        if (!playingThis || !isCurrentTrack) {
                                            audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; other service states
                            // leave it unchanged.
                            if (playingThis) {
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only file availability is reconciled; no play
                    // states are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (keepOffline) {
                                        String filename = null;
                                        if (audioCacheService != null && cacheItem != null) {
                                            filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = audioCacheService.getFilePath(filename);
                                                File file = new File(path);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!(fileExists)) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOffline = false;
                                    if (keepOffline) {
                                        String filename = null;
                                        if (audioCacheService != null && cacheItem != null) {
                                            filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = audioCacheService.getFilePath(filename);
                                                File file = new File(path);
                                                if (file.exists()) {
                                                    isOffline = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isOffline) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService2 = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region Helper Methods

    private void setRingtone(int position, int type) {
        // Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and for the ringtone type a device with a phone. The first failing check shows a toast;
        // otherwise item, folder and type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds skip
                    // this check.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as available; otherwise only PHONE_TYPE_NONE means no
        // phone.
        if (telephonyService == null) {
            return true;
        }

        int phoneType = telephonyService.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlayingThisPlaylist() {
        boolean playingThis;

        if (audioService == null) {
            playingThis = false;
        } else if (playlist == null) {
            playingThis = false;
        } else {
            // False with no bound service or no playlist; otherwise the playlist decides through
            // isSamePlaylist.
            playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThis;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 the write-settings grant is implied, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private String getRingtoneTypeName(int type) {
        int typeId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(typeId);
        return result;
    }

    private Playlist.RepeatMode RepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.RepeatMode RepeatModeAll() {
        return Playlist.RepeatMode.ALL_TRACKS;
    }

    private Playlist.RepeatMode RepeatModeSingle() {
        return Playlist.RepeatMode.ONE_TRACK;
    }

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : RepeatModeOff();
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            // Takes the playlist's mode, else the service's, else SEQUENTIAL.
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.isLoggingEnabled();
                // At the call sites the field was just set to newPlaylist, so this compares the
                // service's list with the new one; when they are equal only the state is copied
                // below.
                if (!playing.equals(playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing over.
                    if (!playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when it still points at the
                    // service's current item; otherwise the new list is searched for that item,
                    // first with indexOf and then by uri.
                    int position = playing.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(playing.getItem(position), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            position = newPlaylist.indexOf(activeTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, so a fresh service always receives
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The cursor moves first; nothing else happens when the adapter has no item at that
            // position or the service is not bound.
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", position);

                if (audioCacheService != null) {
                    int offset = audioCacheService.getProgress(audioItem.uri);
                    // Saved progress of 0 is sent as well; only a negative value is left out.
                    if (offset >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", offset);
                    }
                }

                startService(intent);

                trackTitleView = null;

                // When not bound yet, the same play intent is also used to bind.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel; callers switch on the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void startRefreshProgress() {
        // With the menu item present the action view expands at once; otherwise the request waits
        // in refreshProgress for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Collapses the item if it exists and always clears the pending request.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // True only for the MEDIA_MOUNTED state; read-only media and other states count as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void loadPlaylist(long ageMilliSecs) {
        // Asks the manager to load Podcast12322_playlist.json no older than the given age and
        // returns at once; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.LOAD", null, this, Podcast12322_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12322_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);

        startService(intent);
    }

    private void refreshList() {
        PlaylistAdapter adapter;

        // Before onCreate finds the RecyclerView there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use; later calls only pass the current playlist and,
        // when bound, the cache.
        if (recyclerView.getAdapter() == null) {

            adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12322);


            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Scrolls back to the index saved by saveScrollPosition, or row 0 when none was saved.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playing = false;

            int currentIndex = -1;

            // Auto-play takes precedence over pendingRefresh; both are cleared whether or not
            // playback starts.
            if (autoPlayTrack >= 0) {
                currentIndex = autoPlayTrack;
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as `isStopped() || (isPaused() && !playing)`. So a stopped service
                // always gets the track, and a paused one only when it holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(currentIndex);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                currentIndex = 0;
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(currentIndex);
                }
                pendingRefresh = false;
            }
        }
    }

    private void refreshPlaylist() {
        // Publishes a fresh playlist without tracks through the manager's holder, then asks the
        // manager to expand it from the four resource arrays and save it to the JSON file. The
        // spinner starts at once and stops on PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
        // onStop.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12322_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = obtainPlaylistExpander();
        Playlist newPlaylist = playlistExpander.build();
        Podcast12322_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12322_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12322_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12322_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12322_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12322_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast12322.PlaylistManager.action.SAVE", null, this, Podcast12322_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12322_playlist.json");
        // The playlist goes through the manager's static holder, set here before the SAVE intent,
        // which carries only the file name.
        Podcast12322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastVisibleIndex = prefs.getInt("listIndex", 0);
            int scrollIndex = lastVisibleIndex;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible and the call
            // returns -1; the playlist's state name and current index are saved with it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            int lastVisibleIndex = index;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor state = prefs.edit();
                if (state != null) {
                    state.putInt("listIndex", lastVisibleIndex);
                    if (playlist != null) {
                        state.putString("playerState", playlist.state.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    state.commit();
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Called from the metadata listeners; the fetch state is cleared at once and the dialog
        // swap is posted to the UI thread.
        currentTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   removeDialog(DIALOG_GETTING_TRACK_INFO);
                                   String title;
                                   String shoutcast;
                                   // The check uses != against ShoutcastInfo.empty(), so only that
                                   // identical object counts as no info; null also counts.
                                   if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

                                       String lineSeparator = System.getProperty("line.separator");
                                       if (shoutcastInfo.getSongTitle().length() > 0) {
                                           // A non-empty song title is appended after two line
                                           // separators, for example "Station", a blank line, then
                                           // "Song".
                                           title = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                                       } else {
                                           title = audioItem.title;
                                       }

                                       // The status line reads online for any non-zero status and
                                       // offline for 0, followed by listener counts, peak, maximum
                                       // and bitrate on separate lines.
                                       shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                           lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                           lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                           lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                                   } else {
                                       title = audioItem.title;
                                       shoutcast = "";
                                   }
                                   trackInfoTitle = title;
                                   trackInfoShoutcast = shoutcast;
                                   // Artist, album and year are always emptied here, so
                                   // onPrepareDialog hides those rows.
                                   trackInfoArtist = "";
                                   trackInfoAlbum = "";
                                   trackInfoYear = "";
                                   trackInfoDescription = audioItem.description;
                                   trackInfoScrollY = 0;
                                   showingTrackInfo = true;
                                   showDialog(DIALOG_TRACK_INFO);
                                   // Remembers a live uri that produced no info, so the next
                                   // request for it shows empty info without another lookup.
                                   if (audioItem.type.isLiveStream() && isNewHtml(audioItem.uri)
                                           && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                                       lastHtml = audioItem.uri;
                                   }
                               }
                           }
            );
        }

    }

    /**
     * True only for a non-null uri that differs from lastHtml.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds "title (artist, album, date) uri" from the parts that are present. For example, "Ep
     * 1" with album "Show" and uri "ep1.mp3" gives "Ep 1 (Show) ep1.mp3". With no title only the
     * uri is used. With neither, the result is empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateString = audioItem.year;
                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showDate = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                if (dateString != null && dateString.length() > 0) {
                    showDate = true;
                }
                if (showArtist || showAlbum || showDate) {
                    String artistString = title + " (";
                    if (showArtist) {
                        artistString += artist;
                        if (showAlbum) {
                            artistString += ", " + album;
                        }
                        if (showDate) {
                            // Dates go through DateParser and are shown as a date with an
                            // abbreviated month in the device locale.
                            Date date = DateParser.parse(dateString);
                            artistString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (showAlbum) {
                        artistString += album;
                        if (showDate) {
                            Date date = DateParser.parse(dateString);
                            artistString += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (showDate) {
                        Date date = DateParser.parse(dateString);
                        artistString += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title = artistString + ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
                trackTitle = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        String trackLabel = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return trackLabel;
    }

    private static String getEventName() {
        // Lower-cases "Podcast", giving "podcast_event".
        String event = "Podcast".toLowerCase() + "_event";
        return event;
    }

    //endregion

    //region Interface Implementations

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Otherwise the playlist is published through the
        // manager's holder and the episode screen, which gets only the index, is started through
        // AdLoader.launch.
        if (position < 0) return;
        Intent intent = new Intent(Podcast12322.this, Podcast12322_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast12322_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    //endregion
}
