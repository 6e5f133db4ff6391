/*
 * Shows one podcast playlist in a RecyclerView and drives playback of its items through a bound
 * AudioService, while a bound AudioCacheService handles downloads and offline copies. The playlist
 * is built straight from string-array resources, or, when those resources mark it expandable,
 * comes from Podcast19604_PlaylistManager, whose LOAD and EXPAND requests are answered by local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist for the service and the
 * adapter. onStart binds both services and registers four local receivers; onStop saves the
 * playlist, cancels the cache sync, unbinds, clears the cache service reference and unregisters
 * the receivers. Row taps open the episode screen, and long presses build a context menu whose
 * entries carry the row position as item id. CacheSyncTask reconciles each item's cache entry with
 * files on storage and with the playing track whenever a service connects or a cache file finishes
 * loading.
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
 * An activity that shows a playlist of audio tracks and allows
 * for playback of those tracks.
 */
public class Podcast19604 extends MivorioActivity
        implements View.OnClickListener,
        ItemListeners.ItemClickListener,
        ItemListeners.ContextMenuListener,
        PlaylistAdapter.AdapterListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Ids of the two managed dialogs that onCreateDialog builds and onPrepareDialog fills: 2 shows
     * the collected track details and 3 is the indeterminate progress dialog shown while they are
     * fetched. Opening 3 is what starts the fetch.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen that requestWriteSettings opens;
     * onActivityResult matches it to retry or drop the pending ringtone action.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as permission request codes: setRingtoneWithPermission passes the
     * group id to requestPermissions, and onRequestPermissionsResult switches on the same values
     * to pick the RingtoneManager type, so these three must stay distinct from any code the
     * superclass uses.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Every context-menu entry stores its row position as item id, so only the group id tells
     * onContextItemSelected which action to run; all group values must therefore differ from one
     * another.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resolved through ActivityIdResolver in onCreate while it is still -1, and used only to name
     * the activity in fallback share text.
     */
    int activityId = -1;

    /**
     * Static, so its value is shared by every instance; onCreateItemContextMenu reads it to decide
     * whether the download and download-and-play entries appear.
     */
    private static boolean offlineCacheEnabled;

    /**
     * Set in onCreate; onStart registers and onStop unregisters all four receivers with it, so
     * those callbacks depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Group id and row position of a ringtone, notification or alarm request, kept across the
     * rationale dialog, the write-settings screen and the permission callback. -1 in either field
     * means nothing is pending; both are reset once the request completes, is refused or is
     * cancelled.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    // The playlist to be displayed
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set in onCreate before any service is bound; the connection callbacks, receivers and
     * playTrack call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request to start track 0 once both the playlist and the audio service exist. onCreate resets
     * it, and the audio connection and refreshList each clear it after acting, so it fires at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * True when the track-type and track-file resources describe a playlist that the playlist
     * manager loads or expands; then the list is loaded and saved through that service and
     * onRestart reloads it. It is saved in the instance state so a recreated activity keeps the
     * flag while a load is still running.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingConfig;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of the audio connection and refreshList first finds both the playlist
     * and the service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    // Cached information related to already-downloaded items
    private CacheSnapshot cachedItems;

    /**
     * Most recent CacheSyncTask; startCacheSync cancels and replaces it, and onStop cancels and
     * clears it.
     */
    private CacheSyncTask cacheTask;

    // Information related to track info dialog display
    private View trackInfoView;
    /**
     * The six trackInfo strings are the dialog's contents. showTrackInfo, the metadata listener or
     * the asset error path fills them, onPrepareDialog hides every section whose string is null or
     * empty, and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status, listener and bitrate summary for live streams; set to an empty string for
     * every other item so its section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // If not null, the track whose info we're showing the user
    AudioItem pendingTrackInfoItem;

    // Asynch task used to fetch track info (either local or remote)
    MetadataTask trackInfoTask;

    // Most recently-received malformed HTML from Shoutcast
    volatile String lastBadHtml;

    // Indicates whether we're currently showing the track info dialog
    boolean showingTrackInfo;

    // Track info dialog's scroll position
    int trackInfoScrollY;

    /**
     * Reused by setRepeatMode, so that quick repeat changes update one toast's text instead of
     * queuing several toasts one after another.
     */
    private Toast toast = null;

    /**
     * Refresh action item, found by onCreateOptionsMenu only when needRefreshAction is true and
     * null otherwise; while it is null showRefreshAction can only record that progress should
     * appear later.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu item existed; onCreateOptionsMenu then expands
     * the item. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshProgressing;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable on a fresh
     * start and is saved across recreation.
     */
    private boolean needRefreshAction;

    // Progress indicator
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText, and set back to null by onStop and playTrack so the next
     * call finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setStatusText; saved as StatusText and shown again by onCreate after
     * recreation.
     */
    private String statusText;
    private int trackPosition = -536870913;
    private int trackDuration = -536870913;
    /**
     * Visibility the blink runnable applies next; it flips after each run, so the time label
     * alternates between shown and hidden.
     */
    private boolean currentTimeVisible = false;

    /**
     * Primary toolbar color from onToolbarSwatchReady; a value of -1 from that callback keeps the
     * previous color.
     */
    private int toolbarColor;

    // Audio services
    private AudioService audioService;
    /**
     * serviceBound is set once onServiceConnected runs, and serviceBinding from the bind call
     * until onStop; onStop unbinds when either is true, so a bind whose connection never arrived
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Valid from the cache connection's onServiceConnected until onStop clears it. Most menu
     * actions check it and fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * cacheStarted marks that onStart already started and bound the cache service, so a second
     * onStart before the connection arrives does not bind twice; both flags are reset in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * These four flags gate the ringtone, notification, alarm and share actions; while a flag is
     * false the matching context-menu group is ignored in onContextItemSelected, and the share
     * entry is not even added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, pinned to the toolbar, or
     * removes it from the menu.
     */
    private boolean isShareMenuVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the
     * track-info code posts dialog changes through it.
     */
    private final Handler handler = new Handler();

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Adopts the service's playlist when it is the same one, or gives ours to a service with none,
     * then starts a cache sync, runs any pending auto-play and refreshes the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; the playlist work below runs only
            // when this yields a non-null service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a different, non-empty playlist is left untouched
                // here; only a missing or empty service playlist is replaced by ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // For the same playlist the service's instance replaces ours, so the activity,
                    // the adapter and the service share one current index and one playback state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Started after the playlist has been settled, so the sync compares cache entries
                // with the service's current item on the right list.
                startCacheSync();

                // An explicit track from the launch intent takes precedence over the plain pending
                // flag. Both are cleared, so auto-play fires at most once per launch. It starts
                // only when the service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, selects and preloads the cache files, attaches the cache to the
     * adapter and starts a cache sync; disconnecting detaches the adapter again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Names the shared cache file and preloads this screen's own file; the cache
            // receiver's LOADED branch reacts to exactly these two names by syncing again.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast19604_cache.dat");

            // The audio service is re-activated only when it already holds this activity's
            // playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // Gives the adapter the bound cache; onServiceDisconnected and onStop pass null to
            // detach it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cached snapshot belongs to the lost connection, so it is dropped together with
            // the adapter's cache.
            cachedItems = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /* Makes the current time blink */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Applies the pending visibility and then flips it, so successive runs alternate
                // between visible and invisible.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and the time label, then reschedules itself
     * one second later on the seek bar while the service still reports playing; once playback
     * stops it is not posted again. It does nothing while the service or the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00 instead of
                // formatting -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Podcast19604.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent, handed to the cache service as the
     * autoplay intent for download-and-play. requestCode must differ between calls: with flags 0,
     * PendingIntents that differ only in extras are treated as the same, so a repeated code would
     * reuse the first intent's track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemPosition, String initialTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, itemPosition, initialTitle), 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the playlist manager's action prefix, a title only when one is
     * non-empty, and a PendingIntent that asks the playlist manager to load the saved playlist
     * file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemPosition, String initialTitle)
    {
        Intent result = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", itemPosition);
        result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }

        result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast19604_PlaylistManager.getActionPrefix());
        if ((initialTitle != null) && (!initialTitle.isEmpty()))
        {
            result.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", initialTitle);
        }

        Intent loadIntent = Podcast19604_PlaylistManager.createLoadIntent(context, "Podcast19604_playlist.json");
        // A fresh code from RequestCodes.next keeps this load PendingIntent from matching one
        // created for an earlier track.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return result;
    }

    /**
     * Applies a ringtone, notification or alarm action for a row once WRITE_EXTERNAL_STORAGE is
     * granted. With the permission it maps the group to a RingtoneManager type at once and clears
     * the pending ids; without it the ids stay set and the method shows a rationale dialog or
     * requests the permission directly, using the group id as request code so
     * onRequestPermissionsResult can finish the job.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemId)
    {
        // Stored first, because the rationale dialog and the permission callback both read the
        // request from these fields.
        pendingGroupId = ringtoneType;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A group other than 1 to 3 matches no case, so only the pending ids are cleared.
            switch (ringtoneType) {
                case GROUP_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingGroupId = -1;
            pendingItemId = -1;
            return;
        }

        // After an earlier refusal the rationale dialog asks first; its OK requests the
        // permission, while the other button or a cancel forgets the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingGroupId still holds ringtoneType at this point, so
                                    // the request code matches one of the cases in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Podcast19604.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingGroupId);
                                    break;

                                default:
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGroupId = -1;
                            pendingItemId = -1;
                        }
                    });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }

    /**
     * Turns stream info into the dialog strings and shows the info dialog. The task and pending
     * item are cleared at once, while removing the progress dialog and showing the result happen
     * in a runnable posted to the handler, after the current callback returns.
     */
    private void showTrackInfo(final AudioItem currentItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as having no info; the error path passes exactly that instance.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");

                        // Example: item title "Live" and song title "Song A" give "Live", two line
                        // separators, then "Song A"; an empty song title leaves just "Live".
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = currentItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = currentItem.title;
                        }

                        String status;
                        // Any non-zero status counts as online.
                        if (shoutcastInfo.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator and formatted
                        // through string resources.
                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here, so those strings are emptied
                    // and their sections hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = currentItem.description;

                    // A newly opened dialog always starts scrolled to the top; only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE so
     * getDefaultRepeatMode can restore it, and shows the message when one is given; the options
     * menu passes null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is on disk before this method
                // returns.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private boolean isNewHtml(String testHtml)
    {
        // A null source is never new; otherwise the source counts as new unless it equals
        // lastBadHtml, the text StreamInfoTask's onError reported last.
        return (testHtml != null) && (!testHtml.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is null or empty. This touches the file
     * system; CacheSyncTask uses the overload below with its own service reference.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cachedFileExists(cacheService, fileName);
    }

    private static boolean cachedFileExists(AudioCacheService service, String fileName)
    {
        // Checks run in order and stop at the first failure, so storage is touched only when the
        // service and a non-empty name are present.
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }

    /**
     * The mode setRepeatMode saved under REPEAT_MODE; OFF when none is saved.
     */
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        try
        {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant;
            // that case also falls back to OFF.
            return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
        }
        catch (IllegalArgumentException e)
        {
            return Playlist.RepeatMode.OFF;
        }
    }

    private void setStatusText(String newText)
    {
        // Recorded even when the view cannot be found, so onSaveInstanceState still keeps the
        // text.
        statusText = newText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newText);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call cancels the previous task and starts a fresh one. Only the latest is kept in
     * cacheTask, which onStop cancels.
     */
    private void startCacheSync()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        if (cacheTask != null)
        {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the track that the
     * service is currently on selected.
     */
    private void adoptCurrentPlaylist(Playlist newPlaylist)
    {
        // Without a service playlist the new list is handed over as is, with neither index nor
        // state copied.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // When the service already holds the very object in the playlist field, its index
                // is left alone and only the playback state is copied below.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service on a different playlist is not changed at all: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's stored index is trusted only when its item still matches the
                    // service's current item; otherwise that item is searched in the new list,
                    // first as an object and then by URI. Example: index -1 and a current item
                    // whose uri "ep3.mp3" sits at position 4 of the new list give index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state lets the context menu's playlist.state
                // checks reflect what the service is doing.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is handed over through
     * Podcast19604_PlaylistManager.setCurrentPlaylist rather than the intent, and CLEAR_TOP
     * removes activities above an existing episode screen instead of stacking another; the launch
     * goes through AdLoader with a LaunchRequest.
     */
    @Override
    public void onItemClick(int itemPosition)
    {
        if (itemPosition < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast19604_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemPosition);

        Podcast19604_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds the long-press menu for one row, with the row position as every entry's item id.
     * Remote items that are neither local files nor cached get download, cancel, stream and
     * transport entries driven by the cache state; all others get play, transport and delete
     * entries driven by the playlist's state. Without a bound cache service only the track-info
     * and share entries can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        if ((playlist == null) || (!playlist.isValidIndex(itemPosition)))
        {
            return;
        }

        AudioItem item = playlist.getItem(itemPosition);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null)
        {
            // Items already in the cache fall through to the playback branch, where they can also
            // be deleted.
            if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!cacheService.isCached(item.uri)))
            {
                /* Have the option to download but not yet downloaded */
                if (offlineCacheEnabled)
                {
                    boolean enableCachingMenuItems;
                    String itemUri = item.uri;
                    CacheItem.CacheState cacheState;
                    // Example: a QUEUED, DOWNLOADING, DOWNLOADED or PLAYING item gets no download
                    // entries; NONE, STOPPED or PAUSED gets both, and STREAMING gets download but
                    // not download-and-play.
                    enableCachingMenuItems = (cacheService != null) &&
                            ((cacheState = cacheService.getState(itemUri)) != CacheItem.CacheState.QUEUED) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                            (cacheState != CacheItem.CacheState.PLAYING);
                    if (enableCachingMenuItems)
                    {
                        if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, itemPosition, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only during an active download and does not depend on
                // offlineCacheEnabled.
                boolean isDownloading = (cacheService != null) && (cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING);
                if (isDownloading)
                {
                    menu.add(GROUP_CANCEL_DOWNLOAD, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing, so a QUEUED item can still be streamed.
                boolean canStream = (cacheService != null) &&
                        ((streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING) &&
                        (streamState != CacheItem.CacheState.DOWNLOADING) &&
                        (streamState != CacheItem.CacheState.DOWNLOADED) &&
                        (streamState != CacheItem.CacheState.PLAYING);
                if (canStream)
                {
                    menu.add(GROUP_STREAM, itemPosition, 0, R.string.audio_context_menu_stream);
                }

                // Current means the service holds this playlist and this row is its current index.
                boolean isCurrent = (audioService != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrent(itemPosition));

                if (isCurrent && audioService.isPlaying())
                {
                    menu.add(GROUP_PAUSE, itemPosition, 0, R.string.audio_context_menu_pause);
                }

                // Stop needs the current row to be playing or paused, and rewind also needs a
                // positive service position; for any other row rewind appears only when the cache
                // stored progress above zero.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(GROUP_STOP, itemPosition, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                    {
                        menu.add(GROUP_REWIND, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(item.uri) > 0)
                {
                    menu.add(GROUP_REWIND, itemPosition, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            /* Have the option to start playback */
            {
                boolean isCurrent = (audioService != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrent(itemPosition));

                // Reads playlist.state, which adoptCurrentPlaylist copied from the service, rather
                // than querying the service here.
                AudioService.PlaybackState playerState = playlist.state;
                // Play is hidden only for the current row while it is Playing.
                if (!isCurrent || (playerState != AudioService.PlaybackState.Playing))
                {
                    menu.add(GROUP_PLAY, itemPosition, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent)
                {
                    /* Have options for pause, stop and rewind if current selection is playing */

                    if (playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(GROUP_PAUSE, itemPosition, 0, R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(GROUP_STOP, itemPosition, 0, R.string.audio_context_menu_stop);
                    }

                    if ((audioService != null) && (audioService.getPosition() > 0))
                    {
                        menu.add(GROUP_REWIND, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(item.uri) > 0)
                {
                    menu.add(GROUP_REWIND, itemPosition, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items whose file is cached.
                if ((item != null) && (cacheService.isCached(item.uri)))
                {
                    /* Have the option to delete the track from the cache */
                    menu.add(GROUP_DELETE, itemPosition, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share does not depend on the cache service, only on shareEnabled.
        if (shareEnabled)
        {
            menu.add(GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog by back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the return from the write-settings screen: when the permission is now granted and a
     * request is pending it retries through setRingtoneWithPermission, which still needs the
     * storage permission; otherwise the pending request is dropped. Every result also reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                /* Now try setting the sound again */
                if ((pendingGroupId != -1) && (pendingItemId != -1))
                {
                    setRingtoneWithPermission(pendingGroupId, pendingItemId);
                }
            }
            else
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the audio service as
     * intents; previous and next go to the service only while it holds this playlist, and
     * otherwise just move the local current index and redraw the list. Shuffle toggles between two
     * modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given our playlist before the play intent, so the TRACK_INDEX
                // sent refers to this list; without a playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();

                FirebaseTracker.logEvent("Podcast",
                                "Play",
                                "Podcast19604");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds another playlist it is not told; only the local index moves
            // and nothing starts playing.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode newMode;
            String message;

            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; with no playlist only
            // the toast appears.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            if (playlist != null)
            {
                playlist.shuffleMode = newMode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Falls back to the saved default when there is no playlist or it has no mode. The
            // cycle is OFF, ONE_TRACK, ALL_TRACKS, back to OFF; for example ONE_TRACK becomes
            // ALL_TRACKS with the repeating-all-songs toast.
            switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode())
            {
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

    /**
     * The item id is the row position set in onCreateItemContextMenu. Every handled group returns
     * true, even when its preconditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int itemId = menuItem.getItemId();

        // Row positions added by onCreateItemContextMenu are zero or more; an item id of -1 skips
        // this switch and goes straight to the superclass.
        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Changing system sounds needs the write-settings permission first;
                        // without it the user is sent to the settings screen and onActivityResult
                        // retries the request.
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(GROUP_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettings(GROUP_RINGTONE, itemId);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(GROUP_NOTIFICATION, itemId);
                        }
                        else
                        {
                            requestWriteSettings(GROUP_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(GROUP_ALARM, itemId);
                        }
                        else
                        {
                            requestWriteSettings(GROUP_ALARM, itemId);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        final AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null)
                        {
                            // Only stores the item and opens the progress dialog; onPrepareDialog
                            // for that dialog is what starts the fetch.
                            pendingTrackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent toShare = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                // describeTrack already wraps its text in listening_to; an empty
                                // result falls back to naming the activity.
                                String text = describeTrack(item);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                                }

                                toShare = new Intent(Intent.ACTION_SEND);
                                toShare.setType("text/plain");
                                toShare.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (toShare != null)
                        {
                            startActivity(toShare);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        // Only remote items that are not live streams qualify; any other row is
                        // ignored without a message.
                        if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
                        {
                            int requestCode = RequestCodes.next();
                            String title = item.title;
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, itemId, title, requestCode);
                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same download, with autoplay and the
                                // PendingIntent, is sent as a DOWNLOAD intent that also starts the
                                // service.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(item.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();

                                FirebaseTracker.logEvent("Podcast",
                                                "Play",
                                                "Podcast19604");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case GROUP_STREAM:
                case GROUP_PLAY:
                    // Stream and Play share one path; playTrack decides whether stored cache
                    // progress is resumed.
                    playTrack(itemId);

                    eventName();
                    getActivityTitleForAnalytics();

                    FirebaseTracker.logEvent("Podcast",
                                    "Play",
                                    "Podcast19604");
                    break;

                case GROUP_PAUSE:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrent(itemId)))
                    {
                        // Acts only when the row is the service's current track on this playlist,
                        // so pausing or stopping a row does nothing while another list plays.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_STOP:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrent(itemId)))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_REWIND:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updated = false;

                        // For the current track the service seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, which
                        // playTrack later sends as the SEEK_TO position.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrent(itemId)))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }

                        // The list is redrawn only when something was reset.
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                // Without the bound service the deletion goes out as a DELETE
                                // intent; the resulting DELETED broadcast shows a toast when the
                                // URI belongs to this playlist.
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores the track-info and refresh state, reads any auto-play request
     * from a fresh launch, and obtains the playlist: from the playlist manager when the resources
     * mark it expandable, otherwise built directly from the resource arrays. If the manager is
     * already loading, it only restores the refresh flags and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19604_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean forcedLoadPlaylist = false;

        if (activityId == -1)
        {
            activityId = ActivityIdResolver.resolve(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running when the activity was destroyed comes back here; it forces
            // the playlist load below to use maximum age 0.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                forcedLoadPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Only a fresh launch honors AutoPlayTrack; after recreation the request was already
            // handled or dropped.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the info dialog showing or a fetch pending, the playlist is loaded with maximum age
        // 0 instead of one day.
        boolean loadFromAssets = (showingTrackInfo) || (forcedLoadPlaylist);

        /* Get the playlist via whichever source applies */
        if (!Podcast19604_PlaylistManager.isLoading(this))
        {
            // Expandable lists come from the playlist manager: loadPlaylist asks for the saved
            // file, and a PLAYLIST_NOT_LOADED answer makes the receiver call expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19604_track_types, R.array.Podcast19604_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: 24 * 3600 * 1000 is 86,400,000 milliseconds, passed as
                // MAX_AGE_MILLISECS, so the saved file may be up to one day old.
                final long MILLISECS_PER_DAY = (24 * 3600 * 1000);
                long maxAge = MILLISECS_PER_DAY;
                if ((loadFromAssets) || (autoPlayPending))
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // refreshList can show them at once; the name and settings match those used by
                // expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast19604/podcast_playlist_28";
                expander = expander.addTracks(this, R.array.Podcast19604_track_files, R.array.Podcast19604_track_titles, R.array.Podcast19604_track_descriptions, R.array.Podcast19604_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19604_Episode";
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // A recreated activity keeps its saved flags; a fresh one works them out from the
            // resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19604_track_types, R.array.Podcast19604_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows refresh progress; the PLAYLIST_EXPANDED broadcast or an
            // ERROR_EXPANDING status hides it.
            if (Podcast19604_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        /* App is a media app; use the music stream control for volume */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running fetch and
     * forgets the item; the info dialog inflates trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll offset from. Both OK and cancel clear showingTrackInfo
     * so the dialog is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no running task, cancelling just closes the dialog.
                        if (trackInfoTask != null)
                        {
                            /* Cancel the current task */
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog rather than dismiss, so the next showDialog creates the
                            // dialog anew.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Keeps or removes the share and refresh items; a refresh that began before the menu existed
     * is shown now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem itemShare = null;
        if (isShareMenuVisible)
        {
            itemShare = menu.findItem(R.id.share);
            if (itemShare != null)
            {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (itemShare != null)
        {
            itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            itemShare.setIcon(R.drawable.ic_share_black_24dp);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressing)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch, forgets the pending item and drops the audio service
     * reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            /* Cancel the current task */
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; cases that set handled return true, and every other item, including
     * ones whose case leaves handled false, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share:
            {
                String toShare = "";

                // Prefers what the service plays: listening_to with its now-playing text, unless
                // that equals the no_track text, then a space and the item's URI. Example: text
                // "Ep 5" and uri "ep5.mp3" give the listening_to text for "Ep 5" followed by "
                // ep5.mp3". Without a current service track the playlist's current item is
                // described instead.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        toShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (toShare.length() > 0)
                        {
                            toShare += " ";
                        }

                        toShare += currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        toShare = describeTrack(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the share text names the activity.
                if (toShare.length() == 0)
                {
                    toShare = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index; otherwise a no-current-track toast appears and the item still
                // counts as handled.
                if ((playlist != null) &&
                        (audioService != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && (trackIndex != -1))
                    {
                        Intent intent = new Intent(this, Podcast19604_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast19604_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, because refreshList restores it once
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                FirebaseTracker.logEvent("Podcast",
                                "Refresh",
                                "Podcast19604");
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog. For the fetch, live streams use StreamInfoTask, bundled assets
     * AssetInfoTask and other items RemoteInfoTask; each reports back to showTrackInfo or
     * onMetadataReady, which removes the progress dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView view;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // With showingTrackInfo false the view is left as it was.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream and description sections each have a heading, a
                    // rule and a text view; all three become VISIBLE with the text set when the
                    // string is non-empty, and GONE otherwise so no empty heading remains.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the dialog
                            // has laid out the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem currentItem = pendingTrackInfoItem;
                // With no pending item the progress dialog is removed by a posted runnable, after
                // this prepare call returns.
                if (currentItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (currentItem.type.isLiveStream())
                {
                    final String htmlSource = currentItem.uri;
                    // The source is fetched only when it differs from lastBadHtml; otherwise the
                    // dialog opens at once with empty stream info.
                    if (isNewHtml(htmlSource))
                    {
                        // Kept in pendingTrackInfoItem so onSaveInstanceState can store it and the
                        // fetch can start again after recreation.
                        pendingTrackInfoItem = currentItem;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(currentItem, info);
                            }

                            @Override
                            public void onError(String badHtml, int code)
                            {
                                // Recording the bad response lets isNewHtml compare later requests
                                // with it.
                                lastBadHtml = badHtml;
                                showTrackInfo(currentItem, ShoutcastInfo.empty());
                            }
                        };

                        StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                        // trackInfoTask holds the running task so the progress dialog's cancel and
                        // onDestroy can stop it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{htmlSource});
                    }
                    else
                    {
                        /* Don't obsess about repeated occurrences of the same bad HTML
                           from some broken server */
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = currentItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        // null means the file could not be read.
                        @Override
                        public void onTrackInfo(ShoutcastInfo info)
                        {
                            if (info == null)
                                onError();
                            else
                                onMetadataReady(info.getSongTitle(), info.artist, info.album, info.year);
                        }

                        // A missing title falls back to the item's title and missing tags to empty
                        // strings, so their sections are hidden; the progress dialog is removed
                        // before the info dialog is shown.
                        public void onMetadataReady(String title, String artist, String album, String year)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : currentItem.title;
                            trackInfoArtist = (artist != null) ? artist : "";
                            trackInfoAlbum = (album != null) ? album : "";
                            trackInfoYear = (year != null) ? year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentItem.description;
                            trackInfoScrollY = 0;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }

                        public void onError()
                        {
                            // An unreadable file still opens the dialog, with the item's own title
                            // and description.
                            onMetadataReady(null, null, null, null);
                        }
                    };

                    if (currentItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            // Example: playlist folder "audio" and uri "ep1.mp3" open the asset
                            // "audio/ep1.mp3"; a null or empty folder uses the uri alone.
                            String filename = currentItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed; either way the catch shows the dialog without tag data.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = currentItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";

                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are read by
                        // RemoteInfoTask from their URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Shows go-to-current-track only while the service holds this playlist and it has a current
     * index; supportInvalidateOptionsMenu re-runs this when the service connects or a playlist
     * arrives.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemGoto = menu.findItem(R.id.goto_current_track);
        if (itemGoto != null)
        {
            boolean isCurrentPlaylist = false;
            int trackIndex = -1;

            if ((playlist != null) && (audioService != null))
            {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }

            itemGoto.setVisible(isCurrentPlaylist && (trackIndex != -1));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone groups used by setRingtoneWithPermission; a grant applies the
     * pending row as that sound type, and an empty result array means the request was cancelled.
     * The pending ids are cleared for every request code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
                break;

            case GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
                break;

            case GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
                break;

            default:
                // Pass along to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * For an expandable playlist, re-reads the manager's status on return: EXPANDED expands again,
     * and SAVED reloads the saved file if it is at most 86,400,000 milliseconds, one day, old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast19604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending track-info item, last bad response, dialog flag,
     * scroll offset, dialog strings, refresh flags and status text. The scroll offset is read from
     * the live view only while the dialog shows; otherwise no TrackInfoScrollY is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers, each guarded so a repeated onStart does not bind or register twice. An already
     * bound cache service only reselects and preloads its files.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        /* Bind to the audio services */
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bind while the first is still connecting. Both flags
            // are reset in onStop, whether or not the connection has been established.
            serviceBinding = true;
            String intentAction = "com.mivorio.dev430593.app473830.audio.action.START";
            Intent intent = new Intent(intentAction, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;

            String intentAction = "com.mivorio.dev430593.app473830.AudioCache.action.START";
            Intent intent = new Intent(intentAction, null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so onStop's unbind does not by itself end the cache
            // service; BIND_IMPORTANT marks it as important to this client.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast19604_cache.dat");
        }

        // Each receiver field is null only before registration or after onStop, which keeps every
        // registration paired with one unregistration.
        if (cacheReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, downloadFilter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, detaches the adapter from the cache, asks the cache
     * service to save and unregisters every receiver. Cached views are dropped so they are looked
     * up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // isSaving keeps a second save from being queued while one is running.
        if (playlistExpandable && !Podcast19604_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        /* Unbind from the audio services */
        if (serviceBound || serviceBinding)
        {
            // Unbinds even when the connection never arrived, since bindService was already called
            // once serviceBinding is true.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before cacheService is cleared below, so requestSave receives the current
        // reference, null when the service never connected.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // refreshProgressing is cleared too, so a refresh still running shows no progress after
        // the activity returns.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Always "podcast_event": "Podcast" lower-cased plus "_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast19604_PlaylistManager.class);

        // An empty playlist with the same name and settings as the one built in onCreate is
        // published before the EXPAND intent, which carries the resource ids of the track files,
        // titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast19604/podcast_playlist_28";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast19604_Episode";
        Podcast19604_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19604_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19604_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19604_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19604_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19604_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status is
        // broadcast.
        showRefreshAction();
    }

    /**
     * Sets the track list to reflect the current value of playlist.
     */
    private void refreshList() {
        // Creates the adapter on first use, or re-points it at the playlist and cache, restores
        // the scroll position, then runs any auto-play request that the audio connection could not
        // handle because the playlist was still missing.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast19604);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Restored after the adapter change so the list opens at the saved first row rather than
        // the top.
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // Auto-play starts only when the service is stopped, or paused on another playlist; a
            // service playing, or paused on this list, keeps going. Example: paused on this list
            // with autoPlayTrack 3 starts nothing and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean trackIndexResetRequired = false;
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    trackIndexResetRequired = true;
                }
                else if (audioService.isPaused())
                {
                    if (!isPlayingPlaylist)
                    {
                        trackIndexResetRequired = true;
                    }
                }

                if (trackIndexResetRequired)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean trackIndexResetRequired = false;
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    trackIndexResetRequired = true;
                }
                else if (audioService.isPaused())
                {
                    if (!isPlayingPlaylist)
                    {
                        trackIndexResetRequired = true;
                    }
                }

                if (trackIndexResetRequired)
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist's shuffle mode wins, then the service's, and SEQUENTIAL when neither object
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends a PLAY intent
     * for the row. Nothing is sent when the adapter has no item at that index or there is no
     * service reference.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);

            if (cacheService != null)
            {
                int cachePos = cacheService.getProgress(item.uri);
                // Only stored progress of zero or more is sent as SEEK_TO; a negative value leaves
                // the start position to the service.
                if (cachePos >= 0)
                {
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", cachePos);
                }
            }

            startService(intent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;

            // When the service is not yet bound, the play intent itself is used to bind, so
            // audioConnection runs once it connects.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Example: title "Ep 1", album "Show", no artist or date, and uri "ep1.mp3" give "Ep 1 (Show)
     * ep1.mp3", wrapped in the listening_to string. With no title only the uri is used. A null
     * item, or one with neither, gives an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                description = title;

                boolean playingByArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean playingInAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.date != null) && (item.date.length() > 0);

                // Example: artist "A" and album "B" give "Title (A, B)", album alone gives "Title
                // (B)", and a date alone puts just the formatted date in parentheses.
                if (playingByArtist || playingInAlbum || hasYear)
                {
                    description += " (";

                    if (playingByArtist)
                    {
                        description += item.artist;

                        if (playingInAlbum)
                        {
                            description += ", " + item.album;
                        }

                        if (hasYear)
                        {
                            Date date = DateParser.parse(item.date);
                            // Dates show the date only, abbreviated and formatted for the device
                            // locale.
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (playingInAlbum)
                    {
                        description += item.album;

                        if (hasYear)
                        {
                            Date date = DateParser.parse(item.date);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(item.date);
                        description += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }

                // The title is non-empty here, so a space always separates the description from
                // the uri.
                if (description.length() > 0)
                {
                    description += " ";
                }

                description += item.uri;
            }
            else
            {
                // Without a title only a non-empty uri is used.
                String trackDesignation = item.uri;
                if ((trackDesignation != null) && (trackDesignation.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }


    /**
     * Sends the item, playlist folder and sound type to SetRingtoneService after checking, in
     * order, that external storage is mounted, the row exists, it is not a live stream and, for a
     * phone ringtone, that the device has telephony; each failed check shows a toast instead.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            /* Don't try to save when there is no storage available */
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only TYPE_RINGTONE
                // requires it.
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    /* Ringtones can only be set on devices with telephony */
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only, removed or shared storage all return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            /* We can read it and write it */
            return true;
        }

        return false;
    }


    /**
     * Before API 23 the permission is granted at install, so true is returned; from 23 on
     * Settings.System.canWrite reports the user's setting.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the request, asks for confirmation, then opens the system write-settings page for
     * this package; onActivityResult with REQUEST_CODE_CAN_WRITE_SETTINGS resumes it. Declining or
     * cancelling forgets the request.
     */
    private void requestWriteSettings(final int ringtoneType, int itemPosition)
    {
        pendingGroupId = ringtoneType;
        pendingItemId = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;

                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager is treated as telephony present, so only PHONE_TYPE_NONE blocks
     * phone ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only these three types.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return getString(resourceId);
    }

    /**
     * Restores the scrolling position for the list.
     */
    private void restoreListPosition()
    {
        // Scrolls to the listIndex saved in this activity's private preferences, or to row 0 when
        // none was saved.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null)
        {
            int firstItem = state.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Saves the list's current scrolling position.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
        // returns -1, together with the playlist's state name and current index.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
            {
                firstItem = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * Loads the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON file with maxAgeMillis as its age
        // limit; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // answers.
        final Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast19604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19604_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The playlist travels through setCurrentPlaylist rather than the intent, so it is
        // published before the SAVE intent starts the service.
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast19604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast19604_playlist.json");
        Podcast19604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both references exist and the service holds this same playlist; it gates
        // previous, next and the audio receiver.
        boolean result = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view when the item exists; otherwise sets
        // refreshProgressing so onCreateOptionsMenu can show the progress once the menu is built.
        boolean simulateProgress = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            simulateProgress = false;
        }

        refreshProgressing = simulateProgress;
    }

    private void hideRefreshAction()
    {
        // Collapses the action view if the item exists and clears the deferred flag either way.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressing = false;
    }

    /**
     * Receives broadcasts from the audio cache service to keep the item
     * caching status in sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Redraws the list on any status change, on downloads or cache hits for URIs in this
         * playlist, and after either cache file finishes loading, which also restarts the cache
         * sync. Deletions of this list's files show a toast and errors show the service's message.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                    {
                        Toast.makeText(Podcast19604.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two file names selected and preloaded by this activity trigger a sync.
                if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast19604_cache.dat"))))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
            {
                /* Nothing to do */
            }
            else if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast19604.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio service to keep the display in sync.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service holds this playlist. State changes redraw the
         * list, position changes move the seek bar and time label, and errors become status text.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            /* Don't do anything if our playlist isn't current */
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
            {
                String audioState = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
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

            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Loaded and expanded playlists replace the activity's playlist, take the saved repeat
         * mode and the current shuffle order, are adopted by the service and shown, then handed to
         * the service again when it held no playlist or the old one. A failed load triggers an
         * expansion, and an expansion error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service with no playlist also counts.
                boolean isPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // getPlaybackOrder still reads the old playlist here, so the current shuffle
                // choice carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast19604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptCurrentPlaylist(playlist);

                    refreshList();

                    // Loaded lists are saved again at once; expanded lists skip this, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resources by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast19604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptCurrentPlaylist(playlist);

                    refreshList();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Hidden even when the manager published no new playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.Podcast19604.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode)
                    {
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
     * Reconciles the cache entries of the playlist's items with the files on
     * storage and with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        /**
         * Runs on a background thread with the three references copied at the start. For each item
         * with a cache entry it marks entries unavailable when their file is gone, confirms or
         * resets DOWNLOADED entries, restarts QUEUED downloads when allowed, and turns PLAYING or
         * STREAMING marks on tracks not playing into STOPPED; the service's current track is then
         * marked STREAMING, PLAYING or PAUSED. Without an audio service only the file checks run.
         * Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            final AudioCacheService cacheService = Podcast19604.this.cacheService;
            final Playlist playlist = Podcast19604.this.playlist;
            final AudioService audioService = Podcast19604.this.audioService;
            boolean cacheChanged = false;
            if ((playlist != null) && (cacheService != null))
            {
                final boolean isStorageOk = StorageUtils.isExternalStorageAvailable();
                final boolean isStorageWritable = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as playing.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Checked before every item, so cancel(true) from startCacheSync or onStop
                        // ends the pass early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem cacheItem = playlist.getItem(i);
                        if (cacheItem == null)
                        {
                            continue;
                        }

                        String uri = cacheItem.uri;
                        boolean isPlaying = cacheItem.isSameAs(currentItem);

                        // Fix up the cache entry if needed
                        if (cacheService.hasEntry(uri))
                        {
                            CacheItem item = cacheService.getCacheItem(uri);
                            if (item.available)
                            {
                                // Storage that is unavailable counts the same as a missing file.
                                // Example: a DOWNLOADED entry whose file has been deleted is reset
                                // to NONE below.
                                if (!(isStorageOk && cachedFileExists(cacheService, item.fileName)))
                                {
                                    cacheService.setAvailable(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isStorageOk && cachedFileExists(cacheService, item.fileName))
                                {
                                    cacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                cacheChanged = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // Queued downloads restart only for remote items that are not live
                            // streams, and only while StorageUtils allows downloads.
                            if (isStorageWritable && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (cacheItem.isRemote() && !cacheItem.type.isLiveStream())
                                {
                                    cacheService.download(cacheItem.uri, false);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlayingPlaylist) || (!isPlaying)))
                            {
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current track's mark is set from the service on every pass; a
                        // stopped service leaves it unchanged.
                        if (isPlayingPlaylist && isPlaying)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    cacheChanged = true;
                                }
                                else
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem cacheItem = playlist.getItem(i);
                        if (cacheItem == null)
                        {
                            continue;
                        }

                        String uri = cacheItem.uri;

                        // Fix up the cache entry if needed
                        if (cacheService.hasEntry(uri))
                        {
                            CacheItem item = cacheService.getCacheItem(uri);
                            if (item.available)
                            {
                                if (!(isStorageOk && cachedFileExists(cacheService, item.fileName)))
                                {
                                    cacheService.setAvailable(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isStorageOk && cachedFileExists(cacheService, item.fileName))
                                {
                                    cacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean cacheChanged = (Boolean) result;
            if ((!isCancelled()) && (cacheChanged) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

}
