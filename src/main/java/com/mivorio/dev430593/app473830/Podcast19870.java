/*
 * Shows the podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. The list is built directly
 * from resource arrays, or it is loaded and expanded by the Podcast19870_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four receivers, and onStop saves, unbinds and unregisters them. The
 * service fields are therefore usable only between those two calls. The playlist field is shared
 * state: it is replaced by the manager's list and kept in line with the service's list, and
 * CacheSyncTask reconciles per-track cache states after each bind or load. Context menu entries
 * use the group id as the action code and the item id as the track index.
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

import com.mivorio.dev430593.app473830.Playlist.PlaylistSource;
import com.mivorio.dev430593.app473830.Playlist.RepeatMode;
import com.mivorio.dev430593.app473830.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/*
 * Lists the podcast's episodes and controls their playback through AudioService
 * and their downloads through AudioCacheService.
 */
public class Podcast19870 extends MivorioActivity implements View.OnClickListener, ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Returned as the analytics activity type. The FirebaseTracker calls further down pass the
     * literal "Podcast" instead, so changing this constant alone does not change those events.
     */
    private final static String EVENT_PREFIX = "Podcast";

    /**
     * The same file name is passed by loadPlaylist, expandPlaylist, savePlaylist and the load
     * intent built in createPlayIntent. All four must name one file, or a list saved by one path
     * is not found by another.
     */
    private final static String PLAYLIST_FILENAME = "Podcast19870_playlist.json";

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_PREFIX;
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

    /**
     * Static, so every instance shares it, and nothing in this class assigns it. While it is
     * false, onCreateItemContextMenu adds neither the download-and-play entry (group 11) nor the
     * download-only entry (group 12).
     */
    private static boolean downloadEnabled = false;    // allows download

    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Set once in onCreate through ActivityIdResolver, with -1 meaning not yet resolved. The share
     * paths pass it to ActivityIdResolver.getName for the fallback text that names the app.
     */
    int appLabelKey = -1;
    /**
     * Holds the action code (1 ringtone, 2 notification, 3 alarm) together with pendingTrackIndex
     * while the write-settings screen or the runtime permission dialog is open. Both are reset to
     * -1 whether the request is granted, refused or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    private CacheSnapshot playlistSource;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested is set as soon as bindService is called, and cacheBound only once the
     * connection arrives. onStart checks both so it never binds twice. onStop unbinds when either
     * is set, which also releases a bind still in flight.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * These work like the cache flags. playTrack also sets serviceBindRequested when it binds with
     * its play intent, so onStop unbinds that connection too.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * One Toast is reused by setRepeatMode, so quick repeated taps on the repeat indicator replace
     * the shown text instead of queueing a new toast for each tap.
     */
    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int toolbarTextColor = -536870913;
    private int toolbarColor;

    /**
     * True when the track arrays have to be expanded through the playlist manager. It is saved in
     * the instance state, and onStop (save) and onRestart (reload or re-expand) act only while it
     * is true.
     */
    private boolean playlistExpandable;
    /**
     * These gate context-menu groups 1 to 3 in onContextItemSelected. While a flag is false,
     * choosing that entry does nothing, even though the item still counts as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * onCreateItemContextMenu adds the share entry (group 4) only when shareContextEnabled is set.
     * onCreateOptionsMenu removes the share action when shareMenuEnabled is false.
     */
    private boolean shareContextEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * At most one sync task runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels the last one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped after each BlinkTimer tick. Its value before the flip decides the visibility: false
     * hides the time and true shows it, so ticks alternate between hidden and shown.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Runnables posted from the info-task callbacks
     * therefore run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * autoPlayTrack comes from the "AutoPlayTrack" extra, with -1 meaning none. autoPlayPending
     * asks for track 0. Whichever of refreshTrackList or the service connection first has both a
     * playlist and a service consumes the request.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * The last text written to the track title view. It is saved and restored so an error message
     * from AudioService is shown again after the activity is recreated.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress means refresh progress should be shown as soon as the refresh menu item
     * exists. refreshNeeded decides whether onCreateOptionsMenu keeps that item at all.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel listener clear it.
     * When it was set before recreation, onCreate loads the saved playlist with a maximum age of 0
     * instead of one day.
     */
    boolean trackInfoShowing;
    private Playlist playlist;

    /**
     * Contents of the track info dialog, filled by setTrackInfo or by the metadata callback. They
     * are saved in the instance state so onPrepareDialog can refill the dialog after recreation.
     * trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog looks up the child views in it each time the
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * pendingTrack is the track whose info is being fetched while progress dialog 3 is open. It is
     * parcelled on save, and a restored value makes onCreate treat info as showing.
     * pendingInfoTask is kept so the fetch can be cancelled from the dialog or from onDestroy.
     */
    AudioItem pendingTrack;
    MetadataTask pendingInfoTask;
    /**
     * The uri of the last live stream whose info lookup produced no info. Once set, dialog 3 for
     * that same stream skips StreamInfoTask and shows empty info at once. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * On connect, the service's playlist is adopted when it is the same list, or this activity's
     * list is given to the service when the service has none or an empty one. A service holding a
     * different, non-empty list is left alone. Cache sync and any pending autoplay follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isDebugMode();
            // The playlist is still null while the manager is loading. In that case this block is
            // skipped, and refreshTrackList handles autoplay once the PLAYLIST_LOADED broadcast
            // delivers the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same list, the service's instance replaces the local one, so the
                    // current index and playback state shown in the rows are the live ones. The
                    // adapter is switched to that instance too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is idle with no list or an empty one, so it takes this
                    // activity's list and is activated.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                startCacheSync();
                // An explicit AutoPlayTrack index takes precedence over autoPlayPending. Both are
                // cleared after use so a later reconnect does not start playback again. As in
                // refreshTrackList, ongoing playback is not interrupted.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: when the service is paused on this same list, canAutoPlay is false and
                // the paused episode is kept. When it is paused on another list, or stopped, the
                // requested track starts.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Redraws the options menu, because the visibility of goto_current_track depends on
            // the service that has just become known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache files are selected and preloaded, the service is given to the adapter,
     * and a sync starts. On disconnect, the adapter's cache is cleared so the rows stop querying a
     * service that is gone.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // These names must match the ones AudioCacheServiceReceiver checks on LOADED. That
            // broadcast starts another sync once the cache data has actually been read.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast19870_cache.dat");
            isCacheEnabled();
            // The audio service is activated here only when it is already playing this list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSource = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every second through the seek bar while
     * the service is playing. It stops once playback is not playing, or when seekBar is null after
     * onStop. A position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(Podcast19870.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                isDebugMode();
            }
        }
    };

    /**
     * Restores the dialog, status and refresh state, then gets the playlist. If the manager is
     * idle, it either loads the saved expandable list or builds a fixed list at once from resource
     * arrays. If the manager is busy, the list arrives later through its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19870_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelKey is a fresh -1 on every new instance, so this lookup runs once per created
        // activity.
        if (appLabelKey == -1) {
            appLabelKey = ActivityIdResolver.resolve(this);
        }

        // Counts a restored pendingTrack as showing info, so the playlist load below asks for a
        // maximum age of 0 rather than one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly, or
            // the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written straight into the title view, since no broadcast
            // will repeat it.
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load data from intent if available
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not replay the same request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The busy check keeps a second load from starting while a load or expansion is already
        // running. The running job's broadcast will deliver the list.
        if (!Podcast19870_PlaylistManager.isLoadingOrExpanding(this)) {
            // For an expandable list, the saved file is loaded with a maximum age of one day, or 0
            // while track info is showing. refreshNeeded keeps the refresh action in the menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19870_track_types, R.array.Podcast19870_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built right away from the four parallel arrays of files, titles,
                // descriptions and types, so the rows appear without a round trip through the
                // manager. The name, source, repeat mode and detail class are the same as in
                // expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast19870/podcast_playlist_34";
                expander = expander.addTracks(this,
                        R.array.Podcast19870_track_files,
                        R.array.Podcast19870_track_titles,
                        R.array.Podcast19870_track_descriptions, R.array.Podcast19870_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19870_Episode";

                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On recreation the restored flags are kept. On a first start while the manager is
            // busy they are worked out here, and refresh progress is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19870_track_types, R.array.Podcast19870_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast19870_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service its own stop action as a started command, addressed to the
                    // service's runtime class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The share text is chosen in this order: the service's now-playing text plus the
            // current item's uri, then a description of the playlist's current item, then a
            // generic "listening to" with the app's name. Example: now-playing "Ep 3" with uri u
            // gives listening_to("Ep 3") followed by a space and u.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as empty, so only real now-playing text ends
                    // up in the message.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIdResolver.getName(this, appLabelKey));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            // The episode screen opens only when the service is playing this list and it has a
            // current index. The list itself travels through the manager's static current
            // playlist, because the intent carries only the index.
            case R.id.goto_current_track: {
                boolean success = false;
                if (playlist != null && audioService != null) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (sameAsService && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast19870_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);
                        Podcast19870_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        success = true;
                    }
                }
                if (!success) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Repeat entries need a playlist; without one they are passed to the base class
            // instead of being marked handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handledHere = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handledHere = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handledHere = false;
                }
                break;
            // Shuffle entries are left to the base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handledHere = false;
                break;
            // The list position is saved first, because the expansion replaces the list and
            // refreshTrackList later scrolls back to the stored "listIndex".
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast19870");
                break;
            case R.id.preferences: {
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                break;
            }
            default:
                handledHere = false;
                break;
        }
        // The base class is asked only for items this switch did not handle.
        return handledHere || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out empty parts and their commas, or just
     * the uri when there is no title, and wraps it in listening_to. It returns "" when the item
     * has neither. Example: title "Ep 1", no artist, album "A" and a year give "Ep 1 (A, date)
     * uri", with the year parsed by DateParser and shown as an abbreviated date.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty on this branch, so the result is always the title, a
                // space, and the uri.
                trackDescription = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, matching menu.add(group,
        // index, ...) in onCreateItemContextMenu. An index of -1 goes straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            AudioItem track;
            switch (item.getGroupId()) {
                // When write-settings access is already granted, this goes on to the storage
                // permission step. Otherwise write settings are asked for first, and the answer
                // comes back through onActivityResult with request 50, which resumes with the
                // saved code and index.
                case 1:  // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:  // set as notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:  // set as alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares one track's description, falling back to the app name when the
                // description is empty. Missing playlists or items produce an error toast instead.
                case 4: { // share
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String trackDescription = describeTrack(track);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ActivityIdResolver.getName(this, appLabelKey));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
                }
                // Remembers the track and opens progress dialog 3. onPrepareDialog(3) then starts
                // the fetch that fits the track's kind.
                case 6:  // track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            pendingTrack = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Applies only to remote, non-live tracks. A PendingIntent that plays this index
                // later goes to the bound cache service, or, when unbound, inside a DOWNLOAD start
                // command. Each uses a fresh request code, so PendingIntents for different tracks
                // are not merged by the system.
                case 11: { // cache and play
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPendingPlayIntent(this, playlist, index, track.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent("Podcast", "Play", "Podcast19870");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Routed like the download-and-play entry but with autoplay false, so the file is
                // only stored.
                case 12: { // cache only (no play)
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(track.uri, false);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; without it the entry does nothing.
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Deleting is routed like a download: a direct call when bound, otherwise a DELETE
                // start command.
                case 19: { // delete
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Group 14 (stream) and group 15 (play) both use playTrack, which resumes from the
                // cache's saved position when there is one.
                case 14:
                case 15: { // play (no cache)
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast19870");
                    break;
                }

                // Pause and stop act only when this index is the service's current track on this
                // same list. Otherwise the choice is ignored.
                case 16: { // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {  // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {  // rewind
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;

                        // Current track rewinds within the media player.
                        // Non-current tracks rewind when the track is cued.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // The saved progress is reset too, so a later playTrack sends
                                // SEEK_TO 0 and does not resume from the old spot.
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }
                        // The list is redrawn so the row's progress display matches the reset.
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group returns true even when a guard blocked the action, so the
            // base class never sees these items.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * For dialog 2, each section is filled from the trackInfo fields, and the heading, divider and
     * text of empty sections are hidden. For dialog 3, the info fetch matching the track's kind
     * starts. This runs on every showDialog call.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless info is marked as showing and the view has been
                // inflated.
                if (!(trackInfoShowing && trackInfoView != null)) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows a placeholder instead of a blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description follow the same pattern: visible
                // only with non-empty text. Views missing from the layout are skipped.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text has been
                        // laid out. Before layout, the ScrollView has no content height to scroll
                        // to the saved offset.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: {
                // The pending track is read into a final local so the callbacks below keep the
                // right track even after pendingTrack is cleared.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams are queried with StreamInfoTask, unless this uri is the last
                    // one that gave no info. In that case empty info is shown at once without
                    // another network request.
                    if (track.type.isLiveStream()) {
                        if (isNewErrorHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    showTrackInfo(track, info);
                                }
                            });
                            pendingInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }
                    // Files share one listener for the asset and remote tasks. It clears the
                    // pending state, then on the main thread closes the progress dialog, fills the
                    // fields from the item, and lays the metadata on top.
                    pendingTrack = track;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final ShoutcastInfo metadata) {
                            // The callback can arrive off the main thread, so only the plain
                            // fields are cleared here. The dialog work is posted to mainHandler.
                            pendingInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(track, null);
                                        if (metadata != null) {
                                            String title = metadata.getSongTitle();
                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            }
                                            // Unlike the title, album, artist and year are
                                            // replaced even when the metadata's value is null or
                                            // empty.
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                        }
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the APK assets, with the playlist folder as a
                    // prefix when it is set. Example: folder "audio" and uri "ep1.mp3" open
                    // "audio/ep1.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingInfoTask = assetTask;
                        try {
                            String uri = track.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = uri;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                            return;
                        } catch (IOException e) {
                            // When the asset can't be opened, the dialog still appears, filled
                            // from the item alone.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // All remaining tracks are fetched by uri with RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingInfoTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                    return;
                }
                // With no pending track, for example after a cancel, the progress dialog is
                // removed on a later main-loop pass, after the current showDialog call has
                // finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * goto_current_track is visible only when the service is playing this list and the list has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                if (enabled) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex == -1) {
                        enabled = false;
                    }
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled, the share action is always shown in the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            // enable share
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // disable share
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set, and it is remembered so
        // showRefreshProgress can expand it. A refresh that started before the menu existed is
        // shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels a running info fetch, allowing interruption, and drops the service reference.
     * Unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState work on the dialog's real child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear trackInfoShowing, so a closed dialog is
                                // not saved as open.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // An indeterminate progress dialog. Cancelling it stops the fetch and removes the
                // dialog, so the next showDialog(3) builds it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * On every pause the first fully visible row, the playback state and the current track are
     * written to preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists, this re-syncs with the manager's status after the activity comes back.
     * EXPANDED triggers another expansion, and SAVED reloads the file when it is at most one day
     * old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            // The ad loader is told about the restart only on the expandable path.
            PlaylistStatus status = Podcast19870_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The live scroll offset is read only while the dialog is open. Otherwise no offset is
        // written, and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * Saves an expandable playlist, stops the cache sync task, unbinds both services
     * and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, because an expansion started here
            // already saves afterwards through SAVE_AFTER_EXPANDING.
            if (!Podcast19870_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when a bind was requested or completed avoids calling unbindService for a
        // connection that was never bound, which throws IllegalArgumentException.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops the cache service before it is unbound, so rows redrawn later do not
        // query it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // A save is requested before unbinding. The reference passed may be null if the service
        // never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are cleared so they are looked up again. A null seekBar also ends
        // seekBarUpdater on its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /*
     * Binds to AudioService and AudioCacheService and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a change made in the preferences
        // screen applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the audio service if needed. The START intent
            // carries player type 2, as every play intent built here does.
            Intent service = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. Being started, it keeps running after
            // onStop unbinds, so downloads can continue.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound: the cache files are selected and preloaded again without a new bind.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast19870_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so there is exactly one registration per start.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
        // -1 means no swatch color, and the previous toolbar color is then kept.
        if (swatchBgColor != -1) {
            toolbarColor = swatchBgColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If access is now granted, the flow goes on to
        // the storage step with the saved code and index. Otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);
    }

    /*
     * Sets the track as ringtone (1), notification (2) or alarm (3) sound once the
     * storage permission is granted, explaining first why the permission is needed
     * when Android asks for it.
     */
    private void requestStoragePermission(final int what, final int index) {
        // Saved before asking, because the answer arrives in a separate callback. The runtime
        // request code is the action code 1 to 3, which onRequestPermissionsResult switches on.
        pendingPermissionRequest = what;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the action code here,
                                // because only the negative or cancel paths reset it.
                                ActivityCompat.requestPermissions(Podcast19870.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending state
            // is cleared.
            switch (what) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed, then opens the system page for this package
     * with request 50. Refusing or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int what, int index) {
        pendingPermissionRequest = what;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, and its which argument tells positive from negative.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 set the sound for pendingTrackIndex only when the first result is a grant. The
     * pending state is reset for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this list to the service and starts its current index, or 0 when there is
            // no list.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", (playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast19870");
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
                // While the service is on this list, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the current mode: SEQUENTIAL becomes SHUFFLE, and anything else
                // becomes SEQUENTIAL. Only the local playlist's field is set.
                ShuffleMode shuffleMode = getShuffleMode() == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, shuffleMode == ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                        : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored. The playlist is
     * handed over through the manager's static field, because the intent carries only the index.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        Intent newIntent = new Intent(this, Podcast19870_Episode.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("TRACK_INDEX", itemIndex);
        Podcast19870_PlaylistManager.setCurrentPlaylist(playlist);
        // The interstitial ad is shown first; LaunchRequest then opens the episode screen.
        // CLEAR_TOP reuses an episode screen already on the stack.
        AdLoader.launch(this, new LaunchRequest(this, newIntent));
    }

    /**
     * Builds the menu for one row, with group id as the action and item id as the index. Without
     * the cache service, only info and share are offered. Remote, non-live, uncached tracks get
     * download and stream entries by cache state. All other tracks get play, pause and stop by
     * playlist state, plus delete when cached.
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
                boolean isCurrent = true;
                // This branch covers tracks that still have to come from the network. Local, live
                // or already cached tracks take the else branch.
                if (item != null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState status;
                        boolean canDownload;
                        // Downloading is offered unless the entry is queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the track
                        // is streaming.
                        if (audioCacheService != null && (status = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is actually running.
                    if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = item.uri;
                    CacheItem.CacheState status;
                    boolean canStream;
                    // Streaming is offered unless the entry is streaming, downloading, downloaded
                    // or playing. A queued entry can still be streamed.
                    if (audioCacheService != null && (status = audioCacheService.getState(uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this list and this index is
                    // its current track.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
                        isCurrent = false;
                    }
                    // Pause and stop come from the service's live state. Rewind needs a position
                    // above 0, or, for other tracks, saved cache progress above 0.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's stored state instead of querying the
                    // service. Play is offered unless this is the current track and it is playing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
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
                    // Delete appears only when the file is already in the cache.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, with or without the cache service.
            if (shareContextEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent. The caller's request code keeps separate
     * tracks' intents from replacing each other.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * The intent carries the index, player type 2, the playlist id and the manager's action
     * prefix, plus a PendingIntent that loads PLAYLIST_FILENAME. A title is added only when it is
     * non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast19870_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        // The load intent from startLoad gets its own request code from RequestCodes before it is
        // wrapped.
        Intent loadIntent = Podcast19870_PlaylistManager.startLoad(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Asks the manager to load the saved file, passing maxAgeMillis through. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.LOAD", null,
                this, Podcast19870_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from task threads. It clears the pending state, then on the main thread swaps
     * the progress dialog for the info dialog. A live stream that gave null or the empty info has
     * its uri stored in lastBadHtml, so the next request skips the lookup.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        pendingInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    if (isNewErrorHtml(track.uri) && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * With real stream info, the title becomes the item title, a blank line and the song title,
     * and the shoutcast text lists status, listeners, peak, maximum and bitrate, one per line.
     * Otherwise only the item title is used. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
            // An empty song title leaves just "Radio X".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status picks the online text, and 0 picks offline.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name in preferences.
     * PlaylistManagerReceiver reads it back through getRepeatMode whenever a list is loaded or
     * expanded. A toast appears only for a non-empty message, so menu selections, which pass null,
     * are silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a list loaded right afterwards reads the new
                // mode.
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

    private static boolean isDebugMode() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isLoadToastEnabled() {
        return false;
    }

    /**
     * Passed to audioService.setActive in onServiceConnected, so the service is activated there
     * whenever this list is handed to it or adopted.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    private RepeatMode getRepeatMode() {
        // Read back the mode that setRepeatMode saved; OFF when none is saved.
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        return name != null ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Maps a cache file name to its path through the service and checks that the file exists. It
     * returns false when there is no service or the name is null or empty. CacheSyncTask calls it
     * off the main thread.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // True if the given HTML differs from the last bad one.
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service without losing its place. When the service's playlist is
     * not newPlaylist itself but the same list as it, the service's current track is carried
     * over. Its own index is used if that still points at the item being played; otherwise the
     * playing item is looked up in newPlaylist, first as an item and then by uri. A service
     * playlist that is a different list altogether makes this return with the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service in every case, so rows drawn from
                // newPlaylist match what is playing.
                newPlaylist.state = audioService.getState();
            }
            // The service receives newPlaylist even when it previously had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so it survives recreation, and looks up the title view lazily. playTrack and
     * onStop clear the view reference, so it is found again after each of them.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the local current index, then gets the item through the adapter. Without an adapter or
     * a service nothing starts. The play command carries the index and, when the cache has one,
     * the saved position as SEEK_TO. The service is bound here if it isn't yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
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
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            // A saved position of 0 or more is sent as SEEK_TO, and a negative value leaves the
            // extra out. Example: progress 0 after a rewind starts at 0.
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binding with the play intent lets this screen control playback even when the earlier
            // bind has not completed.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
     * phone hardware for the ringtone type. It then starts SetRingtoneService with the item, the
     * folder and the type. Each failure shows its own toast.
     */
    private void setAsRingtone(int index, int type) {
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
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Without phone hardware, notification and alarm sounds can still be set; only
                    // the ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a list built here without tracks, with name, manual source, shuffle, repeat OFF
     * and the detail class, as the manager's current playlist. It then asks the manager to expand
     * the resource arrays into it and save to PLAYLIST_FILENAME. PLAYLIST_EXPANDED or ERROR ends
     * the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast19870_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast19870/podcast_playlist_34";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19870_Episode";
        Podcast19870_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19870_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19870_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19870_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19870_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, and later calls swap in the playlist and cache. It
     * restores the scroll position, then uses up an autoplay request if the service is bound.
     * Without a request it returns early.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast19870));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        // Autoplay rules match onServiceConnected: play only when the service is stopped, or
        // paused on another list. The request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The local starts as null, so the check always passes. The mode comes from the playlist, then
     * from the service, then defaults to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the "listIndex" row written by savePlaybackState, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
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

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True whenever the service holds this list, whether it is playing, paused or stopped. prev
     * and next use it, and it filters AudioServiceReceiver.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The previous task is cancelled with interruption before a new one starts. execute runs tasks
     * on AsyncTask's serial executor.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise refreshInProgress is
     * set, so onCreateOptionsMenu shows progress when it builds the menu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the current list through the manager's static field, then asks the manager to save
     * it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.action.SAVE", null,
                this, Podcast19870_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast19870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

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
     * LOADED adopts the manager's list, re-applies the saved repeat mode and the current shuffle
     * mode, aligns it with the service, redraws and saves. NOT_LOADED starts an expansion.
     * EXPANDED does the same as LOADED without saving and ends refresh progress. An ERROR with
     * ERROR_EXPANDING also ends progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // Stays true when the service has no list or the same list. It becomes false when
            // there is no service or the service is on a different list, which keeps that other
            // list playing.
            boolean updateService = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Read before the playlist field is replaced, so getShuffleMode returns the old
                // list's mode and the user's shuffle choice survives the reload.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast19870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Saved straight after loading, so the file and the manager's state follow the
                    // modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isLoadToastEnabled();
                    isDebugMode();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast19870_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            // Only an ERROR broadcast reaches the status check. PLAYLIST_SAVED needs no action
            // here.
            if (!"com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app473830.Podcast19870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of the enum's constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * STATUS_CHANGE redraws every row. DOWNLOADED and ALREADY_IN_CACHE redraw only when the uri is
     * in this list. DELETED shows a toast for this list's tracks. LOADED starts a new sync for
     * this screen's two cache files. ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The toast is limited to this list's tracks, so deleting another screen's file
                // shows nothing here.
                if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && playlist != null
                            && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast19870.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // A sync started before the cache data was read would see no entries, so a new
                // sync is started once either file reports LOADED.
                if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast19870_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // Only ERROR shows a toast. CANCELLED falls through to the return.
                if (!"com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast19870.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Reached only for DOWNLOADED and ALREADY_IN_CACHE.
            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null
                    && playlist.indexOfUri(fromUri) != -1 && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this list. A state change redraws the rows,
     * a position change moves the seek bar and the time, and an error message replaces the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // With no seek bar, for example after onStop, the position update is dropped.
            if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                    return;
                }
                isDebugMode();
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                return;
            }
            // Only ERROR is acted on; TRACK_CHANGED falls through without any handling here.
            if (!"com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /*
     * Brings the download and playback status of the cached tracks in line with
     * the files on storage and with what AudioService is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and copies playlist, audioService and audioCacheService from
         * the activity once, so the loop works on one consistent set. Returns whether any cache
         * entry changed, which decides in onPostExecute whether the list is redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            Playlist playlist = currentPlaylist;
            AudioService audioService = Podcast19870.this.audioService;
            AudioCacheService audioCacheService = Podcast19870.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Storage and download availability are read once per run, so every track in one
                // pass is judged on the same values.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // isServicePlaylist and currentItem decide which track gets live playback
                    // state. All other tracks have stale playback marks cleared.
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service isn't playing this playlist, AudioItem.empty() stands in for
                    // the current item, so no track is treated as current.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so a newer sync or onStop ends
                    // this pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry marked available loses that mark when storage is gone
                                // or its file has vanished.
                                if (cacheItem.available) {
                                    if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not marked available is marked available
                                    // when its file exists, or reset to NONE when it doesn't.
                                    // Either way it counts as a change.
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are resumed as downloads when downloads are
                                // allowed, for remote non-live tracks only.
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that isn't current is
                                    // stale and becomes STOPPED.
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Example: service paused
                            // on track 3 marks track 3 PAUSED and sets changed.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState playbackStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // track's state is left as it is.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is reconciled. Queued
                    // downloads and playback marks are left untouched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and the result, unboxed from
         * Boolean, reports a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
