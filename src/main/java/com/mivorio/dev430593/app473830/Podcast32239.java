/*
 * Shows a podcast playlist in a RecyclerView, drives playback through a bound AudioService and
 * handles downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from Podcast32239_PlaylistManager. The manager's load, expand and
 * error results come back as local broadcasts, which install the list, hand it to the audio
 * service and refresh the adapter. onStart binds both services and registers four receivers;
 * onStop saves, cancels the background CacheSyncTask, unbinds and unregisters. Context menu
 * entries carry the action in their group id and the track index in their item id.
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

public class Podcast32239 extends MivorioActivity implements View.OnClickListener,
                                                       ItemListeners.ItemClickListener,
                                                       ItemListeners.ContextMenuListener,
                                                       PlaylistAdapter.AdapterListener,
                                                       PlaylistAdapter.AdapterCacheListener
{
    /**
     * Gates the download and download-and-play entries in onCreateItemContextMenu. Being static,
     * one value is shared by every instance of this activity.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared helper that isParentReachable asks, with the theme name "material", whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound turns true when cacheConnection connects, while audioCacheStarted turns true
     * as soon as onStart asks to bind. onStart tests both so a bind still in progress is not
     * requested twice, and onStop unbinds when either is set.
     */
    private boolean   audioCacheBound;
    private boolean   audioCacheStarted;
    private AudioCacheService    audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The single sync task held at a time; startCacheSync cancels the previous one before
     * replacing it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is created and reused each time that dialog is prepared;
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View      trackInfoView;
    /**
     * The trackInfo fields below hold the text shown by the track info dialog. They are written
     * before dialog 2 is shown and read in onPrepareDialog. They are saved and restored through
     * the instance state bundle so the dialog can be refilled after recreation.
     */
    int       trackInfoScrollY;
    String    trackInfoTitle;
    String    trackInfoAlbum;
    String    trackInfoArtist;
    String    trackInfoYear;
    String    trackInfoShoutcast;
    String    trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. onSaveInstanceState stores it
     * under GettingTrackInfo, and onCreate uses its presence to request a playlist max age of 0
     * instead of one day.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, set to null once a result arrives; it is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose info came back null or empty. isNewHtml compares against
     * it so that stream is not fetched again. Declared volatile so a write from the info listener
     * is seen from other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes from the playlist manager, loaded from file or expanded.
     * False for a fixed list built from resource arrays in onCreate. Saved across recreation.
     */
    private boolean        playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0, unless an autoplay
     * track is pending.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the options menu, or null before the menu exists or when refresh is
     * removed. showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem       refreshMenuItem;
    /**
     * True when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
     * then shows it. Saved so the request survives recreation.
     */
    private boolean        progressStarted;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean        needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling.
     */
    boolean   showingTrackInfo;

    private Playlist playlist;
    private CacheSnapshot cacheData;

    /**
     * Views looked up lazily by id. onStop clears seekBar and titleView so they are found again
     * later.
     */
    private SeekBar       seekBar;
    private TextView      currentTimeView;
    private TextView      titleView;
    /**
     * Last foreground colour reported by onToolbarSwatchReady; reports of -1 are ignored.
     */
    private int       toolbarSwatch;
    /**
     * Last text put in the title view, kept so onSaveInstanceState can restore it.
     */
    private String    statusText;

    /**
     * Resolved once in onCreate. The share actions use it to get the app name when no track text
     * exists.
     */
    int       activityId = -1;
    /**
     * pendingGroupId and pendingItemId carry a ringtone request across permission dialogs and
     * activity results. The group id (1 ringtone, 2 notification, 3 alarm) also serves as the
     * permission request code. A value of -1 in either means nothing is pending.
     */
    private int       pendingGroupId = -1;
    private int       pendingItemId = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType    playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so successive repeat messages replace one another instead of
     * queueing.
     */
    private Toast         toast = null;
    private int toastCount = -536870913;
    private int toastTimeout = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds and clears both.
     */
    private boolean   serviceBound = false;
    private boolean   serviceBinding = false;

    /**
     * Enable the ringtone, notification, alarm and share context menu actions; all start false.
     */
    private boolean   canSetRingtone = false;
    private boolean   canSetNotification = false;
    private boolean   canSetAlarm = false;
    private boolean   shareEnabled = false;
    private boolean   shareVisible = false;

    /**
     * Which visibility the next blinkTask run applies to the current time view.
     */
    private boolean   blinkOn = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from the info callbacks
     * change dialogs and fields on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int       displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on first creation, or -1 when there is none.
     * Whichever of onServiceConnected or setupRecyclerAdapter first runs with both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int       autoPlayTrack = -1;

    /**
     * Binding to AudioService. Connecting reconciles the service's playlist with this activity's
     * and then runs any pending autoplay or refresh play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder wraps a reference to the service. The reference can yield null, which is
            // why later steps test audioService again.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            isDebugTrace();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list equal by
                // isSamePlaylist, the activity adopts the service's object, so both share one
                // current index and state. If the service holds a different non-empty list,
                // nothing is replaced and that list keeps playing. If the service has no list or
                // an empty one, it receives this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                // Now that the service is known, the sync task can compare cache states with what
                // the player is doing.
                startCacheSync();

                // A pending autoplay track wins over refreshPending. Both flags are cleared so the
                // play happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }

                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The goto-current-track item depends on audioService, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last value here; only serviceBound is cleared.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it selects and preloads the cache files, gives the
     * service to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;
            // The same two file names are set again in onStart when the service is already bound,
            // and a LOADED broadcast for either one triggers another sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast32239_cache.dat");
            isCacheEnabled();
            // The audio service is marked active only when it is playing this activity's list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                // Lets the adapter read per-item cache state for its rows.
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            // The adapter loses its cache reference too, so rows stop showing cache state until
            // the next connection.
            cacheData = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each run applies blinkOn and then flips it, so successive runs alternate between
                // visible and invisible.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and posts itself again after 1000 ms
     * while the service is playing. The loop ends when playback stops, when the service is null or
     * when the seek bar has not been found.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is set to -1 and the
                    // text to 0:00.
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
                        seekBar.postDelayed(Podcast32239.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugTrace();
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, a PendingIntent matching an
     * existing one in action, component and request code is reused with its old extras. Callers
     * therefore pass a fresh request code from RequestCodes.next() so each track keeps its own
     * extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        PendingIntent playPending = null;
        Intent playIntent = createPlayIntent(context, playlist, index, title);
        if (playIntent != null)
        {
            playPending = PendingIntent.getService(context, requestCode, playIntent, 0);
        }
        return playPending;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, the player type, the
     * playlist id when there is a playlist, the manager prefix and any non-empty title. It also
     * carries a PendingIntent for the manager's load intent on Podcast32239_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent playIntent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY",
                                       null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
        // Player type 2 matches the playerType of 2 that this activity sets on the service
        // everywhere else.
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX",
                            Podcast32239_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", title);
        }

        // Pass the playlist intent
        Intent playlistIntent = Podcast32239_PlaylistManager.createLoadIntent(context, "Podcast32239_playlist.json");
        // A new request code on each call keeps this nested PendingIntent distinct from earlier
        // ones.
        PendingIntent playlistPending = PendingIntent.getService(context,
                                                                 RequestCodes.next(),
                                                                 playlistIntent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", playlistPending);
        return playIntent;
    }

    /**
     * Builds the "listening to" text. The title is followed by whichever of album, artist and date
     * exist in brackets, then by the URI. For example, title "Ep 1", artist "B" and URI "u" give
     * "Ep 1 (B) u". With no title only the URI is used, and with no title and no URI the result
     * is empty.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }

            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Parts inside the brackets are joined with ", " in the order album, artist, date.
                // For example, album "A", no artist and a date give "Ep 1 (A, <date>)". Dates are
                // parsed by DateParser and formatted with abbreviated names.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            Date d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }

                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            Date d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }

                    else if (hasYear)
                    {
                        Date d = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                // This branch started from a non-empty title, so the separating space is always
                // added before the URI.
                if (title.length() > 0)
                {
                    title += " ";
                }

                description = title + item.uri;
            }
        }

        // An empty description stays empty, so callers can fall back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Runs once write-settings access exists. The ids are stored first because the dialog listener
     * and onRequestPermissionsResult read them later. Without storage permission it asks for it,
     * through a rationale dialog when the system says one should be shown. With the permission,
     * the group id picks ringtone, notification or alarm, and the pending ids are cleared.
     */
    private void setRingtoneWithPermission(int groupId, int itemId)
    {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // The request code is the group id, which
                                                 // onRequestPermissionsResult switches on.
                                                 ActivityCompat.requestPermissions(Podcast32239.this,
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
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingGroupId = -1;
                                             pendingItemId = -1;
                                         }
                                     });
            }

            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  groupId);
            }
        }
        else
        {
            // Group ids outside 1 to 3 fall through with no action but still clear the pending
            // ids.
            switch (groupId)
            {
            case 1:
                setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than refreshIntervalMS. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expand.
     */
    private void loadPlaylist(long refreshIntervalMS)
    {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.action.LOAD",
                                       null,
                                       this, Podcast32239_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast32239_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMS);

        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once. Then, on the main thread, it closes progress dialog 3, fills
     * the fields and opens info dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With no info (null, or the very object ShoutcastInfo.empty() returns) only the item's title
     * is used. Otherwise the stream's song title is appended after a blank line, so "Radio" and
     * "Song" give "Radio", two line separators, then "Song". A status block then lists online
     * state, listeners, peak, maximum and bitrate. Artist, album and year are cleared so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info == null || info == ShoutcastInfo.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        else
        {
            String cr = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0)
                trackInfoTitle += cr + cr + info.getSongTitle();

            final int listenerCount = info.currentListeners;
            final int maxListeners = info.maxListeners;
            final int peakListenerCount = info.peakListeners;
            StringBuilder sb = new StringBuilder();
            // A status of 0 reads as offline; any other value reads as online.
            sb.append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
            sb.append(cr).append(getString(R.string.metadata_current_listeners, listenerCount, info.uniqueListeners));
            sb.append(cr).append(getString(R.string.metadata_peak_listeners,    peakListenerCount));
            sb.append(cr).append(getString(R.string.metadata_max_listeners,     maxListeners));
            sb.append(cr).append(getString(R.string.metadata_bitrate,           info.bitrate));
            trackInfoShoutcast = sb.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE, where getDefaultRepeatMode reads it back. A null or empty message shows no
     * toast, which is how the options menu sets modes silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               String message)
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
                // commit writes synchronously, so the next read by getDefaultRepeatMode sees the
                // new value.
                editor.commit();
            }
        }


        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * presses and outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                         .setMessage(message)
                         .setPositiveButton(android.R.string.ok, clickListener)
                         .setNegativeButton(android.R.string.cancel, clickListener)
                         .setOnCancelListener(cancelListener)
                         .create()
                         .show();
    }

    /**
     * True for a non-null URI that differs from the last one whose stream info came back empty.
     * For example, after stream "u" failed, isNewHtml("u") is false and the dialog shows without a
     * fetch.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Opens the system screen that grants write-settings access to this package, using request
     * code 50. onActivityResult for code 50 checks access again and continues with
     * setRingtoneWithPermission using the saved ids. Declining clears the ids.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId)
    {
        pendingGroupId = groupId;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent =
                                                 new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                                         startActivityForResult(intent, 50);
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
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     pendingGroupId = -1;
                                     pendingItemId = -1;
                                 }
                             });
    }

    /**
     * The text is kept in statusText for onSaveInstanceState. The view is looked up again after
     * playTrackAt or onStop clears titleView.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter. Nothing is
     * sent when the adapter has no item there or the service is not bound. The play intent resumes
     * from the cache's stored progress when that value is 0 or more; a negative value sends no
     * SEEK_TO.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // Update the audio service with the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                {
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);

            titleView = null;
            // If the connection was lost, binding again with the same intent restores
            // audioService.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, writable external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a phone; the first failure shows a toast. Notification and alarm sounds
     * are allowed without telephony. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem item = (playlist.isValidIndex(itemIndex)
                                        ? playlist.getItem(itemIndex)
                                        : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }

                    else if ((!hasTelephony())
                             && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }

                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int res;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(res);
    }

    /**
     * Gives "podcast_event".
     */
    private static String analyticsEventPrefix()
    {
        return ("Podcast".toLowerCase()) + "_event";
    }

    // Fixed flags
    private static boolean isDebugTrace()
    {
        return false;
    }

    private static boolean showsNowPlayingText()
    {
        return false;
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    private static boolean isDebugPlaylist()
    {
        return false;
    }

    /**
     * The mode saved under REPEAT_MODE by setRepeatMode; OFF when none is saved.
     */
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int ms)
    {
        return TimeFormatter.formatTime(ms);
    }

    /**
     * True only when the cache service exists, the name is non-empty and a file exists at the path
     * the service maps the name to. CacheSyncTask calls this on its background thread.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName)
    {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the playlist to the audio service, keeping its current track when it plays the same list
    private void syncWithService(Playlist newPlaylist)
    {
        // If the service has no list, the new one is simply handed over. If the service's list is
        // the activity's current object, index mapping is skipped. If it is another list
        // altogether, the method returns and the service keeps its list. Otherwise the service's
        // current index is reused when it still points at the playing item. If it does not, the
        // playing item is looked up in the new list, first by identity and then by URI.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.isLoggingEnabled();
                if (!current.equals(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so menus built from
                // playlist.state match the player.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheSync()
    {
        // Each call cancels the previous task and starts a new one. onStop cancels the task held
        // last.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Negative indices are ignored. The episode screen opens with CLEAR_TOP and TRACK_INDEX after
     * the playlist is handed to the manager, and the launch goes through AdLoader.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast32239_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast32239_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Offers per-track actions, which onContextItemSelected decodes from the group id. Nothing is
     * added for an invalid index. Without a bound cache service, only track info and share can
     * appear. Remote, non-live, uncached items get the download branch; all others get the cached
     * branch.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean hasCache = (audioCacheService != null);
            if (hasCache)
            {
                boolean isTrackActive = false;
                boolean isHls = (item != null && item.type.isLiveStream());
                // A remote non-live item counts as not downloaded until isCached reports its URI.
                boolean allowDownload = (item != null && item.isRemote() && !isHls);
                if (allowDownload)
                {
                    String filename = item.uri;
                    allowDownload = !audioCacheService.isCached(filename);
                }

                if (allowDownload)
                {
                    if (downloadMenuEnabled)
                    {
                        final String fileName = item.uri;
                        final CacheItem.CacheState state = (audioCacheService != null
                                                            ? audioCacheService.getState(fileName)
                                                            : null);
                        // Download entries need a state other than queued, downloading, downloaded
                        // or playing, and download-and-play is also withheld while streaming. For
                        // example, STREAMING offers only Download, while NONE offers both.
                        final boolean allowDownloadAndPlay = (audioCacheService != null
                                                              && state != CacheItem.CacheState.QUEUED
                                                              && state != CacheItem.CacheState.DOWNLOADING
                                                              && state != CacheItem.CacheState.DOWNLOADED
                                                              && state != CacheItem.CacheState.PLAYING);

                        if (allowDownloadAndPlay)
                        {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11,
                                         index,
                                         Menu.NONE,
                                         R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12,
                                     index,
                                     Menu.NONE,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    {
                        String fileName = item.uri;
                        // Cancel appears only while the download is in progress.
                        final boolean isDownloading = (audioCacheService != null
                                                       && audioCacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING);
                        if (isDownloading)
                        {
                            menu.add(13,
                                     index,
                                     Menu.NONE,
                                     R.string.audio_context_menu_cancel_download);
                        }
                    }

                    {
                        String fileName = item.uri;
                        final CacheItem.CacheState state = (audioCacheService != null
                                                            ? audioCacheService.getState(fileName)
                                                            : null);
                        // Stream is withheld while streaming, downloading, downloaded or playing;
                        // a queued item can still be streamed.
                        final boolean allowStream = (audioCacheService != null
                                                     && state != CacheItem.CacheState.STREAMING
                                                     && state != CacheItem.CacheState.DOWNLOADING
                                                     && state != CacheItem.CacheState.DOWNLOADED
                                                     && state != CacheItem.CacheState.PLAYING);
                        if (allowStream)
                        {
                            menu.add(14,
                                     index,
                                     Menu.NONE,
                                     R.string.audio_context_menu_stream);
                        }
                    }

                    // A track is active only when the service plays this same list and the index
                    // is its current one.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        isTrackActive = playlist.isCurrent(index);
                    }

                    // Pause needs the active track to be playing. Stop needs it playing or paused,
                    // and rewind then also needs a position above 0. For an inactive track, rewind
                    // appears when the cache holds saved progress above 0.
                    if (isTrackActive && audioService.isPlaying())
                    {
                        menu.add(16,
                                 index,
                                 Menu.NONE,
                                 R.string.audio_context_menu_pause);
                    }

                    if (isTrackActive && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17,
                                 index,
                                 Menu.NONE,
                                 R.string.audio_context_menu_stop);

                        // Get the current seek position
                        if (audioService != null)
                        {
                            int pos = audioService.getPosition();
                            if (pos > 0)
                            {
                                menu.add(18,
                                         index,
                                         Menu.NONE,
                                         R.string.audio_context_menu_rewind);
                            }
                        }

                    }

                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18,
                                 index,
                                 Menu.NONE,
                                 R.string.audio_context_menu_rewind);
                    }
                }

                else // cached
                {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        isTrackActive = playlist.isCurrent(index);
                    }

                    // This branch reads playlist.state, which syncWithService copied from the
                    // service, instead of asking the service. Play appears unless this is the
                    // active track and the state is Playing.
                    AudioService.PlaybackState playerState = playlist.state;

                    if (!isTrackActive || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15,
                                 index,
                                 Menu.NONE,
                                 R.string.audio_context_menu_play);

                    if (isTrackActive)
                    {
                        // Pause is added for Playing or Preparing, and stop for any state except
                        // Stopped.
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16,
                                     index,
                                     Menu.NONE,
                                     R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17,
                                     index,
                                     Menu.NONE,
                                     R.string.audio_context_menu_stop);
                        }

                        // Get the current seek position
                        if (audioService != null)
                        {
                            int pos = audioService.getPosition();
                            if (pos > 0)
                            {
                                menu.add(18,
                                         index,
                                         Menu.NONE,
                                         R.string.audio_context_menu_rewind);
                            }
                        }
                    }

                    else
                    {
                        if (audioCacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(18,
                                     index,
                                     Menu.NONE,
                                     R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the item's URI is cached.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        menu.add(19,
                                 index,
                                 Menu.NONE,
                                 R.string.audio_context_menu_delete);
                    }
                }

            }

            // Share does not depend on the cache service.
            if (shareEnabled)
            {
                menu.add(4, index, Menu.NONE,
                         R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast32239_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If access is now granted and both
     * pending ids are set, the ringtone path continues to the storage permission step; otherwise
     * the pending ids are cleared. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:

            // Retry since user may have responded
            if (canWriteSettings())
            {
                if (pendingGroupId != -1 && pendingItemId != -1)
                {
                    setRingtoneWithPermission(pendingGroupId, pendingItemId);
                }
            }

            else
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and starts at its current index, or 0 with no
     * playlist. Prev and next go to the service only when it plays this list. Otherwise they move
     * the list's own cursor and redraw the rows, without touching playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:

                if (audioService != null)
                {
                    // Update the audio service with the current playlist and start it playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    analyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast32239");
                }
                break;

            case R.id.pause:

                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this, audioService.getClass()));
                }
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPreviousAction(),
                                                null,
                                                this, audioService.getClass()));
                    }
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
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getNextAction(),
                                                null,
                                                this, audioService.getClass()));
                    }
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
                break;

            case R.id.indicator_shuffle:
            {
                String message;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlayOrder; only
                // the activity's playlist object receives the new mode.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            break;

            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from the saved
                // preference rather than from the playlist. For example, a saved ONE_TRACK becomes
                // ALL_TRACKS with a toast.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
            break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items added by onCreateItemContextMenu carry the track index as their item id and the
        // action as their group id. The groups are: 11 download and play, 12 download, 13
        // cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share,
        // 1 to 3 ringtone, notification and alarm, and 6 track info. An id of -1 is not a track
        // entry and goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        // For a remote non-live item, a play PendingIntent with a fresh request code goes to the
        // cache. With the cache bound, the service is called directly. Otherwise it is started
        // with a DOWNLOAD intent carrying the same PendingIntent as its autoplay action. A null
        // PendingIntent shows an error toast instead.
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    int playRequestCode = RequestCodes.next();
                    PendingIntent playOnDownload = createPlayPendingIntent(this,
                                                                           playlist,
                                                                           trackIndex,
                                                                           audioItem.title,
                                                                           playRequestCode);

                    if (playOnDownload != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false, true, playOnDownload);
                        }

                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY",
                                                    true);
                            downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT",
                                                    playOnDownload);

                            startService(downloadIntent);
                        }
                        analyticsEventPrefix();
                        getActivityTitleForAnalytics();
                        FirebaseTracker.logEvent("Podcast", "Play", "Podcast32239");
                    }

                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only: the same remote non-live test and the same bound-or-start choice as
        // above, without autoplay.
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false);
                    }

                    else
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        // Cancel needs the bound cache; while it is unbound the selection is ignored.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Stream and play share playTrackAt, which resumes from the cache's stored progress.
        case 14:
        case 15:
            playTrackAt(trackIndex);
            analyticsEventPrefix();
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast", "Play", "Podcast32239");
            break;

        // Pause and stop act only when the chosen index is the service's current track in this
        // list; the service is marked active first.
        case 16:
            if (audioService != null && playlist != null)
            {
                boolean isActiveTrack = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    isActiveTrack = playlist.isCurrent(trackIndex);
                }

                if (isActiveTrack)
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this, audioService.getClass()));
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null)
            {
                final boolean activeTrackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                                    && playlist.isCurrent(trackIndex));
                if (activeTrackPlaying)
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this, audioService.getClass()));
                }
            }
            break;

        // Rewind on the active track seeks to 0 and resets the stored progress. On another track
        // it only resets the stored progress, and only while the cache is bound. The list is
        // redrawn only when one of these ran.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean handled = false;
                final boolean activeTrackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                                    && playlist.isCurrent(trackIndex));

                if (activeTrackPlaying)
                {
                    handled = true;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                }

                else if (audioCacheService != null)
                {
                    handled = true;
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                }

                if (handled)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Delete calls the bound cache directly, or starts the cache service with a DELETE intent
        // for the URI when it is unbound.
        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }

                    else
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;

        // Shares the track description, or listening_to with the app name when the description is
        // empty.
        case 4:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String shareText = buildTrackDescription(audioItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }

                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }

                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;

        // Ringtone, notification and alarm share one chain: write-settings access first, then
        // setRingtoneWithPermission for the storage permission, with the group id passed through.
        case 1:
            if (canSetRingtone)
            {
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(1, trackIndex);
                }

                else
                {
                    setRingtoneWithPermission(1, trackIndex);
                }
            }
            break;

        case 2:
            if (canSetNotification)
            {
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(2, trackIndex);
                }

                else
                {
                    setRingtoneWithPermission(2, trackIndex);
                }
            }
            break;

        case 3:
            if (canSetAlarm)
            {
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(3, trackIndex);
                }

                else
                {
                    setRingtoneWithPermission(3, trackIndex);
                }
            }
            break;

        // Stores the item and shows progress dialog 3; the fetch itself starts in onPrepareDialog.
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // True for every matched group, even when a guard skipped the action.
        return true;
    }

    /**
     * True when the service plays a list equal to this one by isSamePlaylist. The prev and next
     * buttons and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    @Override
    public void onCreate(Bundle savedStateInstance)
    {
        super.onCreate(savedStateInstance);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final int toolbarTitleResource = R.string.Podcast32239_activity_title;
        setToolbarTitle(toolbarTitleResource);

        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (activityId == -1)
        {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean needTrackInfo = false;
        // Restores the dialog and menu state written by onSaveInstanceState; the keys must match
        // the ones used there.
        if (savedStateInstance != null)
        {
            showingTrackInfo = savedStateInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedStateInstance.getString("LastBad7Html");
            pendingTrack = savedStateInstance.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                needTrackInfo = true;
            }

            trackInfoTitle = savedStateInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedStateInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedStateInstance.getString("TrackInfoArtist");
            trackInfoYear = savedStateInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedStateInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedStateInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedStateInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedStateInstance.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressStarted = savedStateInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedStateInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedStateInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on first creation. A recreation with saved
            // state sets -1, so the track is not started again.
            autoPlayTrack = savedStateInstance == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Only hook up a new playlist when it's not loading an existing one in the manager
        if (!Podcast32239_PlaylistManager.isLoading(this))
        {
            // Detect if the playlist can be expanded or is always a fixed playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32239_track_types, R.array.Podcast32239_track_files);

            // Playlist types ARE expandable -- load playlist and expand if necessary
            if (playlistExpandable)
            {
                // Expandable lists keep the refresh item in the menu.
                needRefreshAction = true;

                // Accept a saved playlist up to one day old unless track info is being shown
                long maxAge = 0L;
                if (!showingTrackInfo && !needTrackInfo)
                {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }

            // Fixed playlist, so no need to load -- set up the list immediately
            else
            {
                // At this point playlist and audioService are both still null, so getPlayOrder
                // gives SEQUENTIAL. The repeat mode starts OFF; only playlists arriving through
                // PlaylistManagerReceiver get the saved mode.
                Playlist.PlaylistExpander playlistSetup;
                playlistSetup = new Playlist.PlaylistExpander(this);
                playlistSetup.name = "Podcast32239/podcast_playlist_9";
                playlistSetup = playlistSetup.addTracks(this,
                                                         R.array.Podcast32239_track_files,
                                                         R.array.Podcast32239_track_titles,
                                                         R.array.Podcast32239_track_descriptions,
                                                         R.array.Podcast32239_track_types);
                playlistSetup.source = Playlist.PlaylistSource.MANUAL;
                playlistSetup.shuffleMode = getPlayOrder();
                playlistSetup.repeatMode = Playlist.RepeatMode.OFF;
                playlistSetup.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast32239_Episode";

                playlist = playlistSetup.build();

                // The service is not bound before onStart, so a pending autoplay waits for
                // onServiceConnected.
                setupRecyclerAdapter();
            }
        }

        // Playlist manager is already loading a playlist -- attach to it
        else
        {
            // A first creation works out whether the list is expandable, while a recreation keeps
            // the restored flag. The refresh progress shows if the manager is expanding.
            if (savedStateInstance == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32239_track_types, R.array.Podcast32239_track_files);
            }

            if (Podcast32239_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info from trackInfoView, and dialog 3 is the indeterminate progress
     * shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                             .setCancelable(true)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     showingTrackInfo = false;
                                 }
                             })
                             .create();
            break;

        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so a later showDialog(3) creates
            // it again. With no task running, the cancel only dismisses it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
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

    /**
     * Share becomes an always-shown action with its icon when shareVisible is set; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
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
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service and pending track before the superclass
     * finishes.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set intent are launched after the switch. The result is true when the item was
     * handled here; otherwise the superclass decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId())
        {
        case R.id.preferences:
            handled = true;
            intent = new Intent(this, PodcastPreferences.class);
            break;
        // Uses the same test as onPrepareOptionsMenu. If it fails, a toast says there is no
        // current track and the item still counts as handled.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null)
            {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isActive && trackIndex != -1)
                {
                    handled = true;
                    intent = new Intent(this, Podcast32239_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast32239_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (!handled)
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this, audioService.getClass()));
            }
            break;
        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        }
        break;

        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        break;

        // Repeat items apply silently with a null message, and only when a playlist exists.
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.refresh:
        {
            // Save the list position and playback state before refreshing
            savePlaybackState();
            // expandPlaylist asks the manager to rebuild the list and shows the refresh progress
            // until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            expandPlaylist();
            analyticsEventPrefix();
            getActivityTitleForAnalytics();
            FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast32239");
            handled = true;
            break;
        }
        // The message is built in this order of preference. First, the service's now-playing text
        // wrapped in listening_to, followed by the track URI. Next, the description of this list's
        // current item. Last, listening_to with the app name. A now-playing text equal to no_track
        // counts as empty, so no_track with URI "u" gives just "u".
        case R.id.share:
        {
            handled = true;
            String message = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                // Get the current track's title
                message = audioService.getNowPlayingText();
                if (message == null || message.length() <= 0 || message.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                else
                {
                    message = getString(R.string.listening_to, message);
                }

                // Get the current track's URL
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null)
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += trackItem.uri;
                }
            }
            else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    message = buildTrackDescription(trackItem);
                }
            }
            if (message.length() == 0)
            {
                String appName = ActivityIdResolver.getName(this, activityId);
                message = getString(R.string.listening_to, appName);
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            if (sendIntent != null)
            {
                startActivity(sendIntent);
            }
            break;
        }
        }

        if (intent != null)
        {
            startActivity(intent);
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list scroll position and the playback state on each pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) shows its
     * heading, line and text only when its field is non-empty; otherwise all three are set GONE.
     * For dialog 3, it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // A null or empty title falls back to track_has_no_title.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                  ? trackInfoTitle :
                                  getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            final boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
            if (hasArtist)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            final boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
            if (hasAlbum)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            final boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
            if (hasYear)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            final boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
            if (hasShoutcast)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            final boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
            if (hasDescription)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted because ScrollView clamps scrollTo to its content
                        // size, which is unknown until layout. Posting applies the saved offset
                        // after layout.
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
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3)
        {
            // Live streams use StreamInfoTask unless isNewHtml shows the URI failed before. Other
            // items use AssetInfoTask for assets and RemoteInfoTask for everything else.
            final AudioItem localTrack = pendingTrack;
            if (localTrack != null)
            {
                if (localTrack.type.isLiveStream())
                {
                    if (isNewHtml(localTrack.uri))
                    {
                        pendingTrack = localTrack;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                if (info == null || info == ShoutcastInfo.empty())
                                {
                                    // A null or empty result records the URI, so the next request
                                    // for this stream shows the dialog without fetching.
                                    lastBadHtml = localTrack.uri;
                                }
                                showTrackInfo(localTrack, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(localTrack.uri);
                    }
                    else
                    {
                        showTrackInfo(localTrack, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrack = localTrack;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info)
                        {
                            // No info (null) leaves the tags empty; the title falls back to the item's.
                            final String title = info != null ? info.getSongTitle() : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0
                                                          ? title
                                                          : localTrack.title);
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = localTrack.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (localTrack.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String assetPath = localTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path; for example, folder
                            // "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd gives the task a file descriptor for the asset. An asset
                            // stored compressed cannot be opened this way and ends up in the
                            // IOException branch.
                            task.execute(getAssets().openFd(assetPath));
                        }

                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still shows the item's
                            // title and description, with no tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        setTrackInfo(localTrack, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(localTrack.uri);
                    }
                }
            }

            else if (handler != null)
            {
                // With no pending track, for example after a recreation without GettingTrackInfo,
                // the progress dialog is removed and an error toast is shown.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Podcast32239.this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Goto-current-track is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null)
        {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null)
            {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isActive && trackIndex != -1)
                {
                    hasCurrentTrack = true;
                }
            }
            gotoTrack.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone group ids from setRingtoneWithPermission. On a grant,
     * the saved item is retried with the matching type. The pending ids are cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Retry now that we have the permission
                setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Retry now that we have the permission
                setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Retry now that we have the permission
                setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable lists refresh. An EXPANDED status from the manager triggers a new expand,
     * and SAVED triggers a load with a one-day limit; other statuses leave the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Detect if a refresh of the playlist is needed (only for dynamic playlists)
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32239_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // One day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState)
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog's scroll offset is written only while the
     * dialog is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                            playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START intent. The bind creates the service if needed, and its callback
        // fills audioService.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START",
                                       null,
                                       this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. When it is already bound, it just reselects and preloads its files.
        if (!audioCacheBound && !audioCacheStarted)
        {
            audioCacheStarted = true;

            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START",
                                       null,
                                       getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        else if (audioCacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast32239_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so each start registers every receiver once with the local broadcast manager.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app473830.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * The order matters. The playlist is saved before anything is released. The sync task is
     * cancelled before the services it reads go away. The adapter drops its cache reference before
     * audioCacheService is cleared.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable && !Podcast32239_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache(null);
        }

        // Asks AudioCacheService to save, passing the bound instance while it is still held.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int foreground, int background)
    {
        if (foreground != -1)
        {
            toolbarSwatch = foreground;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the SetRingtoneService result broadcasts.
     */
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

    /**
     * Receives the playlist manager's load, expand, save and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed from the old playlist before it is replaced: true when the service has
                // no list or plays the same one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loaded = Podcast32239_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The loaded playlist always gets the saved repeat mode and the current play
                    // order, whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    setupRecyclerAdapter();

                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    // Continue playing if it was playing before the refresh
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isDebugPlaylist();
                    isDebugTrace();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved list, so the list is rebuilt, which also shows the
                // refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as PLAYLIST_LOADED but without the save, since the expand
                // intent asked the manager to save. The refresh progress is then hidden whether or
                // not a list arrived.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loaded = Podcast32239_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    setupRecyclerAdapter();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING ends the
                // refresh progress. A name that is not a constant makes valueOf throw.
                String value = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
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
     * Reacts to cache broadcasts; each branch returns after its action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Finished or already-cached downloads redraw the list only when the URI belongs to
            // it.
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (key != null && key.length() > 0 && playlist != null && playlist.indexOfUri(key) != -1)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast shows only for URIs in this list.
                String key = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (playlist != null && playlist.indexOfUri(key) != -1)
                    {
                        Toast.makeText(Podcast32239.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
            {
                // Since the audio cache is now loaded, we can start checking to see if we have any cached files
                String filename = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                // Only the two cache files this activity selects and preloads trigger a sync.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast32239_cache.dat")))
                {
                    // Try to find cached items in the playlist
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
            {
                return;
            }
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast32239.this,
                                   message,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this list, so another list's
     * progress does not move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isDebugTrace();
                }
            }

            else if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
            }

            else if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text, and statusText keeps it for recreation.
                String error = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields, keeping its own copy of the
     * playlist, the cache service and the audio service. It reports whether any cache entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Takes a snapshot of the fields once, so a service or list swap on the main thread
            // mid-run does not change which objects this run reads.
            Playlist playlist = Podcast32239.this.playlist;
            AudioCacheService audioCacheService = Podcast32239.this.audioCacheService;
            AudioService audioService = Podcast32239.this.audioService;

            if (playlist != null && audioCacheService != null)
            {
                // Both checks run once per pass. Unmounted storage makes every cached file count
                // as missing.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean onWifi = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, cur is AudioItem.empty(). isCurrent is only
                    // acted on together with isActive.
                    AudioItem cur = (isActive
                                     ? audioService.getCurrentItem()
                                     : AudioItem.empty());
                    int count = playlist.size();
                    changed = false;

                    // Stops early when cancelled, which startCacheSync and onStop both do.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        // Is this the current track?
                        String fileName = item.uri;
                        boolean isCurrent = item.isSameAs(cur);
                        if (audioCacheService.hasEntry(fileName))
                        {
                            CacheItem cached = audioCacheService.getCacheItem(fileName);

                            // Resolve saved state issues
                            if (cached.available)
                            {
                                // An entry marked available becomes unavailable when its file is
                                // missing or storage is unmounted.
                                boolean fileExists = (storageMounted
                                                      && isCachedFilePresent(audioCacheService, cached.fileName));
                                if (!fileExists)
                                {
                                    audioCacheService.setAvailable(fileName, false);
                                    changed = true;
                                }
                            }

                            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not marked available becomes available if its
                                // file exists, and otherwise returns to NONE; either way its row
                                // needs redrawing.
                                boolean fileExists = (storageMounted
                                                      && isCachedFilePresent(audioCacheService, cached.fileName));

                                if (fileExists)
                                {
                                    audioCacheService.setAvailable(fileName, true);
                                }

                                else
                                {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cached.state;

                            // Queued remote non-live items start downloading when
                            // StorageUtils.isDownloadAllowed reports true.
                            if (onWifi && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }

                            else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // Playing or streaming entries that are not the active current
                                // track revert to STOPPED.
                                if (!isActive || !isCurrent)
                                {
                                    // No longer streaming or playing
                                    audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update audio cache with the current player state
                        if (isActive && isCurrent)
                        {
                            // The active current track takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            // This runs even when the item has no cache entry yet.
                            CacheItem.CacheState newState;

                            if (audioService.isPlaying())
                            {
                                newState = (audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                audioCacheService.setState(fileName, newState);
                                changed = true;
                            }

                            else if (audioService.isPaused())
                            {
                                audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

                // There is no audio service so just look for states that need cleared
                else
                {
                    // Unlike the branch above, queued downloads are not started here and playing
                    // states are left alone.
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        if (audioCacheService.hasEntry(fileName))
                        {
                            CacheItem cached = audioCacheService.getCacheItem(fileName);

                            // Resolve saved state issues
                            if (cached.available)
                            {
                                boolean fileExists = (storageMounted
                                                      && isCachedFilePresent(audioCacheService, cached.fileName));
                                if (!fileExists)
                                {
                                    audioCacheService.setAvailable(fileName, false);
                                    changed = true;
                                }
                            }

                            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = (storageMounted
                                                      && isCachedFilePresent(audioCacheService, cached.fileName));

                                if (fileExists)
                                {
                                    audioCacheService.setAvailable(fileName, true);
                                }

                                else
                                {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Skips the redraw when cancelled or when nothing changed.
            if (!isCancelled() && changed && recyclerView != null)
            {
                // Changed items need to be redrawn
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

    /**
     * Seeds the manager with a list built like the fixed one but without adding tracks: the fixed
     * name, MANUAL source, current play order, repeat OFF and the episode class. It then sends
     * EXPAND with the four resource array ids and a request to save to Podcast32239_playlist.json
     * afterwards. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Podcast32239_PlaylistManager.class);

        Playlist.PlaylistExpander playlistSetup = new Playlist.PlaylistExpander(this);
        playlistSetup.name = "Podcast32239/podcast_playlist_9";
        playlistSetup.source = Playlist.PlaylistSource.MANUAL;
        playlistSetup.shuffleMode = getPlayOrder();
        playlistSetup.repeatMode = Playlist.RepeatMode.OFF;
        playlistSetup.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast32239_Episode";
        Podcast32239_PlaylistManager.setCurrentPlaylist(playlistSetup.build());
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32239_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32239_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32239_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32239_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast32239_playlist.json");
        expandIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current list, adding the
     * cache only when it is bound. It then restores the scroll position and, once both the list
     * and the service are ready, runs a pending autoplay or refresh play.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        audioCacheService,
                                                        R.layout.podcast_list_row_podcast32239));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so a track
                // already playing or paused here is left alone. For example, a service paused on
                // this list gives no play. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            else if (refreshPending)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrackAt(0);
                }
            }
            // Cleared only when both the playlist and the service exist; otherwise
            // onServiceConnected can still act on it.
            refreshPending = false;
        }
    }

    /**
     * Takes the mode from the activity's playlist, then from the service, then falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's preferences, or 0 when it is absent.
     */
    private void restoreScrollPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
     * plus the playlist's state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("state", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From Android M onward, write-settings access is granted per app in system settings; earlier
     * versions need no grant.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager still counts as having telephony.
        boolean hasTelephony = (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only media and every other state give false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean externalStorageAvailable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            externalStorageAvailable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            externalStorageAvailable = false;
        }
        else
        {
            externalStorageAvailable = false;
        }
        return externalStorageAvailable;
    }

    /**
     * Expands the refresh item's action view to show progress. progressStarted records a request
     * the menu could not show yet and is saved across recreation.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Shown once the options menu has been created
            pending = true;
        }
        progressStarted = pending;
    }

    /**
     * Collapses the progress view if there is one and clears any request not yet shown.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Hands the current list to the manager, then asks it to save to Podcast32239_playlist.json.
     * onStop and PLAYLIST_LOADED call this.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app473830.Podcast32239.PlaylistManager.action.SAVE",
                                       null,
                                       this, Podcast32239_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", "Podcast32239_playlist.json");
        Podcast32239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
