/*
 * Lists one podcast's episodes in a RecyclerView and drives their playback, caching and use as
 * device sounds through bound services and local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four LocalBroadcastManager receivers. onStop unbinds them and
 * unregisters the receivers, so every service call here first checks for a null reference. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Podcast19556_PlaylistManager, whose broadcasts install the new list, line it up with the
 * service's current track and refresh the adapter. Track info lookups, permission requests and the
 * refresh spinner keep their progress in fields that onSaveInstanceState and onCreate carry across
 * recreation.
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
 * Activity showing the podcast episode list and controlling playback
 * through the AudioService and the AudioCacheService.
 */
public class Podcast19556 extends MivorioActivity
        implements View.OnClickListener,
        ItemListeners.ItemClickListener,
        ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener,
        PlaylistAdapter.AdapterCacheListener {


    /**
     * Creates a PendingIntent that starts the AudioService playing a track.
     *
     * @param playlist      the playlist containing the track
     * @param trackIndex    index of the track to play
     * @param title         String to display as the title, or null
     * @param requestCode   request code for the PendingIntent
     * @return the PendingIntent for the service
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {

        // Wraps the intent from createPlayIntent in a service PendingIntent with no flags. With
        // flags 0 the platform hands back an existing PendingIntent when both the request code and
        // the intent match one already made, and extras do not count toward that match. The old
        // extras are then kept, so callers pass a fresh code from RequestCodes.next() to get one
        // that carries the current track index and title.
        PendingIntent pendingIntent =
                PendingIntent.getService(context,
                        requestCode,
                        createPlayIntent(context,
                                playlist,
                                trackIndex,
                                title),
                        0);

        return pendingIntent;
    }


    /**
     * Builds the explicit PLAY intent for AudioService. Besides the track index and player type,
     * it carries the playlist id when a playlist is given and the playlist manager's action
     * prefix. It also nests a PendingIntent that starts the manager loading this podcast's saved
     * playlist file, so whoever receives the play request can trigger that load itself.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {

        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE);

        // Without a playlist the PLAYLIST_ID extra is left out entirely rather than sent empty.
        if(null != playlist) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast19556_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra.
        if(null != title && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        Intent loadIntent =
                Podcast19556_PlaylistManager.createLoadIntent(context, "Podcast19556_playlist.json");

        // Each call takes a new request code, so successive load PendingIntents stay separate
        // objects instead of collapsing into one shared instance.
        PendingIntent intentPlaylistLoad = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", intentPlaylistLoad);

        return intent;
    }

    /**
     * Gates the download-and-play and download-only entries of the track context menu. It is
     * private and nothing in this class assigns it, so it keeps Java's default of false.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper =
            new MivorioActivity.ParentChecker();

    /**
     * Sent as the PLAYER_TYPE extra on start and play requests. It is also assigned to
     * audioService.playerType each time this activity hands the service its playlist or sends it a
     * command.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Group ids for the track context menu. onCreateItemContextMenu adds each item with one of
     * these as its group and the track position as its item id, and onContextItemSelected switches
     * on the group to pick the action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_WITHOUT_PLAY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY_IN_LIST = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Keys in this activity's private preferences, written by saveListPosition. Only the list
     * index is read back, by restoreScrollPosition.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * the progress dialog starts the lookup, and the info dialog shows its result.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Permission request types
    private static final int METHOD_RINGTONE = 1;
    private static final int METHOD_NOTIFICATION = 2;
    private static final int METHOD_ALARM = 3;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult. The METHOD_
     * values 1 to 3 above double as runtime permission request codes, so this one has to differ
     * from all three.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They let track info,
     * an unfinished lookup, the refresh spinner and the status text survive recreation.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String SAVED_LAST_HTML = "LastBad7Html";
    private static final String SAVED_PROGRESS_IN_ACTION_BAR = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_ACTION_BAR = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Intent extra naming a track to start playing. onCreate reads it only when there is no saved
     * state, so a recreation does not start the track a second time.
     */
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private TextView trackTitleView;

    private SeekBar seekBar;

    private View trackInfoView;

    private TextView currentTimeView;

    /**
     * Last error message shown in the track title view. It is kept so onCreate can show it again
     * after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    // Passed to ActivityIdResolver when building the share text
    int activityId = -1;

    /**
     * Together with pendingPermissionType, remembers which track and which sound type a permission
     * request was for while the system dialog or the settings screen is open. Both go back to -1
     * once the request is carried out, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    // Permission request type, -1 when none is pending
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Screen rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    private int toolbarColor;

    private int colorPrimary = -536870913;

    private int colorSecondary = -536870913;

    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queuing a
     * new toast for each tap.
     */
    private Toast toast = null;

    /**
     * The bound flag is set only in onServiceConnected; the binding flag is set just before
     * bindService. onStart binds only when both are clear, and onStop unbinds when either is set,
     * because bindService registers the connection before its callback arrives.
     */
    private boolean audioServiceBoundFlag = false;
    private boolean audioServiceBindingFlag = false;

    /**
     * The same pair of flags for the cache service connection, following the same rules.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    private boolean configRetained;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Replaced when the playlist manager reports a loaded or expanded list. onServiceConnected
     * also swaps in the service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot currentCache;

    // Whether to allow setting a ringtone
    private boolean ringtoneAllowed = false;
    // Whether to allow setting a notification sound
    private boolean notificationAllowed = false;
    // Whether to allow setting an alarm sound
    private boolean alarmAllowed = false;
    // Whether to allow sharing
    private boolean shareEnabled = false;
    // Whether to show share menu
    private boolean shareMenuShown = false;

    /**
     * Request to start the first track once both the playlist and the audio service are ready. It
     * is reset in onCreate and cleared after one attempt in refreshAdapter or onServiceConnected.
     */
    private boolean autoStartPending;

    /**
     * The running cache reconciliation, if any. startCacheSync cancels the old one before starting
     * another, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * playlistExpandable means the list comes from the playlist manager rather than only from
     * resource arrays. needRefreshAction keeps the refresh item in the menu, and refreshInProgress
     * asks onCreateOptionsMenu to show the spinner once that item exists. All three are saved with
     * the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshInProgress;

    /**
     * The refresh menu item while the menu includes it, otherwise null. showRefreshAction and
     * hideRefreshAction expand or collapse it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, and onPrepareDialog applies it.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog sections, filled by fillTrackInfo and shown by
     * onPrepareDialog. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being looked up; non-null while a lookup runs. It is saved as a
     * Parcelable so onPrepareDialog can start the lookup again after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Lookup task behind the progress dialog. It is cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;

    /**
     * Uri of the last live stream whose lookup returned no info. isNewHtml compares against it, so
     * a repeat request for the same stream shows the empty result without another network request.
     */
    volatile String lastBadHtml;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track to start, taken from the launching intent, or -1. It is cleared after the first
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current-time view between invisible and visible. blinkVisible starts
     * false, so the first run hides the view and the next one shows it again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTime; until that happens there is nothing
            // to blink.
            if(null == currentTimeView) {
                return;
            }

            if(blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });


    /**
     * Builds the share text for an item: the title, then artist, album and formatted year in
     * parentheses, then the uri, all wrapped in the listening_to string. For title "Episode 5",
     * artist "Host" and no album or year, the inner text is "Episode 5 (Host) " followed by the
     * uri. An item without a title falls back to its uri alone. With neither, or with a null item,
     * the result is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String title = "";

        if(null != audioItem) {
            if(null != audioItem.title && audioItem.title.length() > 0) {
                // track has title
                title = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // A field counts only when it is non-null and non-empty. If none of the three
                // counts, no parentheses are added.
                boolean haveArtist = (null != artist && artist.length() > 0);
                boolean haveAlbum = (null != album && album.length() > 0);
                boolean haveYear = (null != year && year.length() > 0);

                if(haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    // The first field present goes in without a comma, and each later one is
                    // prefixed with ", ". For example, artist plus year gives "(Host, " followed
                    // by the date and ")".
                    if(haveArtist) {
                        title += artist;
                        if(haveAlbum) {
                            title += ", " + album;
                        }
                        if(haveYear) {
                            // The year text is parsed to a date and formatted for the locale with
                            // abbreviated names, instead of being shown as raw text.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(haveAlbum) {
                        title += album;
                        if(haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(haveYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // title holds at least the item's title at this point, so a space always separates
                // it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.uri;

            }
            else if(null != audioItem.uri && audioItem.uri.length() > 0) {
                // use the URL if it doesn't have a title
                title = audioItem.uri;
            }
        }

        // An empty result tells callers to use their own fallback, which is the activity name at
        // both call sites.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Shows a confirmation dialog before asking for WRITE_EXTERNAL_STORAGE permission,
     * or sets the sound directly when the permission is already granted.
     *
     * @param type permission request type
     * @param trackIndex index of the track
     */
    private void playWithPermission(final int type, final int trackIndex) {
        // Stored first so onRequestPermissionsResult can find the track after the system dialog.
        // type itself serves as the request code.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Writing the sound needs storage permission on top of the write-settings permission that
        // the callers check first.
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Permission has not been granted yet

            // See whether we should display a dialog ahead of the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog uses one listener for both buttons. OK requests the
                // permission with the stored type as request code. Cancel, any other button, or
                // dismissing the dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Podcast19556.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Omit warning dialog and just request permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // We already have permission, so just do the work
            switch(type) {
                // Maps the method type to the RingtoneManager sound type. Any other type does
                // nothing and only clears the pending request.
                case METHOD_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case METHOD_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case METHOD_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The work ran at once, so nothing is left pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's saved playlist file, passing the
     * allowed age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; on the latter, PlaylistManagerReceiver expands the list
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast19556_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME",
                "Podcast19556_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item and result.
     *
     * @param audioItem the item the info was requested for
     * @param result the retrieved stream info
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        // Clearing these first means onSaveInstanceState stops saving the item and cancelling the
        // progress dialog finds no task. The dialog work is posted to the handler, so it runs on
        // the UI thread whichever thread delivered the result.
        trackInfoTask = null;
        pendingTrackItem = null;

        if(null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The order matters: the progress dialog goes away and the texts and scroll
                    // offset are set before showDialog, because onPrepareDialog reads those
                    // fields.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    fillTrackInfo(audioItem, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // A live stream that returned no info, or the empty marker, is remembered so
                    // the next request for the same uri skips the lookup.
                    if(isNewHtml(audioItem.uri) && audioItem.type.isLiveStream()
                            && (null == result || result == ShoutcastInfo.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog texts from the item and the stream result. With a result, a non-empty song
     * title goes after two line separators. The stream section then lists the online state (status
     * non-zero means online), current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are cleared on every call, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
        if(null != result && result != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
            } else {

                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast =
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate,
                                    result.bitrate);
        }
        else {
            // Without a usable result only the item title is kept, and the empty stream text hides
            // that section.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * A null url counts as not new, so no lookup starts for it.
     */
    private boolean isNewHtml(String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    /**
     * Set audio repeat mode, maybe show message
     *
     * @param mode of repeat
     * @param message to display
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the bound service and to the playlist, then stores its name under
        // REPEAT_MODE, where getRepeatMode reads it back. commit writes synchronously, so the
        // stored value is in place before this method returns.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor e = settings.edit();
            if (null != e) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        // A null or empty message changes the mode silently, which is how the options menu items
        // call it.
        if (null != message && message.length() > 0) {
            if (null != message && message.length() > 0) {
                if(null == toast) {
                    toast = Toast.makeText(this,
                            "",
                            Toast.LENGTH_SHORT);
                }

                if(null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message
     * @param listener listens for Yes and No results
     * @param cancelListener listens for dialog cancellation
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog with back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the episode page for the tapped track.
     *
     * @param position index of the track
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast19556_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is placed in the manager's static slot before the episode screen starts,
        // the same step goto_current_track takes. The launch itself goes through AdLoader.
        Podcast19556_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19556_activity_title);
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
        // Whether the parent screen is reachable is decided by the shared ParentChecker with the
        // argument "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen. The result code is not used; the
        // permission is checked again instead. If it is now granted, the stored request continues
        // into the storage permission step of playWithPermission.
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                // User just enabled permission to change system settings,
                // so go ahead with the requested action
                if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    playWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                // User cancelled or didn't enable settings permission;
                // cancel the pending setting
                pendingPermissionType = -1;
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
     * Called when a button is clicked. Playback commands are sent
     * to the AudioService.
     *
     * @param view the View that was clicked
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (null == view) {
            return;
        }

        switch (view.getId()) {
            // Hands this playlist to the service and asks it to play the playlist's current track,
            // or track 0 when there is no playlist. Without a bound service the tap does nothing.
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    final Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                            (null != playlist ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE);

                    startService(intent);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast19556");
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // If the service is playing this playlist, the service moves to the other track
                // itself. Otherwise only the playlist's current index moves and the list is
                // redrawn, without starting playback.
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(null != playlist) {
                    // Only change current track if playlist is not playing
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(null != playlist) {
                    // Only change current track if playlist is not playing
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            // Toggles between sequential and shuffle, starting from the mode getShuffleMode
            // reports. Only the playlist is changed; the service is not told here.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode;
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);

                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);

                }
                if (null != playlist) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the
                // playlist's mode or, when there is none, from the stored preference.
                switch (null != playlist && null != playlist.repeatMode ? playlist.repeatMode : getRepeatMode()) {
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
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are added with the track position as item id and the action as group id; see
        // onCreateItemContextMenu(). An id of -1 is not a track and goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();

            // Track info is handled before the switch. The item is stored and the progress dialog
            // shown, and onPrepareDialog then starts the lookup for that item.
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }

            Intent intent;
            int requestCode;
            PendingIntent pendingIntent;
            switch (groupId) {
                // Setting a sound goes through two permission steps. Write-settings comes first,
                // through the system screen on API 23 and up; storage permission follows in
                // playWithPermission. When the matching allowed flag is false, the item does
                // nothing.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            playWithPermission(METHOD_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(METHOD_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            playWithPermission(METHOD_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(METHOD_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            playWithPermission(METHOD_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(METHOD_ALARM, position);
                        }
                    }
                    break;
                // The share text comes from buildNowPlayingText for the chosen track, with the
                // activity name as fallback. A missing item or playlist shows a toast instead, and
                // nothing is shared.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (null != audioItem) {
                                String extraText = buildNowPlayingText(audioItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to,
                                            ActivityIdResolver.getName(this, activityId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only remote, non-live items can be downloaded. The PendingIntent, made with a
                // fresh request code, is the play request handed to the cache service for
                // autoplay. With the cache service bound it is called directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY set starts the service.
                case MENU_GROUP_DOWNLOAD:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);

                        if(null != audioItem &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {

                            requestCode = RequestCodes.next();
                            pendingIntent =
                                    createPlayPendingIntent(this,
                                            playlist,
                                            position,
                                            audioItem.title,
                                            requestCode);

                            if(null != pendingIntent) {
                                if(null != audioCacheService) {
                                    audioCacheService.downloadFile(audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent("Podcast", "Play", "Podcast19556");
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Applies the same checks as download-and-play, but queues the download without
                // autoplay and without a play PendingIntent.
                case MENU_GROUP_DOWNLOAD_WITHOUT_PLAY:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);

                        if(null != audioItem &&
                                audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {

                            if(null != audioCacheService) {
                                audioCacheService.download(audioItem.uri,
                                        false);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; otherwise nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem audioItem = playlist.getItem(position);

                        if(null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both entries start the track through playTrackAt, which resumes from the cached
                // progress when there is some.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY_IN_LIST:
                    playTrackAt(position);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast19556");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // position is its current track. Before the command is sent, the service is marked
                // active with this player type.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }

                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }

                    }
                    break;
                // For the track the service is on, playback seeks to 0 and the saved progress is
                // reset. For any other track only the saved progress is reset, so its next play
                // starts from the beginning. The list is redrawn only when something changed.
                case MENU_GROUP_REWIND:
                    if (null != audioService && null != playlist) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if(null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if(null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            if(null != audioCacheService) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                startService(new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class)
                                        .putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                                audioItem.uri));
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every known group counts as handled, even when its guards let it do nothing.
        return true;
    }

    /**
     * Called when the activity is created. Sets up the list and
     * loads or builds the playlist.
     *
     * @param savedInstanceState saved state, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the saved fields, reads any auto-play request, then builds
        // the playlist or starts its load. The services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager for receiving broadcasts within this process
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19556_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The RecyclerView's own size does not change with its contents, so adapter changes need
        // not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isRotating = false;
        // isRotating becomes true when the info dialog was open or a lookup was pending.
        // loadPlaylist below then gets an age of 0 instead of 24 hours.
        if (null != savedInstanceState) {
            isRotating = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = isRotating;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_HTML);
            // Restoring the item here lets the progress dialog, which the platform shows again
            // during the restore, start its lookup again in onPrepareDialog.
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_PENDING_TRACK_ITEM);
            if (null != pendingTrackItem) {
                isRotating = true;
            }

            // Do this regardless of whether we're getting track info
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            // The last error message is put back into the track title view.
            if (null != statusText) {
                setStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(SAVED_PROGRESS_IN_ACTION_BAR);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_ACTION_BAR);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if(null != intent) {
            // Read only on a fresh start; after recreation it stays -1, so a rotation does not
            // start the track again.
            autoPlayTrack = null == savedInstanceState ? intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate asks for an automatic start, so the flag starts cleared each time.
        autoStartPending = false;

        // When the manager is idle, the resource arrays decide whether the list is expandable. An
        // expandable list is loaded from the saved file with a limit of 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, or 0 when recreating with track info. Otherwise the playlist is built
        // here from the arrays.
        if (!Podcast19556_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast19556_track_types,
                            R.array.Podcast19556_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the list from the last saved version
                loadPlaylist(isRotating || showingTrackInfo ? 0 :
                        24 * 60 * 60 * 1000); // expiration period of 24 hours
            }
            else {
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // expandPlaylist uses this same name, so both ways of building produce a playlist
                // with one identity.
                expander.name = "Podcast19556/podcast_playlist_26";

                final Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(this,
                                R.array.Podcast19556_track_files,
                                R.array.Podcast19556_track_titles,
                                R.array.Podcast19556_track_descriptions,
                                R.array.Podcast19556_track_types);

                // Fixed settings: manual source, the current shuffle mode, repeat off and the
                // episode screen as detail class. expandPlaylist applies the same ones.
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19556_Episode";

                playlist = resourceExpander.build();

                // The adapter is created now, because this playlist is ready without waiting for
                // the manager.
                refreshAdapter();
            }
        }
        else {
            // The manager is already loading or expanding. Its broadcast will install the playlist
            // once onStart registers the receiver.
            if (null == savedInstanceState) {
                // When first starting, take a guess about the status. loadPlaylist() will
                // know for sure and will adjust as necessary.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast19556_track_types,
                        R.array.Podcast19556_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, this only sets refreshInProgress, and
            // onCreateOptionsMenu shows the spinner later.
            if (Podcast19556_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:

                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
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
                                })
                                .create();

                return dialog;
            case DIALOG_GET_TRACK_INFO:
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a fresh one. With no task running, the cancel
                // leaves the fields as they are.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Called when creating the menu in the action bar.
     *
     * @param menu an object representing the menu
     * @return true when successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays in the menu only when shareMenuShown is set, and refresh only when
        // needRefreshAction is set. The refresh item is kept in refreshMenuItem. If a refresh was
        // asked for before the menu existed, showRefreshAction now expands it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            // Make the item visible
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load fills the same banner container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info task and drops the reference
     * to the audio service.
     */
    @Override
    public void onDestroy() {

        // Any lookup still running is cancelled and its reference dropped, since nothing will show
        // its result after this point.
        if(null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // No longer needed
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Handle options at the top of the screen
     *
     * @param item a menu item
     * @return true if handled, false if not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; everything else goes to the superclass.
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // Repeat choices from the menu need a playlist and change the mode without a toast.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
                break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
            }
                break;
            // Opens the episode screen for the track the service is on, under the same conditions
            // onPrepareOptionsMenu uses to show the item. Otherwise a toast says there is no
            // current track, and the item still counts as handled.
            case R.id.goto_current_track:
                if(null != playlist && null != audioService) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if(isPlayingThisPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast19556_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast19556_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);

                        handled = true;
                    }
                }

                if(!handled) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.refresh:

                // The scroll position is saved before the expand, so restoreScrollPosition in
                // refreshAdapter returns to it when the new list arrives.
                saveListPosition();

                expandPlaylist();

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast19556");

                handled = true;
                break;
            case R.id.preferences:
                intent =
                        new Intent(this,
                                PodcastPreferences.class);

                startActivity(intent);
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track string, followed by
            // the playing item's uri. When nothing plays but the list has a current track,
            // buildNowPlayingText supplies the text. Failing both, the activity name is used.
            case R.id.share:

                String extraText = "";
                if(null != audioService && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(null != audioItem) {
                        String url = audioItem.uri;

                        if(extraText.length() > 0) {
                            extraText += " ";
                        }

                        extraText += url;
                    }
                }
                else if(null != playlist && playlist.getCurrentIndex() != -1) {
                    // Nothing is playing, but there's a current track
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, extraText);

                startActivity(intent);

                handled = true;
                break;
            // Stop counts as handled even without a bound service.
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index each time the activity
        // leaves the foreground.
        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info and description) shows its heading,
        // divider and text only when its text is non-empty, and hides all three otherwise. The
        // title falls back to track_has_no_title when empty.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && null != trackInfoView) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    titleText.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // SHOUTcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // dialog has laid out the new text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A null item means there is nothing to look up, and the last branch just removes the
            // progress dialog.
            final AudioItem audioItem = pendingTrackItem;

            if (null != audioItem) {
                // A live stream is queried with StreamInfoTask, unless its uri is the last one
                // that returned no info; in that case the empty result is shown at once.
                if (audioItem.type.isLiveStream()) {

                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // Go grab the HTML - we'll hear when the task is done
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(ShoutcastInfo result) {
                                        showTrackInfo(audioItem, result);
                                    }
                                };

                        StreamInfoTask downloader = new StreamInfoTask(listener);

                        trackInfoTask = downloader;

                        downloader.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };

                    // An asset is opened from the app's assets, prefixed with the playlist folder
                    // when there is one: folder "shows" and uri "ep1.mp3" give "shows/ep1.mp3". If
                    // opening fails, the lookup state is cleared and the progress dialog is
                    // removed through the handler.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetInfoTask =
                                new AssetInfoTask(listener);

                        trackInfoTask = assetInfoTask;

                        AssetFileDescriptor fileDescriptor = null;
                        try {
                            String assetPath = audioItem.uri;
                            String folder = null != playlist ? playlist.folder : null;
                            if (null != folder && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            fileDescriptor = getAssets().openFd(assetPath);

                            assetInfoTask.execute(fileDescriptor);

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        pendingTrackItem = null;
                                    }
                                });
                            }
                        }
                    } else {
                        // Go grab the HTML - we'll hear when the task is done
                        RemoteInfoTask channelLoader = new RemoteInfoTask(listener);

                        // Any other item is looked up by RemoteInfoTask, which reports through the
                        // same listener.
                        trackInfoTask = channelLoader;

                        channelLoader.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no item, the progress dialog is removed on the next pass of the UI thread.
                if(null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            pendingTrackItem = null;
                        }
                    });
                }
            }
        }
    }


    /**
     * Updates menu item states.
     * @param menu menu for the activity
     * */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current index.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if(null != item) {
            boolean enabled = (null != playlist && null != audioService);

            if(enabled) {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                if(!isPlayingThisPlaylist || currentTrackIndex == -1) {
                    enabled = false;
                }
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the permission request made by playWithPermission()
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // The request code is the METHOD_ type that was given to requestPermissions. An empty
        // grantResults, which the platform delivers when a request is interrupted, counts as
        // refused. The pending request is cleared on every path, the default one included.
        switch(requestCode) {
            case METHOD_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted, do the work
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case METHOD_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted, do the work
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case METHOD_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted, do the work
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Reloads or re-expands an expandable playlist when the user returns to the activity.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable lists are refreshed on return. An expanded list is expanded again, and a
        // saved one is reloaded if older than 24 hours; other states leave the list alone.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast19556_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Check for an update in case the list is more than 24 hours old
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configRetained is set here on a configuration change and reset in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup runs.
        if(null != pendingTrackItem) {
            outState.putParcelable(SAVED_PENDING_TRACK_ITEM, pendingTrackItem);
        }

        outState.putString(SAVED_LAST_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the open dialog, so the restored dialog opens at the same
        // place.
        if(showingTrackInfo && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_PROGRESS_IN_ACTION_BAR, refreshInProgress);
        outState.putBoolean(SAVED_NEED_ACTION_BAR, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start, picking up changes made in
        // PodcastPreferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag is set before bindService, so a second onStart before the connection
        // arrives does not bind twice.
        if(!audioServiceBoundFlag && !audioServiceBindingFlag) {
            audioServiceBindingFlag = true;
            final Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", PLAYER_TYPE);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so unbinding in onStop does not end it;
        // BIND_NOT_FOREGROUND keeps this binding from raising it to foreground priority. When the
        // service is already bound, the cache files are selected again.
        if(!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
        }
        else {
            if(audioCacheBound && null != audioCacheService) {
                audioCacheService.selectFile("audio_cache.dat");

                audioCacheService.preload("Podcast19556_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every onStart registers a fresh one.
        if(null == audioCacheReceiver) {
            IntentFilter audioCacheFilter =
                    new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(null != audioCacheReceiver) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }


        if(null == audioServiceReceiver) {
            IntentFilter audioServiceFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }


        if(null == ringtoneReceiver) {
            IntentFilter ringtoneServiceFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        // This receiver installs playlists that the manager loads or expands, including a load
        // started in onCreate before this registration.
        if(null == playlistManagerReceiver) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(null != playlistManagerReceiver) {
                 localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves the playlist, unbinds the services and unregisters the receivers.
     */
    @Override
    public void onStop() {

        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if(playlistExpandable &&
                !Podcast19556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, then clears both so onStart binds again.
        if(audioServiceBoundFlag || audioServiceBindingFlag) {
            unbindService(audioConnection);
            audioServiceBoundFlag = false;
            audioServiceBindingFlag = false;
        }

        // The adapter drops its cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if(null != adapter) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Asks for the cache to be saved, passing the bound instance, which may already be null.
        AudioCacheService.requestSave(this, audioCacheService);

        if(audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;

            audioCacheService = null;
        }

        if(null != audioCacheReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if(null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again by setStatusText and similar lookups on next use.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so the spinner state does not carry into the next start.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary colour of -1 leaves toolbarColor unchanged.
        if(-1 != primaryColor) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the parent method
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Fills the context menu for a track in the list.
     *
     * @param menu the context menu
     * @param position of the track
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every item added uses its action as group and the position as id, which
        // onContextItemSelected reads back. An invalid index or a missing playlist leaves the menu
        // empty.
        if(playlist != null && playlist.isValidIndex(position)) {

            final AudioItem audioItem = playlist.getItem(position);

            if(null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Download, stream, playback and delete items need the bound cache service; without it
            // only track info and share can appear.
            if(null != audioCacheService) {
                // A remote, non-live track not yet cached gets download, cancel and stream
                // choices. Every other track, such as an asset, a live stream or a cached
                // download, gets the play choices of the last branch.
                if(null != audioItem &&
                        audioItem.isRemote() &&
                        !audioItem.type.isLiveStream() &&
                        !audioCacheService.isCached(audioItem.uri)) {

                    if(downloadEnabled) {

                        boolean enabled = false;

                        if(null != audioCacheService) {
                            final CacheItem.CacheState state =
                                    audioCacheService.getState(audioItem.uri);

                            // Download is offered only when the track is not queued, downloading,
                            // downloaded or playing, and download-and-play is also left out while
                            // it streams.
                            enabled = (state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING);
                        }

                        if(enabled) {
                            if(audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(MENU_GROUP_DOWNLOAD_WITHOUT_PLAY,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancel = false;

                    if(null != audioCacheService) {
                        final CacheItem.CacheState state =
                                audioCacheService.getState(audioItem.uri);

                        // Cancel appears only while the track is downloading.
                        canCancel = (state == CacheItem.CacheState.DOWNLOADING);
                    }

                    if(canCancel) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;

                    if(null != audioCacheService) {
                        final CacheItem.CacheState state =
                                audioCacheService.getState(audioItem.uri);

                        // Stream appears unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING);
                    }

                    if(canStream) {
                        menu.add(MENU_GROUP_STREAM,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind apply only when the service holds this playlist and
                    // this track is its current one.
                    boolean isPlayingThisPlaylist = (null != audioService &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));

                    boolean isCurrentTrack = (isPlayingThisPlaylist &&
                            playlist.isCurrent(position));
                    final boolean canPlay = isCurrentTrack;

                    final boolean canPause = canPlay;

                    if(canPause && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop needs the service playing or paused, and rewind then appears only past
                    // position 0. For any other track, rewind appears when the cache holds
                    // progress above 0.
                    final boolean canStop = (canPlay && (audioService.isPlaying() || audioService.isPaused()));
                    if(canStop) {
                        menu.add(MENU_GROUP_STOP,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);

                        if(null != audioService && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if(audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                }
                else {

                    boolean isPlayingThisPlaylist = (null != audioService &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));

                    boolean isCurrentTrack = (isPlayingThisPlaylist &&
                            playlist.isCurrent(position));
                    final boolean canPlay = isCurrentTrack;

                    // This branch takes the playback state from playlist.state, which
                    // syncServicePlaylist copies from the service.
                    final AudioService.PlaybackState state = playlist.state;

                    // Play appears unless this is the current track and it is already playing.
                    if(!canPlay || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY_IN_LIST,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if(canPlay) {

                        // Pause appears while playing or preparing, and stop in any state except
                        // stopped.
                        final boolean canPause =
                                (state == AudioService.PlaybackState.Playing ||
                                        state == AudioService.PlaybackState.Preparing);
                        if(canPause) {
                            menu.add(MENU_GROUP_PAUSE,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        final boolean canStop =
                                state != AudioService.PlaybackState.Stopped;
                        if(canStop) {
                            menu.add(MENU_GROUP_STOP,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if(null != audioService && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if(audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for tracks with a cached file.
                    if(null != audioItem && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added last, independent of the cache service.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays named in the extras
     * and then save it to the playlist file. An empty playlist with the same name and settings as
     * onCreate's is placed in the manager's static slot first. The result arrives as
     * PLAYLIST_EXPANDED, which hides the spinner shown below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast19556_PlaylistManager.class);

        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Podcast19556/podcast_playlist_26";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19556_Episode";

        Podcast19556_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19556_track_files);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19556_track_titles);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19556_track_descriptions);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19556_track_types);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19556_playlist.json");

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Configures the adapter.
     * If the adapter does not yet exist, creates a new adapter containing
     * the playlist. Otherwise, just updates the playlist in the adapter.
     */
    private void refreshAdapter() {
        // A null list view means there is nothing to attach to yet.
        if(null == recyclerView) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners. Later calls only
        // swap the playlist and, when bound, the cache.
        if(null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast19556));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(null != adapter) {
                adapter.setPlaylist(playlist);

                // In case the cache is already connected
                if(null != audioCacheService) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Returns to the position saveListPosition stored, which keeps the view steady across
        // refreshes.
        restoreScrollPosition();

        // Auto-play runs here only when the service is already bound; otherwise onServiceConnected
        // tries it. autoPlayTrack wins over autoStartPending.
        if(null != playlist && null != audioService) {

            if(autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so the track starts when the service is stopped, or
                // paused on another playlist. Paused on this playlist, nothing starts but the
                // request is still cleared.
                if(audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingThisPlaylist
                        ) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStartPending = false;
            }
            else if(autoStartPending) {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingThisPlaylist
                        ) {
                    playTrackAt(0);
                }

                autoStartPending = false;
            }
        }
    }

    /**
     * Falls back from the playlist's mode to the service's, then to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if(null == mode) {
            if(null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if(null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // The mode setRepeatMode() saved under REPEAT_MODE; OFF when none is saved.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        String name = null != settings ? settings.getString("REPEAT_MODE", null) : null;
        try {
            return null != name ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
        }
        catch (IllegalArgumentException e) {
            // A stored name that is not a RepeatMode constant makes valueOf throw, and it is
            // treated as OFF.
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Restores the saved scroll position of the list.
     */
    private void restoreScrollPosition() {
        // Reads the index saveListPosition stored, defaulting to 0 for the top of the list.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if(null != settings) {
            int index = settings.getInt(PREFERENCE_LIST_INDEX, 0);

            if(null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        // The view is looked up on first use and cached; onStop leaves it set.
        if(null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(null != currentTimeView) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Cancels any running sync with interruption before replacing it; the old task's loop checks
     * isCancelled and stops early.
     */
    private void startCacheSync() {
        if(null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();

        if(null != cacheSyncTask) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track
     * the service is currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its current track selected. If the
        // service's playlist differs from this activity's and is a different playlist altogether,
        // the service is left untouched. Otherwise the current index is carried over: first the
        // service playlist's index, then a search of the new list by item and by uri. For example,
        // with no index on the service side and the playing item found at 4, the new list gets
        // index 4.
        if(null != audioService && null != newPlaylist) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if(null != audioServicePlaylist) {
                Playlist.isLoggingEnabled();

                if(!audioServicePlaylist.equals(playlist)) {
                    if(!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the item the service
                    // reports as current; otherwise the new list is searched.
                    if(trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(null != audioItem) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the context menu can read it from the playlist.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback state. It returns whether any entry changed, and onPostExecute redraws the list
     * only then.
     */
    class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {


        public CacheSyncTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Local copies, because onStop() and onDestroy() clear these fields on the main thread.
            final Playlist playlist = Podcast19556.this.playlist;
            final AudioService audioService = Podcast19556.this.audioService;
            final AudioCacheService audioCacheService = Podcast19556.this.audioCacheService;

            boolean modified = false;

            // Nothing is done without both a playlist and a bound cache service.
            if(null != playlist && null != audioCacheService) {
                // Storage availability and the download permission are read once per pass, not per
                // item.
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean includeQueued = StorageUtils.isDownloadAllowed();

                if(null != audioService) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so the per-item comparison below does not select a track of
                    // this list.
                    AudioItem currentTrack = (isPlayingThisPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty());

                    final int count = playlist.size();

                    // The loop stops as soon as the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if(null != audioItem) {

                            final String fromUri = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (audioCacheService.hasEntry(fromUri)) {

                                final CacheItem cacheItem =
                                        audioCacheService.getCacheItem(fromUri);

                                // An entry marked available whose file is gone, or cannot be
                                // checked because storage or a file name is missing, is marked
                                // unavailable. A DOWNLOADED entry not marked available is marked
                                // available if its file exists, and otherwise reset to NONE.
                                if (cacheItem.available) {
                                    boolean hasFile = true;

                                    if(!storageAvailable ||
                                            null == audioCacheService ||
                                            null == cacheItem.fileName ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {

                                        hasFile = false;
                                    }

                                    if(!hasFile) {
                                        audioCacheService.setAvailable(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    boolean hasFile = true;

                                    if(!storageAvailable ||
                                            null == audioCacheService ||
                                            null == cacheItem.fileName ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {

                                        hasFile = false;
                                    }

                                    if (hasFile) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                final CacheItem.CacheState cachedState =
                                        cacheItem.state;

                                // Queued downloads are resumed when downloads are allowed, but
                                // only for remote, non-live items.
                                if(includeQueued && cachedState == CacheItem.CacheState.QUEUED) {

                                    if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }

                                } else if (cachedState == CacheItem.CacheState.PLAYING
                                        || cachedState == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; in other service states its entry is left
                            // alone.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState trackState = CacheItem.CacheState.PLAYING;
                                if (audioService.isPlaying()) {

                                    if(audioService.isStreaming()) {
                                        trackState = CacheItem.CacheState.STREAMING;
                                    }

                                    audioCacheService.setState(fromUri, trackState);
                                    modified = true;

                                } else if (audioService.isPaused()) {
                                    trackState = CacheItem.CacheState.PAUSED;

                                    audioCacheService.setState(fromUri, trackState);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if(null != audioItem) {

                            final String fromUri = audioItem.uri;

                            if (audioCacheService.hasEntry(fromUri)) {

                                final CacheItem cacheItem =
                                        audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.available) {
                                    boolean hasFile = true;

                                    if(!storageAvailable ||
                                            null == audioCacheService ||
                                            null == cacheItem.fileName ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {

                                        hasFile = false;
                                    }

                                    if(!hasFile) {
                                        audioCacheService.setAvailable(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    boolean hasFile = true;

                                    if(!storageAvailable ||
                                            null == audioCacheService ||
                                            null == cacheItem.fileName ||
                                            cacheItem.fileName.length() == 0 ||
                                            !new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {

                                        hasFile = false;
                                    }

                                    if (hasFile) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }


        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // A cancelled task, an unchanged cache or a missing list view skips the redraw.
            if(!isCancelled() && modified && null != recyclerView) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's reference; the connection callbacks run
            // on the main thread.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBoundFlag = true;

            if(null != playlist && null != audioService) {
                Playlist otherPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this activity's playlist. A
                // service holding the same playlist keeps its own instance, which this activity
                // and its adapter adopt. A service playing another playlist is left alone.
                if(null == otherPlaylist || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                }
                else if(playlist.isSamePlaylist(otherPlaylist)) {

                    // Playlists match; the service has the latest state
                    playlist = otherPlaylist;

                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if(null != adapter) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }

                // Every connection starts a cache sync so the list shows current cache and
                // playback states.
                startCacheSync();

                // autoPlayTrack takes precedence over autoStartPending. Both are cleared after one
                // attempt, so a later reconnect does not start playback again. refreshAdapter()
                // applies the same rules when the playlist arrives after the service: the track
                // starts only if the service is stopped, or paused on another playlist.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if(autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // Make sure status indicators are updated on action bar
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBoundFlag = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at the shared and the podcast's cache files, then gives the
            // adapter the cache and starts a sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.preload("Podcast19556_cache.dat");

            // The audio service is marked active only when it holds this playlist.
            if(null != audioService && null != playlist &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(null != adapter) {
                adapter.setCache(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // The adapter drops the cache so rows no longer read from a service that is gone.
            audioCacheBound = false;
            currentCache = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(null != adapter) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Shows the service's playback position on the seek bar and in the time view. A position of -1
     * is passed to the seek bar unchanged and shows "0:00". The runnable reposts itself every 1000
     * ms while playing, and stops once the seek bar is gone or playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if(null == audioService) {
                return;
            }

            if(null != seekBar) {

                final int position = audioService.getPosition();

                if(position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
            }
            else {
                return;
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Broadcasts are ignored unless the service holds this playlist. A state change redraws the
     * list, a position change moves the seek bar and time, and an error message goes to the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {

                if(null != seekBar) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                if(null != message) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, downloads of tracks in this list
     * redraw it, deletions of them show a toast, loads of this screen's cache files start a sync,
     * and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                // Only uris found in this playlist cause a redraw.
                if(null != fromUri && fromUri.length() > 0 &&
                        null != playlist && playlist.indexOfUri(fromUri) != -1) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
            else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");

                if(null != fromUri && fromUri.length() > 0 &&
                        null != playlist) {
                    int index = playlist.indexOfUri(fromUri);
                    if(index != -1) {
                        Toast.makeText(Podcast19556.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");

                // Only the two files this screen selects cause a sync, so loads made for other
                // screens are ignored.
                if(null != filename &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast19556_cache.dat"))) {

                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");

                if(null != message && message.length() > 0) {
                    Toast.makeText(Podcast19556.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Installs playlists that the manager reports as loaded or expanded, expands when loading
     * fails, and hides the spinner when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced, and also true when
                // the service holds no playlist yet.
                final boolean isPlayingThisPlaylist =
                        null != audioService &&
                                (null == audioService.getPlaylist() ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat mode comes from the stored preference, and the shuffle mode from the
                // playlist that is still current here, so both survive the replacement.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode orderMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast19556_PlaylistManager.getCurrentPlaylist();

                if(null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    // The service is synced before the adapter refresh, so the current index is
                    // set when the list redraws and any auto-play starts.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Only the loaded path saves the list again; after expanding, the manager
                    // saves it because expandPlaylist asked for that.
                    savePlaylist();

                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built anew from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingThisPlaylist =
                        null != audioService &&
                                (null == audioService.getPlaylist() ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode orderMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast19556_PlaylistManager.getCurrentPlaylist();

                if(null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            }
            else if("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusName =
                        intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if(null != playlistStatusName) {
                    // Only an ERROR_EXPANDING status changes the screen, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);

                    switch(playlistStatus) {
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
     * With the menu item present, its action view is expanded and refreshInProgress stays false.
     * Without it, refreshInProgress is set so that onCreateOptionsMenu expands the item once it is
     * built.
     */
    private void showRefreshAction() {
        boolean canStart = true;
        if (null != refreshMenuItem) {
            canStart = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshInProgress = canStart;
    }

    /**
     * The flag is cleared even when there is no item to collapse.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Puts this playlist in the manager's static slot and asks the manager to write it to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19556.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast19556_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19556_playlist.json");
        Podcast19556_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only with a bound service holding the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService &&
                null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Setting a sound needs mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks whether the device is a phone, as opposed to a tablet.
     *
     * @return true if phone is available, false otherwise
     *
     */
    private boolean isPhoneAvailable() {
        // Without a TelephonyManager the device counts as a phone. With one, a phone type of
        // PHONE_TYPE_NONE means no phone.
        boolean phoneAvailable = true;

        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(null != telephonyManager) {
            phoneAvailable = (telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneAvailable;
    }

    /**
     * Asks for confirmation, then opens the system screen where the user allows this package to
     * change settings; the result returns to onActivityResult. Cancel, any other button, or
     * dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From Marshmallow on, users have to enable writing system settings
     * from the system settings screen.
     * @return true if it is possible to write
     */
    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the answer is true.
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Plays the track at index. The playlist's current index is set first, even when playback
     * cannot start. Nothing plays without an item in the adapter or a bound service.
     */
    private void playTrackAt(int index) {
        if(null != playlist) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if(null != adapter) {
            audioItem = adapter.getItem(index);
        }

        if(null == audioItem || null == audioService) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this, audioService.getClass());
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);

        if(null != audioCacheService) {
            final int position = audioCacheService.getProgress(audioItem.uri);

            // Any progress of 0 or more is sent as SEEK_TO, so a track played before resumes where
            // it stopped, and a progress of 0 starts at the beginning.
            if(position >= 0) {
                intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
            }
        }

        startService(intent);

        // The title view is looked up again on next use.
        trackTitleView = null;

        // Binding with the play intent covers the case where the service was not yet bound when
        // the track was requested.
        if(!audioServiceBoundFlag) {
            audioServiceBindingFlag = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Remembers the message for instance state, and shows it in the track title view once that
     * view is found.
     */
    private void setStatusText(String message) {
        statusText = message;
        if(null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(null != trackTitleView) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Checks in order that external storage is mounted, the track exists, it is not a live stream,
     * and for a ringtone that the device has a phone. It then hands the item, playlist folder and
     * sound type to SetRingtoneService. Each failed check shows a toast naming the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),

                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (null != playlist) {
            AudioItem track = null;
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }

            if (null != track) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if(!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Returns a string representing the given ringtone type
     *
     * @param ringtoneType one of the three ringtone type codes supported by RingtoneManager
     * @return a String for the type
     * @throws IllegalArgumentException if the type is not one of the three
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display string; any other value throws
        // IllegalArgumentException.
        int typeName;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeName);
    }

    /**
     * Gives "podcast_event".
     */
    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible list row, with -1 (no fully visible row) stored as 0. When a
     * playlist exists, its playback state and current index are stored too. commit writes
     * synchronously before the method returns.
     */
    private void saveListPosition() {

        if(null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(index == -1) {
                index = 0;
            }

            final int theIndex = index;
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if(null != settings) {
                final SharedPreferences.Editor editor = settings.edit();

                if (null != editor) {
                    editor.putInt(PREFERENCE_LIST_INDEX, theIndex);

                    if (null != playlist) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.state.name());

                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
}
