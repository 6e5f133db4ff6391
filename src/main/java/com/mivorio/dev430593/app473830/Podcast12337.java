/*
 * Hosts a podcast episode list screen that loads, shows and plays a playlist through a bound
 * AudioService and an AudioCacheService, with downloads, per-episode context actions and a
 * track-info dialog. Lifecycle methods bind both services and register four local broadcast
 * receivers in onStart, then undo all of it in onStop. The playlist either comes from fixed
 * resource arrays or from Podcast12337_PlaylistManager, which answers LOAD and EXPAND requests
 * with broadcasts. PlaylistManagerReceiver then installs the new list, syncs it with the service
 * and redraws the adapter. CacheSyncTask reconciles cache entries with files on storage in the
 * background, and user actions reach the services as startService intents.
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
import android.support.annotation.RequiresApi;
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
 * Implements the list adapter's click, context-menu and cache callbacks itself, so the
 * PlaylistAdapter built in refreshAdapter passes this activity as its listeners and rows call back
 * into onItemClick and onCreateItemContextMenu.
 */
public class Podcast12337 extends MivorioActivity implements View.OnClickListener,
        ItemListeners.ItemClickListener,
        ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Ids for the legacy showDialog system: GETTING_TRACK_INFO shows a spinner while metadata is
     * fetched, then TRACK_INFO shows the result, and both are handled in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_ID_TRACK_INFO = 2;
    private final static int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    /**
     * True from the moment onTrackInfoReady opens the info dialog until its OK button or cancel
     * clears it; it is saved in the bundle and, when set, makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by setTrackInfo, rendered by onPrepareDialog and saved
     * across recreation, so a reopened dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState look up child views through it, so it must be non-null before either
     * runs.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and re-applied by
     * a posted scrollTo once the description text is laid out; onTrackInfoReady resets it to 0 for
     * fresh results.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched, set by the track-info context action and read by
     * onPrepareDialog; it is cleared when results arrive, the spinner is cancelled, opening an
     * asset fails or the activity is destroyed.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, kept so cancelling the spinner or onDestroy can cancel it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Last live-stream address whose metadata fetch returned nothing; isNewBadHtml compares
     * against it so that stream is not fetched again. Volatile so a write made on a callback
     * thread is visible to reads on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * These three codes serve both as permission request codes and as the values stored in
     * pendingRequestCode; onRequestPermissionsResult and requestRingtonePermission map each one to
     * a RingtoneManager type.
     */
    private final static int PERMISSION_REQUEST_CODE_FOR_RINGTONE_ID = 1;
    private final static int PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_ID = 2;
    private final static int PERMISSION_REQUEST_CODE_FOR_ALARM_ID = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult resumes the pending ringtone action when it comes back.
     */
    private final static int WRITE_REQUEST_CODE = 50;

    // Extras
    private final static String KEY_SHOW_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one side without the other
     * silently loses the value.
     */
    private final static String KEY_SHOUTCAST_INFO = "TrackInfoShoutcast";
    private final static String KEY_LISTENING_TO = "StatusText";
    private final static String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";

    /**
     * Action and extras understood by AudioService; the same strings are read back by the service,
     * so they must stay in sync with it.
     */
    private final static String ACTION_PLAY = "com.mivorio.dev430593.app473830.audio.action.PLAY";
    private final static String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app473830.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app473830.extra.PLAYER_TYPE";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app473830.extra.PLAYLIST_ID";
    private final static String EXTRA_TITLE = "com.mivorio.dev430593.app473830.extra.TITLE";

    /**
     * Wraps createPlayIntent for callers that need to fire playback later, such as the
     * download-then-play action. A distinct requestCode matters because the platform treats
     * PendingIntents that differ only in extras as the same one, so reusing a code would replace
     * an earlier pending play request.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String trackTitle,
                                                 int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle),
                0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when known, an optional title and a nested PendingIntent that makes the playlist manager
     * reload the saved playlist file. A null playlist only omits the id, and an empty title is
     * left out just like a null one.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String trackTitle) {
        Intent intent = new Intent(
                ACTION_PLAY,
                null,
                context,
                AudioService.class);
        intent.putExtra(
                EXTRA_TRACK_INDEX,
                trackIndex);
        intent.putExtra(
                EXTRA_PLAYER_TYPE,
                2);

        if (playlist != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlist.id);
        }

        // Tell the service where to reload the playlist in case it got shut down
        intent.putExtra(
                EXTRA_PLAYLIST_MANAGER_PREFIX,
                Podcast12337_PlaylistManager.getActionPrefix());

        if ((trackTitle != null) && !trackTitle.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, trackTitle);
        }

        // Load the latest playlist data from storage
        Intent loadIntent = Podcast12337_PlaylistManager.createLoadIntent(context, "Podcast12337_playlist.json");
        // The nested load request gets its own fresh request code so it never collides with the
        // outer play PendingIntent or with earlier load requests.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);

        return intent;
    }

    /**
     * Last text passed to setStatusText, saved under KEY_LISTENING_TO so onCreate can show it
     * again after recreation.
     */
    private String statusText;

    /**
     * Non-null only while bound; set from the binder in onServiceConnected and cleared in
     * onDestroy, so every use below checks it for null first.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * cacheStarted means the cache service was started and a bind requested; cacheBound means the
     * connection arrived. onStart binds only when both are false, and onStop unbinds when either
     * is true, then resets both.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The one live cache reconciliation task; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource track types call for expansion by the playlist manager; it decides
     * between loading a saved list and building a fixed one, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once the service is bound; onCreate sets it false and the
     * code here only ever clears it, so it only acts if something else sets it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    private Playlist playlist;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static and only read here; while false, onCreateItemContextMenu offers no download entries.
     */
    private static boolean downloadEnabled;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    private CacheSnapshot cacheSnapshot;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Title colour reported by onToolbarSwatchReady; -1 from that callback leaves the previous
     * value.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it; used to name the activity in share texts when no episode
     * description is available.
     */
    int activityId = -1;
    /**
     * Ringtone request waiting on a permission or settings screen: the request code and the
     * playlist position. -1 in either means nothing is pending, and every outcome path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private Toast toast = null;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested marks a bind
     * already issued; onStart binds only when both are false and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;

    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so runnables posted to it, such as closing dialogs after a
     * metadata fetch, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private BlinkTimer blinkTask;

    private Runnable progressUpdater;

    /**
     * Rotation of the default display read at the end of onCreate, or -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra on a fresh start only; it is
     * consumed and reset to -1 by whichever of onServiceConnected or refreshAdapter first has both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the service connections and the two timer runnables once per instance, so the same
     * objects can be used for both binding and unbinding across onStart and onStop.
     */
    public Podcast12337() {
        super();

        audioServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service runs in our own process, so its binder hands out the service object directly
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // Fill in shared playlist data from service, if it's valid
                if (playlist != null && audioService != null) {
                    // Three cases follow: the service already holds a non-empty copy of this
                    // playlist, which the activity adopts so both share one object; the service
                    // has no usable list, so it receives ours; or it holds a different non-empty
                    // list, which is left playing untouched.
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() != 0)) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            // Update this with data from service
                            playlist = serviceList;

                            // Make sure player is usable without starting anything
                            audioService.playerType = 2;
                            // Both branches set player type 2 and mark the service active without
                            // sending a play command, so the controls work but nothing starts.
                            audioService.setActive(true);

                            // Refresh UI
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The service isn't already using our list, so get it going
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    // Rerun the cache reconciliation now that the service is known, because the
                    // task marks the playing item only when a service is present.
                    startCacheSync();

                    // A track index from the launch intent wins over the generic pending
                    // auto-play. Both are cleared so refreshAdapter doesn't start playback a
                    // second time. As there, it starts only if the service is stopped, or paused on a
                    // different playlist.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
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

                // Rebuild the options menu so the go-to-current-track item reflects the newly
                // bound service.
                supportInvalidateOptionsMenu();
            }

            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service runs in our own process, so its binder hands out the service object directly
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;

                // Selecting the global cache file before preloading this activity's own file keeps
                // entries stored under the older shared name visible here.
                audioCacheService.selectFile("audio_cache.dat");     // for backward compatibility, select global cache
                audioCacheService.preload("Podcast12337_cache.dat");

                // Only reactivate the player when the service is already playing this activity's
                // playlist, so another screen's playback is not disturbed.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }

                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    // Make sure adapter has the current cache service
                    adapter.setCache(audioCacheService);
                }

                // Sync cache
                startCacheSync();
            }

            // Drop the cache from the adapter so rows stop reading a service that is gone;
            // cacheSnapshot is cleared for the same reason.
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheSnapshot = null;
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setCache((CacheSnapshot) null);
                }
            }
        };

        // Each tick flips currentTimeView between visible and invisible, so the elapsed time
        // blinks; it does nothing until that view has been found.
        blinkTask = new BlinkTimer(new Runnable() {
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

        // Reads the service position into the seek bar and time label, then posts itself again one
        // second later only while the service reports playing, so the loop stops by itself on
        // pause or stop.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // A position of -1 means the service has none; the bar receives -1 as well
                        // and the label shows "0:00" instead of a formatted time.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatTime(pos));
                            }
                        } else {
                            seekBar.setProgress(pos);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share and status line for an item, for example title "Ep 1", album "Show", artist
     * "Ann" and a parseable year give "Ep 1 (Show, Ann, <date>) <uri>", while a title with no
     * album, artist or year gives "Ep 1 <uri>".
     */
    private String getDescription(AudioItem item) {
        // An item without a title yields just its URI, or an empty string when that is also
        // missing. A non-empty result passes through R.string.listening_to.
        String toRead = "";
        if (item != null) {
            String track = item.title;
            if ((track != null) && (track.length() > 0)) {
                String item_album = item.album;
                String item_artist = item.artist;
                String item_year = item.year;

                boolean album = ((item_album != null) && (item_album.length() > 0));
                boolean artist = ((item_artist != null) && (item_artist.length() > 0));
                boolean year = ((item_year != null) && (item_year.length() > 0));

                if (album || artist || year) {
                    String title = track + " (";
                    if (album) {
                        title += item_album;
                        if (artist) {
                            title += ", " + item_artist;
                        }
                        if (year) {
                            // The year string goes through DateParser and is formatted as an
                            // abbreviated date for the current locale, so it can show as a full
                            // date rather than just a year.
                            Date item_date = DateParser.parse(item_year);
                            title += ", " + DateUtils.formatDateTime(this, item_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (artist) {
                        title += item_artist;
                        if (year) {
                            Date item_date = DateParser.parse(item_year);
                            title += ", " + DateUtils.formatDateTime(this, item_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (year) {
                        Date item_date = DateParser.parse(item_year);
                        title += DateUtils.formatDateTime(this, item_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                    // Separate the title from the address
                    if (title.length() > 0) {
                        title += " ";
                    }

                    toRead = title + item.uri;
                } else {
                    toRead = track + " " + item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    toRead = item.uri;
                }
            }
        }

        return toRead.length() > 0 ? getString(R.string.listening_to, toRead) : "";
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; play, pause and stop
     * are sent as service intents only when the service is bound, and nothing happens for a null
     * view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Make sure the playlist is shared with the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                        startService(intent);

                        // Logs a "Podcast"/"Play" analytics event for this screen.
                        getEventName();
                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast", "Play", "Podcast12337");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds this playlist, previous and next go through it so
                    // playback moves; otherwise only the list cursor moves and the rows are
                    // redrawn, with nothing played.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode, which
                    // falls back to the service or SEQUENTIAL when there is no playlist, so the
                    // toast shows even if nothing could be changed.
                    Playlist.ShuffleMode mode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = mode;
                    }
                    Toast.makeText(this, mode == Playlist.ShuffleMode.SHUFFLE
                            ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
                    // starts from OFF, and setRepeatMode still informs the service and saves the
                    // choice.
                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        // onCreateItemContextMenu adds entries as menu.add(group, position, ...). The item id
        // therefore carries the playlist position and the group id carries the action code used in
        // this switch.
        int index = menuItem.getItemId();
        // Example: an entry added as menu.add(18, 5, ...) arrives here as group 18 and id 5,
        // meaning rewind the episode at position 5.
        int type = menuItem.getGroupId();

        // Context items not created by onCreateItemContextMenu, or with unknown action codes, go
        // to the superclass.
        if (index != -1) {
            handled = true;

            switch (type) {
                // Only stores the item and opens the spinner dialog; onPrepareDialog picks the
                // item up from gettingTrackInfo and starts the fetch.
                case 6:     // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Keep a reference for the dialog
                            gettingTrackInfo = item;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            // Remaining logic will be triggered from showDialog
                        }
                    }
                    break;
                // Cases 1 to 3 only act when their can-set flag is true; without system-settings
                // write access the user is first sent through requestWriteSettings, otherwise
                // straight to the storage permission step.
                case 1:
                    // Set as ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_CODE_FOR_RINGTONE_ID, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_CODE_FOR_RINGTONE_ID, index);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_ID, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_ID, index);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_CODE_FOR_ALARM_ID, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_CODE_FOR_ALARM_ID, index);
                        }
                    }
                    break;
                // Shares a text built by getDescription for the chosen item, falling back to the
                // activity name when the description comes out empty; a missing item or playlist
                // shows an error toast instead.
                case 4: {
                    if (canShare) {
                        Intent intent = null;

                        AudioItem item;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String desc = getDescription(item);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: { // Download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Downloads are offered only for remote items that are not live streams;
                        // anything else is ignored silently.
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            // Set up play intent
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, item.title, requestCode);
                            if (playPendingIntent != null) {
                                // Start download
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
                                } else {
                                    // Start service to initiate download
                                    Intent startIntent = new Intent(
                                            "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    startIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                    startIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(startIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent("Podcast", "Play", "Podcast12337");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download without playback; false matches the second argument
                                // used for the autoplay download above.
                                audioCacheService.download(item.uri, false);
                            } else {
                                // Start service to initiate download
                                Intent startIntent = new Intent(
                                        "com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                startIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    // Cancelling needs a bound cache service; without one the action does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Stream and Play share one path: playTrack starts the item, and the service
                // resumes from any saved cache progress.
                case 14: // Stream
                case 15: { // Play
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast12337");
                    break;
                }
                // Pause and Stop act only on the track the service is on in this same playlist;
                // for any other position they do nothing.
                case 16: { // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrent(index)) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);

                                    Intent intent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrent(index)) {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);

                                    Intent intent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 18: { // Rewind
                    // Rewind works only while the service is bound; the playing track is sought to
                    // 0, and for any track the saved cache position is reset so the next play
                    // starts at the beginning.
                    if (audioService != null) {
                        boolean refresh = false;

                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }

                                refresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    // Not the current track; reset its saved position
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                    refresh = true;
                                }
                            }

                            if (refresh) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletion goes through the bound cache service or, when unbound, through a DELETE
                // intent that starts it; a DELETED broadcast later triggers the toast in
                // AudioCacheServiceReceiver.
                case 19: { // Delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                // Start service to initiate deletion
                                Intent startIntent = new Intent(
                                        "com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                startIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the list view, restores the saved screen state, then decides how the playlist is
     * obtained. Playback is not started here; it waits for the service connection or
     * refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12337_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Keeps an id already assigned before onCreate and resolves one only when still -1.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress fetch also forces the playlist load below to use a max age of 0
            // instead of a day.
            if (gettingTrackInfo != null) {
                refreshPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST_INFO);
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(KEY_LISTENING_TO);
            if (this.statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is honoured only on a fresh start, so rotating the screen does not
            // replay the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Do data-driven workflow decisions and initialize playlist if needed
        if (!Podcast12337_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12337_track_types, R.array.Podcast12337_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info was being shown or fetched
                long checkDelay = (!showingTrackInfo && !refreshPlaylist)
                        ? 86400000L
                        : 0L;
                loadPlaylist(checkDelay);
            } else {
                // Built with the same name, source, modes and detail class as refreshPlaylist
                // uses, so isSamePlaylist can match the two.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12337/podcast_playlist_12";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Podcast12337_track_files, R.array.Podcast12337_track_titles, R.array.Podcast12337_track_descriptions, R.array.Podcast12337_track_types);
                filledExpander.source = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode = currentShuffleMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12337_Episode";
                playlist = filledExpander.build();

                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent; the flags
            // are computed only on a fresh start because a recreated activity restored them from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12337_track_types, R.array.Podcast12337_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast12337_PlaylistManager.isExpanding(this)) {
                // Show progress indicator
                showRefreshItem();
            }

            // If loading, will get broadcast when done
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two track-info dialogs once per id; the content is filled in later by
     * onPrepareDialog each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // reopen a dialog the user dismissed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            // Cancelling the spinner aborts the fetch and forgets the item, so a late result is
            // not shown; if no task exists yet, the cancel leaves the state alone.
            case DIALOG_ID_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel and don't display result
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The menu is rebuilt whenever supportInvalidateOptionsMenu is called, so these choices follow
     * the current showShareAction, needRefreshAction and progressWhenReady values.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem is kept only while the menu has the refresh item; showRefreshItem and
        // hideRefreshItem use it to expand or collapse the action view that serves as the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Reloads the banner into the same layout used in onCreate when the superclass signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any metadata fetch and drops the item and service references, so a late result finds
     * nothing to show.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemId) {
        boolean handled = true;

        switch (itemId.getItemId()) {
            // Opens the episode screen for the service's current track, but only when the service
            // holds this playlist and a current index exists; otherwise a toast says there is no
            // current track.
            case R.id.goto_current_track: {
                boolean isCurrent;
                int index;
                if (playlist != null && audioService != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                    if (isCurrent && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast12337_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);

                        // The playlist is placed in the manager's loaded-playlist slot before the
                        // episode screen starts.
                        Podcast12337_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(episodeIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll row and player state before asking the manager to expand, and
                // logs a "Refresh" analytics event.
                savePlayerState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast12337");
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Shuffle mode is fixed
                handled = super.onOptionsItemSelected(itemId);
                break;
            // The three repeat entries set the mode silently, without a toast; with no playlist
            // they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(itemId);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(itemId);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(itemId);
                }
                break;
            case R.id.share: {
                String desc = "";

                // Prefers the service's now-playing text plus the current item's address; the
                // placeholder no_track text is ignored. Without a current service track, the
                // playlist's current item is described by getDescription.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0)
                            && !track.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, track);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    desc = getDescription(item);
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(itemId);
                break;
        }

        return handled;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        // Cleared here because onRetainCustomNonConfigurationInstance sets it only during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the saved trackInfo fields, or starts the metadata fetch for the
     * spinner dialog; showDialog calls it on every display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView text;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Show track info dialog using previously retrieved info
                boolean blank;

                // Each section below follows the same rule: an empty or null value hides the
                // heading, the divider line and the text, and any other value shows all three.
                if (showingTrackInfo && (trackInfoView != null)) {
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title still shows a placeholder string rather than
                        // hiding the title row.
                        blank = (trackInfoTitle == null) || (trackInfoTitle.length() == 0);
                        text.setText(blank ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the newly
                            // set description; an immediate scrollTo would have no content to
                            // scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO: {
                // Copied to a final local so the listener callbacks keep the item even after
                // gettingTrackInfo is cleared.
                final AudioItem currentTrackInfo = gettingTrackInfo;

                if (currentTrackInfo != null) {
                    // Live streams are asked for stream statistics, unless the same address failed
                    // last time, in which case empty info is shown at once.
                    if (currentTrackInfo.type.isLiveStream()) {
                        if (isNewBadHtml(currentTrackInfo.uri)) {
                            gettingTrackInfo = currentTrackInfo;
                            TrackInfoListener shoutcastListener = new TrackInfoListener() {
                                public final void onTrackInfo(ShoutcastInfo result) {
                                    // A null result counts as failure: its address is recorded in
                                    // lastBadHtml and empty info is shown.
                                    ShoutcastInfo info = (result instanceof ShoutcastInfo) ? result : null;
                                    if (info == null) {
                                        // Remember the failed address so it is not fetched again
                                        lastBadHtml = currentTrackInfo.uri;
                                        info = ShoutcastInfo.empty();
                                    }
                                    onTrackInfoReady(currentTrackInfo, info);
                                }
                            };
                            StreamInfoTask downloader = new StreamInfoTask(shoutcastListener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { currentTrackInfo.uri });
                        } else {
                            onTrackInfoReady(currentTrackInfo, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = currentTrackInfo;
                        // For files and assets the listener ignores the returned info and always
                        // passes empty info, so the statistics section of the dialog stays hidden.
                        TrackInfoListener listener = new TrackInfoListener() {
                            public final void onTrackInfo(ShoutcastInfo result) {
                                onTrackInfoReady(currentTrackInfo, ShoutcastInfo.empty());
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when set, e.g. folder
                        // "eps" and uri "a.mp3" open "eps/a.mp3".
                        if (currentTrackInfo.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = currentTrackInfo.uri;
                                String dir = (playlist != null) ? playlist.folder : null;
                                String path = (dir != null && !"".equals(dir))
                                        ? (dir + "/" + uri)
                                        : uri;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException exception) {
                                // Opening the asset failed: the fetch is abandoned and the spinner
                                // is closed through the handler, outside the current dialog
                                // callback.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        }
                                    }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { currentTrackInfo.uri });
                        }
                    }
                } else {
                    // No item to fetch, for example after a cancel; the spinner is closed through
                    // a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Called from task callbacks or directly from onPrepareDialog; the dialog swap is posted to
     * the main thread so it never runs inside the spinner's own prepare step.
     */
    private void onTrackInfoReady(final AudioItem currentTrackInfo, final ShoutcastInfo result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(currentTrackInfo, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    // Runs isNewBadHtml for the address and discards the result.
                    isNewBadHtml(currentTrackInfo.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the stream info. Only info other than the object
     * ShoutcastInfo.empty() returns adds the song title and a block of status, listener and
     * bitrate lines; artist, album and year always end up empty.
     */
    private void setTrackInfo(AudioItem trackInfo, ShoutcastInfo result) {
        String info;
        if ((result != null) && (result != ShoutcastInfo.empty())) {
            String line = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Example: item title "Live" and song title "Song" give "Live", two line
                // separators, then "Song".
                trackInfoTitle = trackInfo.title + line + line + result.getSongTitle();
            } else {
                trackInfoTitle = trackInfo.title;
            }

            // A non-zero status is shown as online, zero as offline.
            info = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + line
                    + getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))
                    + line
                    + getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))
                    + line
                    + getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))
                    + line
                    + getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = trackInfo.title;
            info = "";
        }
        trackInfoShoutcast = info;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    /**
     * Shows the go-to-current-track item under the same condition onOptionsItemSelected checks, so
     * the item is hidden whenever tapping it would only show the no-current-track toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible;

        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            visible = false;

            int index;
            boolean isCurrent;

            if ((playlist != null) && (audioService != null)) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
                if (isCurrent && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed when the manager has
     * an expanded list, or reloaded with a one-day max age when it has a saved one.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast12337_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is going through a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the four local receivers; each step is guarded, so a
     * second onStart without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Binding with a START intent and BIND_AUTO_CREATE creates the audio service if
            // needed; results arrive in audioServiceConnection.
            Intent bindIntent = new Intent(
                    "com.mivorio.dev430593.app473830.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent startIntent = new Intent(
                    "com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );
            // The cache service is started as well as bound, so it keeps running for downloads
            // after this activity unbinds in onStop.
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // Service is already bound; select this activity's file in case there's more than one activity using the service
            audioCacheService.selectFile("audio_cache.dat");     // for backward compatibility, select global cache
            audioCacheService.preload("Podcast12337_cache.dat");
        }

        // Each receiver is registered through the LocalBroadcastManager, so it only gets
        // broadcasts sent inside this process, and each has a matching unregister in onStop.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down everything onStart set up, in a fixed order: save the playlist, stop the sync
     * task, unbind the audio service, detach the cache from the adapter, request a cache save,
     * unbind the cache service, then unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skip the save while the manager is already saving or expanding, since the manager
            // then works from the list it already holds.
            if (!Podcast12337_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            // Leave adapter with its data but without the cache service
            adapter.setCache((CacheSnapshot) null);
        }

        // The save request runs before the cache service reference is nulled a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Cleared so setStatusText and other lookups find fresh views after the activity restarts.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a ringtone action is
     * pending, continue to the storage permission step; otherwise forget the pending action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_REQUEST_CODE:
                // Try again in case user went out of app and turned it on
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingItemId != -1) {
                            requestRingtonePermission(pendingRequestCode, pendingItemId);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the pending ringtone action only when the first result is a grant; the pending
     * fields are reset afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_FOR_RINGTONE_ID: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_ID: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_FOR_ALARM_ID: {
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Writes the keys read back in onCreate; the fetch item goes in only when set, so a restored
     * null means no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is kept but not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(KEY_SHOUTCAST_INFO, trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(KEY_SHOW_PROGRESS, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_LISTENING_TO, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the toolbar title colour unless the callback passes -1.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12337_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; the episode screen opens through the ad loader with the
     * track index and the playlist placed in the manager's loaded slot.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent episodeIntent = new Intent(this, Podcast12337_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);

        Podcast12337_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, episodeIntent));
    }

    /**
     * Each entry is added with the action code as its group id and the list position as its item
     * id, which onContextItemSelected decodes. Nothing is added for an invalid position, and only
     * track info and share are offered while the cache service is unbound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Remote, non-local items not yet cached get the download, cancel, stream, pause, stop
            // and rewind choices; every other item goes to the branch below, which also offers
            // delete for cached files.
            if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                // Download and Play / Download only
                if (downloadEnabled) {
                    String uri = item.uri;
                    boolean canDownload = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(uri);
                        // Download choices appear only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming,
                        // so only download-only remains.
                        canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        // Allow user to always stream (even after download)
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel Download
                {
                    String uri = item.uri;
                    if ((audioCacheService != null) && (audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }

                // Stream
                {
                    String uri = item.uri;
                    boolean canStream = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(uri);
                        // Example: an item in the STREAMING state gets no Stream entry but can
                        // still be downloaded, while a QUEUED item can still be streamed.
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                }

                {
                    // Current track means the service holds this playlist and the list's current
                    // index is this position.
                    boolean currentTrack = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);

                    // Pause (for current track only if it is playing)
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop (for current track only)
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind (current track)
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Rewind (for items with a play-position in cache)
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean currentTrack = (audioService != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);

                // Play (if not already playing)
                AudioService.PlaybackState state = playlist.state;
                if (!currentTrack || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (currentTrack) {
                    // Pause (for current track if playing)
                    if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop (for current track if not stopped)
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    // Rewind (for current track)
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Rewind (for items with a play-position in cache)
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete from cache (items in cache only)
                if ((item != null) && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share the selected episode only
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether or not audio
     * is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis;

        playingThis = ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
        );

        return playingThis;
    }

    /**
     * Picks the shuffle mode from the playlist first, then from the service, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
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

    // The mode setRepeatMode saved under REPEAT_MODE; OFF when none is saved
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to both service and playlist and stores its name under REPEAT_MODE, which
     * savedRepeatMode reads back for every list the manager delivers. commit writes synchronously,
     * and one Toast is reused so quick taps replace its text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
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
     * The playlist travels to the manager through its static loaded-playlist slot, while the
     * intent only names the file, so the slot must be set before the service handles SAVE.
     */
    private void savePlaylist() {
        // Save using loaded/saved collection in manager
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast12337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12337_playlist.json");
        Podcast12337_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Example: with lastBadHtml "u1", the address "u2" returns true and "u1" returns false; a null
     * address always returns false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * blocks the ringtone type in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so it must tell them apart by the button code.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action, then either runs it at once when storage access is granted or
     * asks for the permission, with a rationale dialog first when the platform suggests one; a
     * granted request finishes in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int ringtoneTypeRequestCode, int requestedId) {
        pendingRequestCode = ringtoneTypeRequestCode;
        pendingItemId = requestedId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why storage access is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast12337.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneTypeRequestCode);
            }
        } else {
            // Store permission has been granted; invoke user action again
            switch (ringtoneTypeRequestCode) {
                case PERMISSION_REQUEST_CODE_FOR_RINGTONE_ID:
                    setRingtone(requestedId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_ID:
                    setRingtone(requestedId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_FOR_ALARM_ID:
                    setRingtone(requestedId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Before Android M there is no separate system-settings write access to ask for, so this is
     * always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (canWriteSystemSettings());
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean canWriteSystemSettings() {
        return android.provider.Settings.System.canWrite(this);
    }

    /**
     * Records the pending action and explains why access is needed; OK opens the system
     * write-settings screen for this package and onActivityResult continues from there, while any
     * other choice clears the pending action.
     */
    private void requestWriteSettings(int ringtoneTypeRequestCode, int requestedId) {
        pendingRequestCode = ringtoneTypeRequestCode;
        pendingItemId = requestedId;

        // Explain to the user why the system settings permission is needed
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, WRITE_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws, which the
     * callers here cannot trigger because they only pass those three.
     */
    private String getRingtoneLabel(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones only, that the device has telephony;
     * it then passes item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class
                        );
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text for instance saving and shows it in the title view, finding that view lazily
     * because onStop and playTrack reset the reference.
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
     * Sets the playlist cursor, then reads the item through the adapter, so nothing plays until
     * refreshAdapter has installed one; it also needs a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem newItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            newItem = adapter.getItem(index);
        }

        if ((newItem != null) && (audioService != null)) {
            // Make sure the playlist is shared with the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            if (audioCacheService != null) {
                // A saved cache position of 0 or more is passed as SEEK_TO, so playback resumes
                // where it stopped; a negative value starts from the service's default.
                int position = audioCacheService.getProgress(newItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Null this in case it was left over from a previous episode
            titleView = null;

            // If the service connection has not arrived, the same play intent is also used to
            // bind, and the connection callback runs when it does.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist and cache,
     * restores the saved scroll row, then consumes any auto-play request in the same way
     * onServiceConnected does.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast12337
            );
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing more to do without a pending request, so the early return leaves
                // pendingAutoPlay unchanged.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void startCacheSync() {
        // Each call cancels the previous task and starts a new one, which is the one onStop
        // cancels.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Gives the playlist to the service, keeping the playing track's index when the list was replaced
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field first, so the equals check compares the
        // service's list with the new list itself and index work is skipped when they are the same
        // object.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist active = audioService.getPlaylist();
            if (active != null) {
                Playlist.isLoggingEnabled();
                if (!active.equals(playlist)) {
                    // The service is on some other screen's playlist, so the new list is not
                    // handed over.
                    if (!active.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = active.getCurrentIndex();
                    // Example: if the service's list has index -1 but the service is playing an
                    // item whose address sits at position 4 of the new list, indexOf or indexOfUri
                    // yields 4 and the new list's cursor moves there.
                    if (index == -1 || !AudioItem.areSame(active.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing track in the new list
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
                // The new list takes the service's current playback state, so rows show playing or
                // paused correctly.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or remembers the request in
     * progressWhenReady when the menu has not been built yet.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the allowed age in milliseconds;
     * the outcome comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to
     * refreshPlaylist.
     */
    private void loadPlaylist(long checkDelay) {
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast12337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12337_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", checkDelay);
        startService(intent);
    }

    /**
     * Places a freshly built list with this screen's name, modes and detail class in the manager
     * slot, then asks the manager to expand it from the resource arrays and save afterwards;
     * PLAYLIST_EXPANDED or ERROR ends the spinner shown here.
     */
    private void refreshPlaylist() {
        // Update the playlist; Save after refreshing
        Intent intent = new Intent(
                "com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast12337_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12337/podcast_playlist_12";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast12337_Episode";
        Podcast12337_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12337_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12337_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12337_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12337_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast12337_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Scrolls to the row stored under listIndex by savePlayerState, or to row 0 when none is
     * stored; the activity-private preferences keep it separate from other screens.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, plus the playlist's state name and current index; nothing is written without a
     * layout manager.
     */
    private void savePlayerState() {
        // Save the first onscreen row number in the preferences.
        int firstVisibleRow;
        if (layoutManager != null) {
            if (-1 != (firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition())) {
                // keep same value
            } else {
                firstVisibleRow = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // First visible audio row
                    editor.putInt("listIndex", firstVisibleRow);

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
     * Always returns "podcast_event".
     */
    private static String getEventName() {
        String eventName = "Podcast";

        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist, so events from
     * another screen's playback are dropped before any action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if the audio isn't playing us
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Refresh adapter
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Reflect progress in seek-bar
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // A service error replaces the status line; an error broadcast without a message
                // is ignored.
                String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the files on storage, then redraws the rows
     * if any entry changed. It runs as a raw AsyncTask with Object parameters, and its result is a
     * Boolean telling whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        // Compares the cache state with the playlist in a background thread
        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            // Read once, since onStop clears the fields and the main thread replaces the playlist
            final AudioCacheService audioCacheService = Podcast12337.this.audioCacheService;
            final AudioService audioService = Podcast12337.this.audioService;
            final Playlist playlist = Podcast12337.this.playlist;

            // Without a playlist or cache service the task does nothing and reports no change.
            if ((playlist != null) && (audioCacheService != null)) {
                final boolean externalStorage = StorageUtils.isExternalStorageAvailable();

                boolean userRequestedCaching = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Tell the cache which items are current and playing
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // playing one, so no row of this list counts as current.
                    AudioItem playingItem = isPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled each step, so onStop or a newer startCacheSync
                    // ends it early.
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);

                            boolean cached = audioCacheService.hasEntry(uri);
                            if (cached) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // Verify file is still there if reported cached
                                if (cacheItem.available) {
                                    boolean externalFileExists = false;
                                    if (externalStorage && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File existingFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (existingFile.exists()) {
                                            externalFileExists = true;
                                        }
                                    }
                                    if (!externalFileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalFileExists = false;
                                    if (externalStorage && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File existingFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (existingFile.exists()) {
                                            externalFileExists = true;
                                        }
                                    }
                                    if (externalFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when the user allows downloads and
                                // the item is remote and not a live stream.
                                if (userRequestedCaching && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Start a download that was queued but not started yet
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Items no longer playing are marked stopped
                                    if (!isPlaylist || !currentItem) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The playing item's cache state follows the service: STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves the state as it was.
                            if (isPlaylist && currentItem) {
                                // Update state of the cache item that is currently playing
                                CacheItem.CacheState newState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    audioCacheService.setState(uri, newState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check which cache items are actually there
                    int count = playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            boolean cached = audioCacheService.hasEntry(uri);
                            if (cached) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // Verify file is still there if reported cached
                                if (cacheItem.available) {
                                    boolean stillInstalled = false;
                                    if (externalStorage && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File existingFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (existingFile.exists()) {
                                            stillInstalled = true;
                                        }
                                    }
                                    if (!stillInstalled) {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalFileExists = false;
                                    if (externalStorage && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File existingFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (existingFile.exists()) {
                                            externalFileExists = true;
                                        }
                                    }
                                    if (externalFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object res) {
            // The result is unboxed, so doInBackground must always return a non-null Boolean; a
            // cancelled task does not redraw.
            Boolean result = (Boolean) res;
            if (!isCancelled() && result) {
                if (playlistView != null) {
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the manager's outcome broadcasts: a loaded or expanded list replaces the current
     * one, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service takes the new list when
                // it has none or holds the list being replaced.
                boolean replace = (audioService != null)
                        ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))
                        : false;
                // Repeat is read back from the saved mode and shuffle taken from currentShuffleMode
                // on every list received from the manager.
                Playlist.RepeatMode repeat = savedRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist newPlaylist = Podcast12337_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Assign new values
                    playlist = newPlaylist;

                    // Make sure the playlist info is shared with the service
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // The loaded list is written back to the playlist file at once, through the
                    // same manager slot that just delivered it.
                    savePlaylist();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example one older than the allowed age, so a fresh
                // expansion is requested.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replace = (audioService != null)
                        ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                        : false;
                // Same steps as the loaded case but without savePlaylist, since refreshPlaylist
                // asked the manager to save after expanding.
                Playlist.RepeatMode repeat = savedRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist newPlaylist = Podcast12337_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Make sure the playlist info is shared with the service
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshItem();
            } else if (!"com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app473830.Podcast12337.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, so only names of PlaylistStatus
                // constants are accepted; only ERROR_EXPANDING changes the screen, by stopping the
                // spinner.
                String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into row redraws or toasts, always on this activity's own
     * playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update visible rows to show the latest status
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                // Download results redraw the list only when the address belongs to this playlist,
                // so downloads started from other screens cause no redraw.
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)
                        && (playlist.indexOfUri(fromUri) != -1)) {
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast12337.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files this activity selects and preloads in onStart or on
                    // connection trigger a resync, because another screen may load its own cache
                    // file.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast12337_cache.dat")) {
                        // Resync cache with current activity's playlist
                        startCacheSync();
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast12337.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService but shows nothing for either outcome.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the ringtone was set
            } else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }
}
