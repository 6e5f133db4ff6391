/*
 * Lists the episodes of one podcast playlist and lets the user play, stream, download, rewind,
 * delete, share or inspect each episode, or set it as a ringtone, notification or alarm sound. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by Podcast13701_PlaylistManager, whose results come back as local broadcasts and are
 * passed over through the manager's shared playlist. Playback goes through a bound AudioService
 * and download state through a bound AudioCacheService. onStart binds both and registers four
 * local receivers, and onStop saves, unbinds and unregisters them, so cacheService is null outside
 * that window. The playlist object is shared with the player: this screen pushes its copy into the
 * service when it plays, and adopts the service's copy on connect when the two are the same
 * playlist. CacheRefreshTask checks cache entries against files on storage and against the
 * player's state in the background, then redraws the list.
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
 * The activity handles the transport button clicks itself, and it is also the row click, row
 * context-menu and adapter listener that PlaylistAdapter calls back into.
 */
public class Podcast13701 extends MivorioActivity implements View.OnClickListener,
                                                             ItemListeners.ItemClickListener,
                                                             ItemListeners.ContextMenuListener,
                                                             PlaylistAdapter.AdapterListener,
                                                             PlaylistAdapter.AdapterCacheListener
{
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_PROGRESS is shown while metadata is being fetched and is then removed and replaced by
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the maximum age of the saved playlist
     * in onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    // Context menu groups
    private static final int POPUP_MENU_SET_RINGTONE = 1;
    private static final int POPUP_MENU_SET_NOTIFICATION = 2;
    private static final int POPUP_MENU_SET_ALARM = 3;
    private static final int POPUP_MENU_SHARE_TRACK = 4;
    /**
     * The values only need to differ from one another, because onContextItemSelected switches on
     * the group id. The three POPUP_MENU_SET_* values also serve as permission request codes, and
     * onRequestPermissionsResult maps them back to a sound type.
     */
    private static final int POPUP_MENU_AUDIO_OPTION_GET_TRACK_INFO = 6;
    private static final int POPUP_MENU_AUDIO_OPTION_DOWNLOAD_AND_PLAY = 11;
    private static final int POPUP_MENU_AUDIO_OPTION_DOWNLOAD = 12;
    private static final int POPUP_MENU_AUDIO_OPTION_CANCEL_DOWNLOAD = 13;
    private static final int POPUP_MENU_AUDIO_OPTION_STREAM = 14;
    private static final int POPUP_MENU_AUDIO_OPTION_PLAY = 15;
    private static final int POPUP_MENU_AUDIO_OPTION_PAUSE = 16;
    private static final int POPUP_MENU_AUDIO_OPTION_STOP = 17;
    private static final int POPUP_MENU_AUDIO_OPTION_REWIND = 18;
    private static final int POPUP_MENU_AUDIO_OPTION_DELETE_DOWNLOAD = 19;

    /**
     * Extra key under which the playlist position goes to Podcast13701_Episode, from both
     * onItemClick and the go-to-current-track menu item.
     */
    private static final String episodePlaylistIndex = "TRACK_INDEX";

    private static boolean debugLogging;

    /**
     * Both are created in onCreate. Many later methods call recyclerView.getAdapter() with no null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and set back to null in onStop after unbinding. Code that
     * downloads or deletes without it falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * The receivers are created and registered in onStart, then unregistered and nulled in onStop.
     * The null checks in onStart are what stop a receiver from being registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one refresh task is kept. Every place that starts a new one cancels the one held
     * here first, so results from an old pass are not applied.
     */
    private CacheRefreshTask cacheTask;
    /**
     * cacheStarting turns true as soon as bindService is called and stays true until onStop. It
     * keeps a second bind from being made while the first connection is still pending.
     */
    private boolean cacheBound;
    private boolean cacheStarting;

    private CacheSnapshot audioCache;

    /**
     * The playlist shown in the list. It can be replaced by the service's instance on connect and
     * by the manager's shared playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Each caller passes a fresh request code from RequestCodes.next(). With flags 0, the system
     * returns an existing PendingIntent whose intent matches in everything but extras, unchanged.
     * A shared code could therefore hand back another track's play request.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist,
                                                  int index, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY request for AudioService that names the track index, player type 2, the
     * playlist id when there is one, the manager prefix and a non-empty title. It also nests a
     * PendingIntent that starts the manager's load of Podcast13701_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
        // Type 2 matches the value this class assigns to audioService.playerType everywhere, so
        // keep them in step if it changes.
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast13701_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }
        // The nested load intent gets its own fresh request code, for the same reason as the outer
        // PendingIntent.
        Intent loadIntent = Podcast13701_PlaylistManager.createLoadIntent(context, "Podcast13701_playlist.json"); //NON-NLS
        PendingIntent pending = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", pending);
        return intent;
    }

    /**
     * Text shown in DIALOG_TRACK_INFO. It is filled by fillTrackInfo or by the non-live metadata
     * callback, read by onPrepareDialog, and saved and restored through the instance state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Non-null means a fetch is under way; it is saved
     * as "GettingTrackInfo" and makes onCreate treat the restart as a recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The metadata task that is running. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View infoDialogView;
    /**
     * Compared by isNewHtml against a stream URI, and saved and restored under "LastBad7Html".
     * Marked volatile because it is shared with background callbacks.
     */
    volatile String lastBadHtml;

    /**
     * Stays -1 until onCreate resolves it. The share actions use it to name the activity when
     * there is no track text.
     */
    int activityId = -1;

    /**
     * A single static helper shared by every instance. isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper
                            = new MivorioActivity.ParentChecker();

    /**
     * Builds "title (author, album, date) url" and omits the parts that are empty. For example,
     * title "Ep 1" with only an album "Show" gives "Ep 1 (Show) " followed by the URL. With no
     * title the text is just the URL, and with neither it is empty. A non-empty text is wrapped
     * in R.string.listening_to.
     */
    private String buildItemTitle(AudioItem item)
    {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String dateStr = item.date;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateStr != null && dateStr.length() > 0;
                // The parts go in the order author, album, date, separated by ", ". For example,
                // title "Ep 1" with author "Ann" and album "Show" gives "Ep 1 (Ann, Show)".
                if (hasAuthor || hasAlbum || hasDate) {
                    itemTitle += " (";
                    if (hasAuthor) {
                        itemTitle += author;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasDate) {
                            // The date text comes from DateParser and is then formatted for the
                            // device locale, abbreviated and date-only.
                            Date date = DateParser.parse(dateStr);
                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateStr);
                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date date = DateParser.parse(dateStr);
                        itemTitle += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemTitle += ")";
                }
                // itemTitle is non-empty in this branch, so the URL always follows one space.
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                title = itemTitle + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the request in pendingGroup and pendingItem first, because the permission callbacks
     * receive only the request code. Without storage permission it either explains and asks, or
     * asks at once, and onRequestPermissionsResult finishes the job. With permission it sets the
     * sound at once and clears the pending state.
     */
    private void checkWritePermissionThenSet(int requestGroup, int trackIndex)
    {
        // This must come before any dialog or request, since onRequestPermissionsResult and
        // onActivityResult read these fields to know which track to use.
        pendingGroup = requestGroup;
        pendingItem = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener and are told apart by "which".
                        // OK requests the permission with the saved group as its request code.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast13701.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request, so a later
                                // permission or settings result cannot replay it.
                                pendingGroup = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog cancels it; that ends the request just as
                // Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestGroup);
            }
        }
        else {
            // The group is one of the POPUP_MENU_SET_* ids, the same ones onContextItemSelected and
            // onRequestPermissionsResult use.
            switch (requestGroup) {
                // Permission is already held, so the sound is set right away with the
                // RingtoneManager type that matches the group.
                case POPUP_MENU_SET_RINGTONE: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case POPUP_MENU_SET_NOTIFICATION: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case POPUP_MENU_SET_ALARM: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * Both are -1 when no request is waiting. onActivityResult resumes only when both are set.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;

    /**
     * Asks the manager service to read the saved JSON playlist, passing the allowed age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.action.LOAD", null,
                                    this, Podcast13701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13701_playlist.json"); //NON-NLS
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The task callbacks that call this may not be on the main thread. The fetch markers are
     * cleared at once, and the dialog work is posted to mainHandler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds a fresh one.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // This must be set before showDialog, because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * When real metadata is given, the song title goes under the item title after a blank line,
     * and a block of status, listener counts, peak, maximum and bitrate lines is built. Otherwise
     * only the item title is kept. Artist, album and year are cleared in both cases so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String heading;
        // An identity comparison: only the exact instance returned by ShoutcastInfo.empty()
        // counts as empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String sepText = System.getProperty("line.separator"); //NON-NLS
            // For example, item title "Radio" with song title "Live Set" gives "Radio", two line
            // separators, then "Live Set". An empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + sepText + sepText + info.getSongTitle()
                    : item.title;
            // Any non-zero status counts as online; zero counts as offline.
            heading = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + sepText
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + sepText
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + sepText
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + sepText
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            heading = "";
        }
        // The heading is empty when there is no metadata, which makes onPrepareDialog hide the
        // whole section.
        trackInfoShoutcast = heading;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String getAnalyticsCategory()
    {
        String category = "Podcast".toLowerCase(); //NON-NLS
        return category + "_event"; //NON-NLS
    }

    /**
     * Positive and negative buttons share one listener that tells them apart by "which". The
     * cancel listener covers back and outside touches, so the pending request is cleared in every
     * case except OK.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The last error message put in the title view. It is kept so it can be saved and shown again
     * after recreation.
     */
    private String statusText;

    /**
     * Returns false for null and true for any other value that differs from lastBadHtml. For
     * example, with lastBadHtml null, every non-null URI counts as new. For live streams,
     * onPrepareDialog fetches metadata only when this returns true.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if (html != null) {
            if (lastBadHtml == null || !html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Returns false for a null service and for a null or empty name. Otherwise it checks whether
     * the file exists at the path the cache service gives for that name.
     */
    private static boolean cachedFileExists(AudioCacheService service, String fileName)
    {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * On Android M and later, writing system sound settings needs the user to grant access on a
     * system screen. The request is stored, the reason is shown, and OK opens that screen.
     * onActivityResult then checks again and goes on to the storage-permission step.
     */
    private void requestWriteSettingsPermission(final int requestGroup, int trackIndex)
    {
        pendingGroup = requestGroup;
        pendingItem = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package URI opens the settings page for this app directly, not the
                        // list of all apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830")); //NON-NLS
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining drops the request so onActivityResult will not resume it.
                        pendingGroup = -1;
                        pendingItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingGroup = -1;
                pendingItem = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Hands a new playlist to the player while keeping its place. When the service holds a
     * playlist equal to this one, only its playback state is copied across. Otherwise, as long as
     * it is the same playlist, the current track is found again in the new list.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is set directly, with no index or state carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                // call sites assign this.playlist to the new list before calling, so this is true
                // only when the service still holds an equal playlist.
                if (!currentPlaylist.equals(playlist)) {
                    // If the service is playing a different playlist, it is left alone and the new
                    // list is not handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is looked for in the new list, first as an
                    // item and then by URI.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                                                  audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // For example, if expansion moves the playing episode from position 3
                            // to 5, indexOf returns 5, and position 5 becomes current in the new
                            // list.
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes on the player's state, such as playing or paused, so the
                // rows show the right controls.
                newPlaylist.state = audioService.getState();
            }
            // Reached only when the service had no playlist or the same one. It also sets the
            // player type used across this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view lookup is cached, and the text is stored even when the view is missing, so it can
     * still be saved.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast13701_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast"; //NON-NLS
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a resource array, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True while the track info dialog should show. It gates onPrepareDialog, is saved across
     * recreation, and is cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;

    /**
     * Moves the local playlist to the index, looks the item up through the adapter, pushes the
     * playlist into the service and starts PLAY for that index. If the cache service holds a saved
     * position for the URI, it is passed as SEEK_TO so playback resumes there. Nothing plays
     * without both an item and a bound service.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The adapter is cast to PlaylistAdapter, so this relies on refreshAdapter having
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Pushing the playlist before starting the intent makes the TRACK_INDEX refer to this
        // screen's list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            // getProgress returns a negative value when there is no saved position, and then no
            // seek is sent. For example, 0 is sent as SEEK_TO 0, but -1 is left out.
            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The cached title view is dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // The same intent is used to bind; serviceStarting keeps onStart from binding a second
            // time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and, for TYPE_RINGTONE only, a device with telephony. Any failure shows a toast.
     * When all pass, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item is sent as an extra, so AudioItem has to stay storable in a
                        // Bundle.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label. Any type other than ringtone, alarm or
     * notification throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            // Both setRingtone toasts call this, so an unexpected type fails here rather than
            // showing a toast with the wrong wording.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType); //NON-NLS
        }
        return getString(id);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save the result. A
     * template playlist is placed in the manager's shared slot first. The refresh spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void reloadPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(),
                                    Podcast13701_PlaylistManager.class);
        // The name, folder source, order and repeat settings here match those used to build the
        // playlist in onCreate, so isSamePlaylist can match the expanded list with the old one.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast13701/podcast_playlist_36";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // The current order mode is kept. Repeat starts OFF here, but PlaylistManagerReceiver
        // replaces it with the saved repeat mode when the result arrives.
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast13701_Episode"; //NON-NLS
        // The template must be in the shared slot before the EXPAND intent is started.
        Podcast13701_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast13701_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast13701_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast13701_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast13701_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13701_playlist.json"); //NON-NLS
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only records the request, and
        // onCreateOptionsMenu shows the spinner later.
        showRefreshAction();
    }

    /**
     * Installs the adapter on the first call and later only swaps in the playlist and the cache.
     * It then restores the saved scroll row and handles any start-up autoplay. A track asked for
     * by the launch intent wins over refreshPending, which plays track 0.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        // The cache service may still be null at this point; cacheConnection attaches it once it
        // connects.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        cacheService,
                                                        R.layout.podcast_list_row_podcast13701));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // The saved row is restored after the data changes, so scrollToPosition works against the
        // new list.
        restoreScrollPosition();
        // Autoplay starts only when the service is stopped, or paused on another playlist. For
        // example, with AutoPlayTrack=4 while the service is paused on this playlist, nothing
        // plays and autoPlayTrack becomes -1, so the request is used up either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The order comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode orderMode = null;
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            }
            else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    int rotation = -1;

    /**
     * Reads the row saved under "listIndex" in this activity's private preferences, using 0 when
     * none is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the player state name and current index
     * when a playlist exists. Nothing is written before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION happens when no row is fully visible, for example a row taller than the
            // screen or an empty list. Row 0 is stored then.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index); //NON-NLS
                    if (playlist != null) {
                        // Assumes playlist.state is non-null; name() gives the enum constant text.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the values are on disk before the activity is
                    // paused or the refresh starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * When true, the next refreshAdapter or service connection plays track 0 if the player is
     * idle, and then clears the flag. onCreate resets it on every creation.
     */
    private boolean refreshPending;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private int noFlagsA = -536870913;
    private int noFlagsB = -536870913;

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material"); //NON-NLS
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * playlistExpandable is true when the resource tracks need expanding by the manager. It
     * decides the save in onStop and the reload in onRestart, and is kept across recreation.
     * retainingConfig is true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * Handles only the write-settings screen. If access was granted and a request is pending, it
     * continues to the storage-permission step; otherwise the request is dropped. Every result is
     * still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS: {
                // The result code is ignored; access is checked again directly, because the
                // settings screen reports no reliable outcome.
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItem != -1) {
                        checkWritePermissionThenSet(pendingGroup, pendingItem);
                    }
                }
                else {
                    pendingGroup = -1;
                    pendingItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop do nothing until the service is bound.
     * Previous and next move the service when it holds this playlist, and otherwise only move the
     * local playlist's pointer and redraw the rows, with no playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play restarts from the local playlist's current index, or 0 without a playlist,
                // after pushing the playlist into the service, and then records an analytics
                // event.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast13701"); //NON-NLS
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlaylistActive also confirms audioService is non-null, which makes the
                // dereference inside safe.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The order switches between SEQUENTIAL and SHUFFLE based on getPlaybackOrder, and
                // only the local playlist's mode is changed here.
                Playlist.ShuffleMode orderMode;
                String message;
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    orderMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = orderMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat goes OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing mode counts as
                // OFF. setRepeatMode also updates the service and the saved preference.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The lookups are cached. trackTitleView and seekBar are cleared in onStop, and playTrack
     * clears the title view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates its context-menu action in onContextItemSelected, so a selection is ignored
     * while its flag is false. shareEnabled also decides whether the share entry is added at all.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareEnabled = false;

    /**
     * Decides whether the action bar's share item is shown with an icon or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareVisible = false;

    /**
     * Set only when needRefresh keeps the refresh item. While it is null, showRefreshAction and
     * hideRefreshAction just record the request in refreshVisible.
     */
    private MenuItem refreshItem;

    /**
     * Each run shows or hides the current-time label, depending on blinkOn, and then flips
     * blinkOn, so two runs make one blink.
     */
    private boolean blinkOn = false;

    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, then runs again after 1000 ms
     * while the service is playing. Once playback stops it stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position is known. The label then shows "0:00", and ProgressBar
                    // clamps the -1 progress to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00"); //NON-NLS
                        }
                    }
                    // The repeat is posted on the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Cancels any metadata fetch with interrupt and drops the fetch marker and service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. It decides
     * how previous and next act, and whether AudioServiceReceiver acts at all.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Read from the launch intent's "AutoPlayTrack" extra, but only on a fresh start. Recreation
     * sets -1, so rotating the screen does not start playback again. The value is used up by the
     * first autoplay check.
     */
    int autoPlayTrack = -1;

    /**
     * The menu item id is the playlist position and the group id is the action (POPUP_MENU_*
     * values), as added in onCreateItemContextMenu. An id of -1 is left to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Setting a sound needs the system write-settings access (on Android M and later)
                // and then storage permission. Each step records the request and resumes it after
                // the user answers.
                case POPUP_MENU_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionThenSet(POPUP_MENU_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(POPUP_MENU_SET_RINGTONE, index);
                        }
                    }
                    break;
                case POPUP_MENU_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionThenSet(POPUP_MENU_SET_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(POPUP_MENU_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case POPUP_MENU_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkWritePermissionThenSet(POPUP_MENU_SET_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(POPUP_MENU_SET_ALARM, index);
                        }
                    }
                    break;
                // Shares the row's built title. When it is empty, the generic text naming this
                // activity is used instead.
                case POPUP_MENU_SHARE_TRACK:
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String title = buildItemTitle(selectedItem);
                                // buildItemTitle returns "" only when the item has neither a title
                                // nor a URI.
                                if (title.length() == 0) {
                                    title = getString(
                                            R.string.listening_to,
                                            ActivityIdResolver.getName(this,
                                                    activityId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); //NON-NLS
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_PROGRESS, which also lets it restart after
                // recreation.
                case POPUP_MENU_AUDIO_OPTION_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Streaming is the same as playing; the player decides how to reach a remote URI.
                case POPUP_MENU_AUDIO_OPTION_STREAM:
                    // same as play
                case POPUP_MENU_AUDIO_OPTION_PLAY:
                    playTrack(index);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast13701"); //NON-NLS
                    break;
                // Only remote, non-live items qualify. A PendingIntent to play this index is
                // attached to the download, so playback starts when the file arrives. It goes
                // straight to the bound cache service, or through a DOWNLOAD intent with AUTOPLAY
                // extras when the service is not bound.
                case POPUP_MENU_AUDIO_OPTION_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps this track's PendingIntent apart from any
                            // other track's.
                            int requestCode = RequestCodes.next();
                            PendingIntent pending = createPendingPlayIntent(this,
                                                        playlist,
                                                        index,
                                                        selectedItem.title,
                                                        requestCode);
                            if (pending != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri, false, true, pending);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(intent);
                                }
                                getAnalyticsCategory();
                                getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent("Podcast", "Play", "Podcast13701"); //NON-NLS
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download with no autoplay. Without a bound cache service, AudioCacheService is
                // started with a DOWNLOAD intent.
                case POPUP_MENU_AUDIO_OPTION_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.download(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case POPUP_MENU_AUDIO_OPTION_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds.
                case POPUP_MENU_AUDIO_OPTION_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case POPUP_MENU_AUDIO_OPTION_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds the row to the start. On the playing track the service seeks to 0 and
                // the saved position is reset. On any other row only the saved position is reset,
                // which needs the cache service. The list redraws only when something changed.
                case POPUP_MENU_AUDIO_OPTION_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            // Zero is the saved position playTrack will pass as SEEK_TO next time
                            // this row plays.
                            cacheService.setProgress(playlist.getUri(index), 0);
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
                case POPUP_MENU_AUDIO_OPTION_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // An unknown group goes to super. Every known group returns true, even when its
                // checks did nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13701_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows don't change the list's size, which lets RecyclerView skip layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityId starts at -1 on each new instance, so it is resolved on every creation.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        // configOnlyRecreate is true when the activity comes back with the track info dialog
        // showing or a fetch running. The saved playlist is then loaded with age 0 instead of one
        // day.
        boolean configOnlyRecreate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //NON-NLS
            configOnlyRecreate = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); //NON-NLS
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //NON-NLS
            if (trackInfoItem != null) {
                configOnlyRecreate = true;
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
                setStatusText(statusText);
            }
            // refreshVisible is restored so a spinner that was showing comes back once the menu
            // exists.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Autoplay is read only on a fresh launch; any recreation sets -1.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // refreshPending is reset here. It is set only by code that runs after creation.
        refreshPending = false;
        // If the manager is idle, an expandable playlist is requested through loadPlaylist and
        // arrives later as a broadcast. A fixed playlist is built at once from the resource arrays
        // and shown. If the manager is busy, the playlist stays null until its broadcast arrives.
        if (!Podcast13701_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast13701_track_types,
                    R.array.Podcast13701_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load cached playlist if there is one
                long maxAge = (showingTrackInfo || configOnlyRecreate
                                                            ? 0L
                                                            : MILLISECS_PER_DAY);
                // maxAge is 0 when the screen is recreated with the dialog or a fetch under way,
                // and one day otherwise.
                loadPlaylist(maxAge);
            }
            else {
                // The name must match the one reloadPlaylist uses, so both ways give what
                // isSamePlaylist treats as the same playlist.
                Playlist.PlaylistExpander builder
                        = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast13701/podcast_playlist_36"; //NON-NLS
                Playlist.PlaylistExpander loaded = builder
                        .addTracks(this,
                                R.array.Podcast13701_track_files,
                                R.array.Podcast13701_track_titles,
                                R.array.Podcast13701_track_descriptions,
                                R.array.Podcast13701_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast13701_Episode"; //NON-NLS
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start works out expandability again; on recreation the restored flags
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast13701_track_types,
                        R.array.Podcast13701_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expand is already running, the spinner shows until its broadcast hides it.
            if (Podcast13701_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Tell the system to control the volume with the player
        // stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content layout; onDelayedAdLoad loads it again into the same
        // container.
        AdLoader.loadBanner(this, adLayout);

        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media and missing storage both give false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the request code back to a sound type and sets it for pendingItem. An empty
     * grantResults, as when the request was interrupted, does nothing. The pending state is
     * cleared after every result, including results passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestGroup,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestGroup) {
            case POPUP_MENU_SET_RINGTONE: {
                // Only the first result is checked, since each request asks for one permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case POPUP_MENU_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case POPUP_MENU_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestGroup, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingItem = -1;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE marks a device
     * with no telephony, such as a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the color from onToolbarSwatchReady; a value of -1 is ignored.
     */
    private int toolbarColor;

    /**
     * Builds the two managed dialogs. The framework caches the result until removeDialog, and
     * onPrepareDialog fills it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoDialogView, so later lookups reach the view of
                // the current dialog.
                infoDialogView = LayoutInflater.from(this).inflate(
                                                R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Clearing the flag on OK and on cancel stops the dialog
                                        // from being rebuilt after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                {
                    // Indeterminate, since the fetch reports no progress.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling stops the running fetch with interrupt, clears
                                    // the marker and removes the dialog, so the next request
                                    // builds a fresh dialog and starts a new fetch.
                                    if (infoTask != null) {
                                        infoTask.cancel(true);
                                        infoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                }
                            });
                    break;
                }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills the views from the trackInfo* fields. For
     * progress it starts the metadata fetch that matches the item's type, or just removes the
     * dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo and the
                // non-live callback do before showDialog.
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title shows the track_has_no_title text instead.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                        View artistLine = infoDialogView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                        // Each of the five sections (artist, album, year, metadata heading,
                        // description) follows the same rule: its heading, divider and text are
                        // visible when its string is non-empty, and all three are GONE otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                        View albumLine = infoDialogView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                        View yearLine = infoDialogView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                        View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Scrolling is posted, so it runs after the new text has been laid
                                // out. Otherwise scrollTo would clamp against the old content
                                // height.
                                final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the fetch for trackInfoItem. Callbacks capture currentItem, so a later change
            // to the field cannot change which item they report on.
            case DIALOG_PROGRESS:
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // Live broadcast
                        if (isNewHtml(currentItem.uri)) {
                            // A live stream is queried with StreamInfoTask unless its URI equals
                            // lastBadHtml. In that case the dialog opens with empty metadata and
                            // no network call.
                            trackInfoItem = currentItem;
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo result) {
                                    showTrackInfo(currentItem, result);
                                }
                            };
                            StreamInfoTask downloader = new StreamInfoTask(callback);
                            infoTask = downloader;
                            downloader.execute(new String[]{currentItem.uri});
                        }
                        else {
                            // ShoutcastInfo.empty() is the exact instance fillTrackInfo treats as
                            // no metadata.
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Files and remote URIs use one callback, which takes the title, album,
                        // artist and year tags and leaves the metadata heading empty.
                        trackInfoItem = currentItem;
                        TrackInfoListener trackInfoCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final ShoutcastInfo info) {
                                // No info (null) leaves the tags empty; the title falls back to the item's.
                                final String title = info != null ? info.getSongTitle() : null;
                                final String album = info != null ? info.album : null;
                                final String artist = info != null ? info.artist : null;
                                final String year = info != null ? info.year : null;
                                // The fetch is marked finished before the UI work is posted, so a
                                // save in between does not restart it.
                                infoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : currentItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the app's asset folder as a file descriptor;
                        // remote items are fetched by URI with RemoteInfoTask.
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            infoTask = assetInfoTask;
                            try {
                                String filename = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and URI "ep1.mp3" open
                                // "audio/ep1.mp3". A null or empty folder opens the URI as given.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still shows with the
                                // item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else {
                    // With no item pending, as when the dialog came back after recreation with
                    // nothing to fetch, the progress dialog is just removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True when the playlist can be refreshed by expansion. It decides whether onCreateOptionsMenu
     * keeps the refresh item, and is saved across recreation.
     */
    boolean needRefresh;

    /**
     * Tracks whether the selection was handled and calls super only when it was not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            // Opens the episode screen for the current track, but only when the service holds this
            // playlist and a track is current; otherwise a toast says there is none.
            case R.id.goto_current_track: {
                boolean matches = false;
                int selectedTrack = -1;
                if (playlist != null && audioService != null) {
                    matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    selectedTrack = playlist.getCurrentIndex();
                }
                if (matches && selectedTrack != -1) {
                    Intent intent = new Intent(this, Podcast13701_Episode.class);
                    // CLEAR_TOP reuses an episode screen already in the task and closes anything
                    // above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(episodePlaylistIndex, selectedTrack);
                    // The playlist is handed over through the manager's shared slot, not as an
                    // extra, just as in onItemClick.
                    Podcast13701_PlaylistManager.setSharedPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Without a playlist these repeat items stay unhandled and fall through to super. No
            // toast is shown, because the message is null.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The row is saved first, so refreshAdapter returns to it once the expanded
                // playlist arrives.
                saveListPosition();
                reloadPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast13701"); //NON-NLS
                handled = true;
                break;
            // Share text, in order of preference: the service's now-playing text followed by its
            // current URI, then the built title of the local current item, then the generic text
            // naming this activity.
            case R.id.share:
                String message = "";
                // A now-playing text equal to the no_track string is skipped, but the URI is still
                // added.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (message.length() > 0) {
                            message += " "; //NON-NLS
                        }
                        message += nowPlaying.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track.
                    message = buildItemTitle(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                ActivityIdResolver.getName(this, activityId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //NON-NLS
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh action into its progress view when the menu item exists. Otherwise it
     * sets refreshVisible so onCreateOptionsMenu can show it once the menu exists.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        }
        else {
            refreshVisible = true;
        }
    }

    /**
     * Collapses the action when there is one, and always clears the pending request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

    /**
     * A spinner request that is waiting for the menu. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshVisible;

    /**
     * The mode setRepeatMode stored under REPEAT_MODE; OFF when none is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences settings = this.getSharedPreferences(
                                        "com.mivorio.dev430593.app473830.SoundBoardActivity", 0);
        String name = settings != null ? settings.getString("REPEAT_MODE", null) : null; //NON-NLS
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name for
     * getSavedRepeatMode. A non-empty message is shown in one reused Toast, so quick taps replace
     * the text rather than stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = this.getSharedPreferences(
                                        "com.mivorio.dev430593.app473830.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under the same file and key that getSavedRepeatMode reads, so the loaded
                // and expanded playlists pick it up.
                editor.putString("REPEAT_MODE", //NON-NLS
                                repeatMode.name());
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
     * The go-to-current-track item is shown only under the same rule its handler checks: the
     * service holds this playlist and a track is current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean matches = false;
            int selectedTrack = -1;
            if (playlist != null && audioService != null) {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());
                selectedTrack = playlist.getCurrentIndex();
            }
            if (matches && selectedTrack != -1) {
                item.setVisible(true);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Created on first use and reused by setRepeatMode.
     */
    private Toast toast = null;

    /**
     * serviceStarting turns true when a bind is requested and serviceBound when it connects.
     * onStop unbinds if either is set, since a bind must be undone even before it has connected.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * On connect, the screen and the player agree on one playlist object, then a cache refresh and
     * any start-up autoplay follow. The options menu is rebuilt at the end so the
     * go-to-current-track item matches the new state.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, and get() gives the live instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // If the service's playlist is non-empty and the same playlist, its instance is
                // adopted, keeping its current index and state. If it is non-empty but different,
                // both are left as they are. Only an empty or missing one is replaced with this
                // screen's playlist.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Any older refresh is cancelled so only one pass runs with the newly connected
                // service.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // As in refreshAdapter, this start-up autoplay starts only if the service is stopped,
                // or paused on another playlist. The track is consumed (-1) so it plays only once.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
            // Runs even when no playlist is loaded yet.
            supportInvalidateOptionsMenu();
        }

        // Android calls this only when the service's process is lost, not on unbindService. The
        // stale audioService reference is left in place.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Saves the list row on every pause, so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The share item is shown as an always-visible icon only when shareVisible is set, and removed
     * otherwise. The refresh item stays only when needRefresh, and a spinner request from before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater with a third argument of true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Puts the current playlist in the manager's shared slot and then asks for it to be written to
     * Podcast13701_playlist.json. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.action.SAVE", null,
                                    this, Podcast13701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast13701_playlist.json"); //NON-NLS
        Podcast13701_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the base class reports a delayed ad load, the banner is loaded again into the content
     * layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status re-expands, SAVED
     * reloads with a one-day age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus reloadStatus = Podcast13701_PlaylistManager.getStatus(this);
            if (reloadStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (reloadStatus == PlaylistStatus.SAVED) {
                long maxAge = MILLISECS_PER_DAY;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces this screen's
     * playlist, gets the saved repeat mode and the current order, and is handed to the service.
     * Not loaded starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends
                BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares against the list this
                // screen showed until now. It is true when the service has no playlist or the same
                // one.
                boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                // The shared slot holds the manager's last result and may be null, in which case
                // nothing changes.
                Playlist p = Podcast13701_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    // Repeat is read back from the saved mode, and the order mode is worked out
                    // again, whatever the stored playlist carried.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    // Saving writes the adopted list back with the modes just applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt by expansion and the
                // spinner shows.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except there is no save call, since the expand request
                // asked the manager to save.
                boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode orderMode = getPlaybackOrder();
                Playlist p = Podcast13701_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Every key written here must match the one onCreate reads. The dialog's scroll offset is
     * taken from the live view only while it is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem); //NON-NLS
        }
        // lastBadHtml and the trackInfo* strings are written even when null; onCreate then reads
        // them back as null.
        outState.putString("LastBad7Html", lastBadHtml); //NON-NLS
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //NON-NLS
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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
        // The spinner request is saved under "StartProgressWhenActionReady", the key onCreate
        // reads.
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player, starts and binds the cache service, and registers the four receivers.
     * onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The default play mode is read again on each start, so a change made in
        // PodcastPreferences applies when the user comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The player is only bound, with a START action. playTrack and the transport buttons start
        // it with startService when there is something to play.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // When the connection survived, the cache files are selected and preloaded here, in
            // the same order cacheConnection uses.
            cacheService.selectFile("audio_cache.dat"); //NON-NLS
            cacheService.preload("Podcast13701_cache.dat"); //NON-NLS
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app, through these four
        // filters.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast13701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row and hands the launch to AdLoader.
     */
    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast13701_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(episodePlaylistIndex, index);
        // The playlist goes through the manager's shared slot, which the episode screen's launch
        // does not carry.
        Podcast13701_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Tears down what onStart set up, in an order that matters. The playlist is saved while the
     * manager is idle, the cache task is stopped, the player is unbound, the cache is detached
     * from the adapter and saved before it is unbound, and then the receivers and cached views are
     * dropped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // No save is queued while the manager is already saving or expanding, since an expand
        // already saves its result.
        if (playlistExpandable && !Podcast13701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player is unbound, but audioService keeps its reference until onDestroy.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter drops the cache before cacheService is cleared below, so the rows stop
        // asking it for state.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The save request is made while cacheService still points at the bound service.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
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
        // Views cached by lookup are dropped so they are found again in the next session.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stores the toolbar color the base class reports, ignoring -1.
     */
    @Override
    protected void onToolbarSwatchReady(int requestedColor, int swatchIndex)
    {
        if (requestedColor != -1) {
            toolbarColor = requestedColor;
        }
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so this returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base class calls this to set the layout, audio_main.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the cache service connects, it selects its shared cache file and preloads this
     * podcast's file. It then marks the player active if the player holds this playlist, attaches
     * the cache to the adapter and starts a new refresh pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The two file names must match the ones AudioCacheServiceReceiver checks in its
            // LOADED branch.
            cacheService.selectFile("audio_cache.dat"); //NON-NLS
            cacheService.preload("Podcast13701_cache.dat"); //NON-NLS
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // Only one refresh pass is kept, as elsewhere.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Clears the bound flag and detaches the cache from the adapter; the cacheService field
        // itself is cleared only in onStop.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCache = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Reacts to the player's broadcasts only while the player holds this playlist; otherwise every
     * event is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlaylistActive is false before the service connects, so early broadcasts are
            // ignored.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label are updated only while seekBar is set.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(newPosition));
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action)) {
                // A player error goes into the track title view through setStatusText, so it is
                // kept across recreation.
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Redraws rows or shows toasts for cache events. Most branches act only when the event's URI
     * or file belongs to this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A state change redraws every row, since the event does not say which item changed.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A download finishing or an item already cached redraws the rows, but only when
                // its URI is in this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action)) {
                // A delete is announced only for a URI in this playlist.
                String fromFile = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromFile) != -1) {
                        Toast.makeText(Podcast13701.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action)) {
                // A reload of either cache file restarts the refresh pass, so entries are checked
                // against storage again.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast13701_cache.dat"))) { //NON-NLS
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error messages are not shown.
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast13701.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A Handler created with no arguments is bound to the thread that constructs the activity,
     * which is the main thread. Background callbacks post their UI work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each menu item uses the row position as its item id and the action as its group id, which is
     * how onContextItemSelected reads them. Remote items that are not cached get download, cancel,
     * stream and transport entries worked out from the cache state. Local or cached items get
     * play, pause, stop, rewind and delete, based on the playlist's stored state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // A position outside the playlist gets no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered for every valid item.
                menu.add(POPUP_MENU_AUDIO_OPTION_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the header, track info and share entries are
            // added.
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    // The download entries are offered only while debugLogging is set, and only
                    // when the item is not queued, downloading, downloaded or playing.
                    if (debugLogging) {
                        String uri = item.uri;
                        boolean eligible = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getState(uri);
                            if (state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING) {
                                eligible = true;
                            }
                        }
                        if (eligible) {
                            if (cacheService.getState(item.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                menu.add(POPUP_MENU_AUDIO_OPTION_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(POPUP_MENU_AUDIO_OPTION_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is running.
                    boolean cancelable = false;
                    String uriForDownloading = item.uri;
                    if (cacheService != null) {
                        if (cacheService.getState(uriForDownloading)
                                == CacheItem.CacheState.DOWNLOADING) {
                            cancelable = true;
                        }
                    }
                    if (cancelable) {
                        menu.add(POPUP_MENU_AUDIO_OPTION_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = false;
                    String uri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(uri);
                        if (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            streamable = true;
                        }
                    }
                    if (streamable) {
                        menu.add(POPUP_MENU_AUDIO_OPTION_STREAM, position,
                                0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply only to the row that is current in the playlist
                    // the service holds.
                    boolean isCurrentPlaylist
                            = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean selectedItem = (isCurrentPlaylist
                            && playlist.isCurrent(position));
                    // Pause is offered only while playing; stop only while playing or paused;
                    // rewind only when the player's position is past 0.
                    if (selectedItem && audioService.isPlaying()) {
                        menu.add(
                                POPUP_MENU_AUDIO_OPTION_PAUSE,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (selectedItem
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(POPUP_MENU_AUDIO_OPTION_STOP, position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(POPUP_MENU_AUDIO_OPTION_REWIND, position,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // Any other row with a saved position above 0 can still be rewound, which
                        // only resets that saved position.
                        menu.add(
                                POPUP_MENU_AUDIO_OPTION_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentPlaylist = (audioService != null && playlist
                            .isSamePlaylist(audioService.getPlaylist()));
                    boolean selectedItem = (isCurrentPlaylist && playlist
                            .isCurrent(position));
                    // These entries follow the playlist's stored state, which
                    // applyPlaylistToService copies from the player, not the live service.
                    AudioService.PlaybackState playerState
                                        = playlist.state;
                    // Play is offered on every row except the current row while it is Playing.
                    if (!selectedItem
                            || (playerState != AudioService.PlaybackState.Playing)) {
                        menu.add(POPUP_MENU_AUDIO_OPTION_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (selectedItem) {
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    POPUP_MENU_AUDIO_OPTION_PAUSE,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered on the current row in any state except Stopped.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(POPUP_MENU_AUDIO_OPTION_STOP, position,
                                     Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(POPUP_MENU_AUDIO_OPTION_REWIND, position,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(
                                POPUP_MENU_AUDIO_OPTION_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the item has a cached file.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(POPUP_MENU_AUDIO_OPTION_DELETE_DOWNLOAD, position,
                                0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added last, after the type-specific entries.
            if (shareEnabled) {
                menu.add(POPUP_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks each playlist item's cache entry against storage and, when the player is bound,
     * against its state. It returns whether any entry changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // The outer fields are copied once, so one pass works on the same service and playlist
            // throughout even if the activity changes them.
            AudioCacheService cacheService = Podcast13701.this.cacheService;
            AudioService audioService = Podcast13701.this.audioService;
            Playlist playlist = Podcast13701.this.playlist;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                // When downloads are allowed, queued entries are started during the pass.
                boolean startDownloadingQueuedItems = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder item stands in for
                    // its current item.
                    AudioItem currentItem = (matches ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Each loop checks isCancelled, so a newer pass ends this one early.
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry marked available is turned off if storage is missing or
                                // its file is gone. A DOWNLOADED entry that is not available is
                                // turned on if its file exists, and otherwise reset to NONE.
                                if (cacheItem.available) {
                                    // The downloaded file may have been deleted in the meantime
                                    if (!(storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items start downloading. Entries left
                                // PLAYING or STREAMING that are not the player's current item
                                // become STOPPED.
                                if (startDownloadingQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!matches || !matchesCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item is then set to STREAMING, PLAYING or
                            // PAUSED to match the player. This counts as a change on every pass
                            // while it plays or is paused, so the list is redrawn each time.
                            if (matches && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only availability is checked, with the same rules as
                    // above.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // An entry whose file is still there is skipped, so it does
                                    // not count as a change.
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                }
                                else {
                                    // Entries that are neither available nor DOWNLOADED need no
                                    // check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when availability or state was just changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The result is returned boxed as a Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so notifying the adapter here is allowed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A pass cancelled after finishing its work still makes no redraw, because the newer
            // pass will redraw.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
