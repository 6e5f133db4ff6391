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
 * Activity that owns the episode list; it receives row clicks and context-menu requests from the
 * list's item listeners and cache callbacks from PlaylistAdapter.
 */
public class Podcast30478
    extends MivorioActivity
    implements View.OnClickListener,
               ItemListeners.ItemClickListener,
               ItemListeners.ContextMenuListener,
               PlaylistAdapter.AdapterListener,
               PlaylistAdapter.AdapterCacheListener
{
    /**
     * Request codes for the three "set as" actions; each one is passed to requestPermissions and
     * stored in pendingRequestCode, so onRequestPermissionsResult and setAsWithPermission can
     * route it back to the matching RingtoneManager type.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    /**
     * Playlist file name handed to the playlist manager for LOAD, SAVE and EXPAND, and to the
     * reload pending intent that createPlayIntent gives the audio service.
     */
    private static final String PLAYLIST_FILENAME = "Podcast30478_playlist.json";
    /**
     * Cache data file preloaded into the cache service after each bind; a LOADED broadcast naming
     * it (or "audio_cache.dat") restarts the cache sync.
     */
    private static final String CACHE_DATA_FILE = "Podcast30478_cache.dat";

    /**
     * Static, so it is shared by every instance of this activity; while false the context menu
     * offers no "download" or "download and play" items.
     */
    private static boolean showDownloadOptions;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * Source id passed to ActivityIdResolver.getName to build a fallback share text when no track
     * label can be built.
     */
    int fallbackSourceId = -1;
    /**
     * When true, the next time both the playlist and the audio service are ready, track 0 is
     * played; it is cleared after that attempt.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found. Saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the playlist is
     * expandable through the playlist manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is built by the playlist manager from resources or the JSON file
     * rather than inline in onCreate; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track to play automatically, taken from the launch intent on first creation only; -1 means
     * none. It is consumed once, either by the audio connection or by updateEpisodeList, whichever
     * finds both playlist and service ready.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    /**
     * Pending "set as" request and its track, kept while a permission dialog or the system
     * settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Track info dialog state. The text fields are filled by applyTrackInfo, shown by
     * onPrepareDialog and written to and read back from the saved instance state, so the dialog
     * survives recreation with its scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info loader; kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoLoader;
    /**
     * Last live-stream URL whose info query returned nothing; volatile so a write made on another
     * thread is seen when isNewFailure reads it.
     */
    volatile String lastFailedUrl;
    private String statusText;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Playlist playlist;
    private CacheSnapshot cacheData;
    /**
     * One Toast reused by setRepeatMode, so repeated taps change the text of the same toast.
     */
    private Toast toast = null;
    private int colorMask = -536870913;
    private int tintMask = -536870913;
    private int toolbarSwatch;

    /**
     * Flags for each service: "binding" is set before bindService and "bound" when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * clears both.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Created with the activity on the main thread; used to move dialog and toast work from loader
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; its get() result is checked
            // for null below before use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no playlist or an empty one, so this activity's
                // list is pushed to it; it holds the same playlist, so its instance is adopted and
                // given to the adapter so both sides share one current index and state; or it
                // plays another list, which is left alone.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0)
                {
                    // This activity is managing the playlist so push it to the audio service to use.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                if (playlist.isSamePlaylist(pl))
                {
                    // The audio service has a copy of this list so it's our current playlist.
                    playlist = pl;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Cache states depend on which item the service is playing, so the sync runs again
                // now that the service is known.
                startCacheSync();

                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on another playlist; paused on this playlist or playing leaves
                // it alone. Either way the request is cleared so it runs once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else
                if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute the "go to current
            // track" item with the service now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the data file is preloaded; a LOADED broadcast for
            // either name later triggers a sync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload(CACHE_DATA_FILE);
            // Reactivates the audio service when it is already playing this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // The adapter may have been built before the cache service existed, so it is given the
            // service now.
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Drops the snapshot and detaches the adapter's cache so rows stop reading a
            // disconnected service.
            cacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot)null);
        }
    };

    /**
     * On each tick, the current time label is shown or hidden and blinkVisible is flipped, so the
     * label blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Copies the service's position into the seek bar and the time label, and posts itself again
     * after 1000 ms while the service is playing, so updates stop by themselves once playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();
                // -1 means no position; the bar gets -1 and the label shows "0:00" instead of a
                // formatted time.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Wraps the play intent for the service. PendingIntents that differ only in extras are treated
     * as the same one, so each caller passes a fresh request code to keep track-specific intents
     * apart.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type, playlist id when
     * there is a playlist, the playlist manager's action prefix and an optional title. A second
     * pending intent, with its own request code, lets the service ask the playlist manager to
     * reload this playlist from its file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_MANAGER_PREFIX", Podcast30478_PlaylistManager.getActionPrefix());
        // An empty title is left out, as is a null one.
        if (trackTitle != null && trackTitle.isEmpty() == false)
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TITLE", trackTitle);

        // Intent the service can use to reload the playlist.
        Intent playlistIntent = Podcast30478_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent playlistLoadIntent = PendingIntent.getService(
                                                        context,
                                                        RequestCodes.next(),
                                                        playlistIntent,
                                                        0);
        intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        return intent;
    }

    /**
     * Builds the share and status text for a track. Example: title "Ep 1", artist "Ann", album
     * "Show" and no date give "Ep 1 (Ann, Show) " followed by the URI, which is then put into the
     * listening_to string. Without a title only the URI is used.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String msg = "";

        if (item != null)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.date;

            if (title == null || title.length() == 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                    msg = item.uri;
            }
            else
            {
                // Each part counts only when it is non-null and non-empty; the parenthesis is
                // written only if at least one part is present.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                msg = title;
                if (hasArtist || hasAlbum || hasDate)
                {
                    msg += " (";
                    if (hasArtist)
                    {
                        msg += artist;
                        if (hasAlbum)
                            msg += ", " + album;
                        if (hasDate)
                        {
                            // The date string is parsed and printed as an abbreviated date in the
                            // device's locale.
                            Date dt = DateParser.parse(date);
                            msg += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    if (hasAlbum)
                    {
                        msg += album;
                        if (hasDate)
                        {
                            Date dt = DateParser.parse(date);
                            msg += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    if (hasDate)
                    {
                        Date dt = DateParser.parse(date);
                        msg += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    msg += ")";
                }
                // The title is non-empty on this branch, so a space always separates the label
                // from the URI.
                if (msg.length() > 0)
                    msg += " ";
                msg += item.uri;
            }
        }
        // Empty when there is no item or when the item has neither a title nor a URI; callers then
        // substitute a fallback.
        String statusMessage = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
        return statusMessage;
    }

    /**
     * Runs a "set as" request once external storage write permission is held. Without it, the
     * request is stored and either a rationale dialog or the system prompt is shown, and the
     * result arrives in onRequestPermissionsResult under the same code.
     */
    private void setAsWithPermission(int type, int trackIndex)
    {
        // Remember the request until the permission result arrives.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // The request code given to the system is the "set as" type itself, so the result handler
        // can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int btn)
                        {
                            switch (btn)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode was just set to type, so the same code
                                    // reaches onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                        Podcast30478.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    // The negative button clears the pending request, as does
                                    // cancelling the dialog below.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }

                    }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Permission is granted. Continue with task.
            switch (type)
            {
                // Maps the request code to the RingtoneManager type that setTrackAs expects.
                case SET_AS_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been handled, so the pending pair is reset.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file; maxAgeMS bounds how old the
     * saved file may be. Callers pass 86400000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.action.LOAD", null, this, Podcast30478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }

    /** The repeat mode saved by setRepeatMode, or OFF when none is saved */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // The stored name is written by setRepeatMode via mode.name(), so valueOf maps it back to
        // the same constant.
        String name = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist, stores it so getSavedRepeatMode can
     * restore it on the next load, and shows the message if one is given. A null or empty message
     * shows nothing, as the menu items use.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app473830.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before a reload can read it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // Created once and reused, so each new message replaces the previous toast's text.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Clears the loader state, then on the main thread replaces the progress dialog with the info
     * dialog filled from the item and any stream info. The scroll offset is reset so a new dialog
     * starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoItem = null;
        trackInfoLoader = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Without stream info (null or the shared empty instance, compared by
     * reference) the title is the item title alone; with it, the song title goes two line breaks
     * below the item title and a block of status, listener counts and bitrate is built. Artist,
     * album and year are cleared, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastInfo = "";
        if (info == null || info == ShoutcastInfo.empty())
            trackInfoTitle = item.title;
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            String description = info.getSongTitle();
            boolean hasDescription = description.length() > 0;
            trackInfoTitle = hasDescription ? item.title + lineSeparator + lineSeparator + description : item.title;

            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online, zero as offline.
            int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            sb.append(getString(resId)).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastInfo = sb.toString();
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one click listener, which tells them apart by
     * the button code; the cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * False while the cache service is unbound, and for a null or empty name.
     */
    private boolean fileExists(AudioCacheService cacheService, String fileName)
    {
        // Resolves the name through the cache service's getFilePath and checks the file exists on
        // disk.
        return cacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewFailure(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Code 50 is the result of the write-settings screen opened by requestWriteSettings. If
     * writing is now allowed, the stored request goes on to the storage permission step; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings() == false)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                else
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setAsWithPermission(pendingRequestCode, pendingTrackIndex);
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
     * Transport buttons. Play pushes this playlist to the service and sends its own play action
     * with the playlist's current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // The action names and class are taken from the service instance, so the
                    // intent reaches whatever service is bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast30478");
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else
            if (id == R.id.prev)
            {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the playlist's cursor moves and the list redraws to show it.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (id == R.id.next)
            {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the cursor moves with MANUAL advance mode.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Flips the order read by getPlaybackOrder; only the playlist's shuffleMode
                // changes, and without a playlist nothing is stored although the toast still
                // shows.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
    }

    /**
     * Handles the per-track context menu built in onCreateItemContextMenu: the item id carries the
     * track position and the group id carries the action. Unknown groups, and an id of -1, fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        Intent intent = null;

        int trackPos = item.getItemId();
        if (trackPos != -1)
        {
            result = true;
            switch (item.getGroupId())
            {
                // Download and play: only for remote items that are not live streams. The cache
                // service receives a pending play intent to fire when the download completes; when
                // the service is not bound, the same request is sent as a DOWNLOAD intent with
                // AUTOPLAY extras.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackPos);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackPos, trackItem.title, requestCode);
                            // A null pending intent shows the "unable to start audio service"
                            // toast instead.
                            if (playIntent != null)
                            {
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(trackItem.uri, false, true, playIntent);
                                else
                                {
                                    intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                FirebaseTracker.logEvent("Podcast", "Play", "Podcast30478");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only: same item checks as group 11, with no play intent and AUTOPLAY
                // false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackPos);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(trackItem.uri, false);
                            else
                            {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; with it unbound nothing
                // happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackPos);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                    }
                    break;
                // Stream (14) and Play (15) both start the track through playTrack, which resumes
                // from saved progress.
                case 15:
                case 14:
                    playTrack(trackPos);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    FirebaseTracker.logEvent("Podcast", "Play", "Podcast30478");
                    break;
                // Set-as actions run only when enabled. Without the write-settings permission the
                // user is first sent to the system screen, and the request resumes in
                // onActivityResult.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setAsWithPermission(SET_AS_RINGTONE, trackPos);
                        else
                            requestWriteSettings(SET_AS_RINGTONE, trackPos);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setAsWithPermission(SET_AS_NOTIFICATION, trackPos);
                        else
                            requestWriteSettings(SET_AS_NOTIFICATION, trackPos);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setAsWithPermission(SET_AS_ALARM, trackPos);
                        else
                            requestWriteSettings(SET_AS_ALARM, trackPos);
                    }
                    break;
                // Shares the track label as plain text, or a fallback naming the source when the
                // label is empty; the intent is started only if it was built.
                case 4:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackPos);
                            if (trackItem != null)
                            {
                                String msg = buildTrackLabel(trackItem);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackSourceId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Deletes the cached file, directly through the bound service or by a DELETE
                // intent when unbound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackPos);
                        if (trackItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            else
                            {
                                intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app473830.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause, and Stop below, act only when the service plays this playlist and the
                // chosen track is its current one.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackPos))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackPos))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind: for the current track, the service seeks to 0 and the stored progress is
                // reset; for any other track only the stored progress is reset, which needs the
                // cache service. The list redraws only if something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackPos))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackPos), 0);
                            changed = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackPos), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // starts the info loader.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackPos);
                        if (trackItem != null)
                        {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the track info and menu state, then either asks the playlist
     * manager to load or expand the playlist or builds it inline from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30478_activity_title);

        episodeList = (RecyclerView)findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        boolean needsTrackInfo = false;

        if (savedInstanceState != null)
        {
            // The keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown again at once.
            if (statusText != null)
                setStatusText(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read only on first creation, so a recreated activity does not auto-play the track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Build the playlist here unless the playlist manager is still working on it.
        if (!Podcast30478_PlaylistManager.isLoading(this))
        {
            // See if we can create a playlist from our resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30478_track_types, R.array.Podcast30478_track_files);
            if (playlistExpandable)
            {
                // Load or expand the playlist from resources or a JSON file.
                long maxAge = !showingTrackInfo && !needsTrackInfo ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // We have inline / static data for the playlist so build it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast30478/podcast_playlist_32";
                expander = expander.addTracks(this, R.array.Podcast30478_track_files, R.array.Podcast30478_track_titles, R.array.Podcast30478_track_descriptions, R.array.Podcast30478_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast30478_Episode";

                playlist = expander.build();
                updateEpisodeList();
            }
        }
        else
        {
            // Still processing our playlist so don't try to build it here.
            if (savedInstanceState == null)
            {
                // Only on first creation; after recreation these flags come from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30478_track_types, R.array.Podcast30478_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Keeps the refresh indicator going while the manager expands; the request is deferred
            // until the menu exists.
            if (Podcast30478_PlaylistManager.isExpanding(this))
                startRefreshSpinner(); // Keep the refresh indicator running while expanding.
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Creates the managed dialogs: 3 is an indeterminate progress dialog shown while track info
     * loads, and 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running loader and forgets the
                        // item; without a loader nothing is done.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and cancel both clear the flag, so the saved state no longer
                            // marks the dialog as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needed, and a spinner request made before it
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshSpinner();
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

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info loader so its callback does not act on a destroyed activity.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; any intent built here is started at the end and counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                result = true;
                // The scroll position is saved before expanding so updateEpisodeList can restore
                // it when the rebuilt list arrives.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                FirebaseTracker.logEvent("Podcast", "Refresh", "Podcast30478");
                break;
            case R.id.share:
                result = true;
                String msg = "";
                // Share text comes from the service's now-playing text, skipped when it equals the
                // no_track string, plus the item URI. Without a current service track, the
                // playlist's current item label is used, and finally the source-name fallback.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += trackItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = buildTrackLabel(playlist.getCurrentItem());
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, ActivityIdResolver.getName(this, fallbackSourceId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                break;
            case R.id.goto_current_track:
                result = true;
                // Opens the episode screen for the current track only when the service plays this
                // playlist; the playlist is handed over through the manager's static slot.
                if (playlist != null && audioService != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (!isPlaying || index == -1)
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    else
                    {
                        intent = new Intent(this, Podcast30478_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast30478_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                result = true;
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    // Cleared because this intent targets a service; the common block below would
                    // otherwise pass it to startActivity.
                    intent = null;
                }
                break;
            // Repeat items need a playlist and show no toast, since setRepeatMode gets a null
            // message.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // These leave result false, so the superclass receives them.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
        }
        if (intent != null)
        {
            startActivity(intent);
            result = true;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position so the list returns to it after a rebuild.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 3 starts the track info loader. Live streams are queried only when not a known
     * failure, and an empty answer records the URL as failed. Other tracks are read as assets or
     * by a remote task, and a failure removes the dialog, shows the URI as status and a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 3:
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream())
                    {
                        if (isNewFailure(item.uri))
                        {
                            trackInfoItem = item;

                            // Any result other than null counts as success; the dialog then shows
                            // the item's title and description with empty stream info.
                            TrackInfoListener infoListener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info)
                                {
                                    if (info == null || info == ShoutcastInfo.empty())
                                        lastFailedUrl = item.uri;
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        TrackInfoListener trackInfoListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result)
                            {
                                // Non-null means the track was read; its info is shown without the
                                // stream statistics block.
                                if (result != null)
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                else
                                {
                                    // Null means failure: the loader state is cleared and the UI
                                    // work is posted to the main thread.
                                    trackInfoItem = null;
                                    trackInfoLoader = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                setStatusText(item.uri);
                                                Toast.makeText(Podcast30478.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoLoader = assetInfoTask;
                            try
                            {
                                String pathName = item.uri;
                                String baseFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. Example: folder "audio"
                                // and URI "ep1.mp3" open "audio/ep1.mp3"; with no folder "ep1.mp3"
                                // is opened as is.
                                String filePath = (baseFolder != null && !"".equals(baseFolder)) ? baseFolder + "/" + pathName : pathName;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which the catch below reports the same way as a
                                // failed load.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            setStatusText(item.uri);
                                            Toast.makeText(Podcast30478.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoLoader = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to load, so the progress dialog is removed
                    // and a toast explains.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Podcast30478.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case 2:
                // Fills dialog 2 from the saved fields. For each section the heading, separator
                // line and text are shown or hidden together, so an empty field leaves no gap.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View heading;
                    int visibility;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(visibility);
                            // The scroll is posted so it runs after the text is laid out; before
                            // that the view has no content height to scroll through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scroll back to where we were.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        int y = trackInfoScrollY;
                                        scrollView.scrollTo(0, y);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (heading != null) heading.setVisibility(visibility);
                        if (line != null) line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }
                }
                break;
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                visible = (isPlaying && playlist.getCurrentIndex() != -1);
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the storage permission result to setTrackAs with the stored track. Codes other than
     * the three "set as" codes go to the superclass, and the pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_AS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the activity comes back, an expandable playlist is refreshed according to the
     * manager's last status: expanded lists are expanded again and saved ones reloaded if within
     * 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast30478_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state read back by onCreate. The dialog's scroll offset is
     * read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds both services and registers the local receivers. Each
     * step is guarded by its flag or by a null receiver, so a repeated onStart does not bind or
     * register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the media service.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app473830.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        if (cacheBound)
        {
            // Already bound: the cache files are selected and preloaded again, as in the
            // connection callback.
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload(CACHE_DATA_FILE);
            }
        }

        // Receivers are created and registered here and unregistered and nulled in onStop, so each
        // null check marks a receiver not registered yet.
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR");
            filter.addCategory((Intent.CATEGORY_DEFAULT));
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, then
     * unbinds the services and unregisters the receivers registered in onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast30478_PlaylistManager.isBusy(this))
            savePlaylist();

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        // The adapter drops its cache before the service reference is cleared below, so rows do
        // not read an unbound service.
        if (adapter != null)
            adapter.setCache((CacheSnapshot)null);

        // Asks for the cache data to be saved while the service reference is still held.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped and looked up again on next use, as setStatusText and
        // setCurrentTimeText do.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title is the activity's title string.
        return getString(R.string.Podcast30478_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {return "Podcast"; }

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
        // Parent navigation depends on the shared ParentChecker for the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int swatchPopUp)
    {
        // -1 means no swatch; the stored background swatch is kept then.
        if (swatchBackground != -1)
            this.toolbarSwatch = swatchBackground;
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
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on disk and with the audio service; it returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once, so onStop nulling the cache service, onDestroy nulling the audio service
            // or a newly loaded playlist does not change them under the loop.
            final Playlist playlist = Podcast30478.this.playlist;
            final AudioCacheService audioCacheService = Podcast30478.this.audioCacheService;
            final AudioService audioService = Podcast30478.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // Without external storage no cached file is kept; autoDownload decides whether
                // queued items start downloading here.
                boolean keepFile = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                AudioItem currentItem = null;
                if (audioService != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() stands in for
                    // the current item so that isSameAs below matches nothing from this playlist.
                    currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each item so a cancel from startCacheSync or
                    // onStop stops the loop quickly.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            final boolean currentMatch = item.isSameAs(currentItem);

                            if (audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry marked available whose file is gone, or kept while
                                // storage is missing, is marked unavailable.
                                if (cacheItem.available)
                                {
                                    boolean keepItem = keepFile && fileExists(audioCacheService, cacheItem.fileName);
                                    if (!keepItem)
                                    {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A DOWNLOADED entry not yet available becomes available if
                                    // its file exists, and is reset to NONE if not.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean keepItem = keepFile && fileExists(audioCacheService, cacheItem.fileName);
                                        if (keepItem)
                                            audioCacheService.setAvailable(uri, true);
                                        else
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote non-live items are downloaded when allowed.
                                // Entries still PLAYING or STREAMING that are not the service's
                                // current item of this playlist are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false);
                                }
                                else
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlaying || !currentMatch)
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left unchanged.
                            if (isPlaying && currentMatch)
                            {
                                CacheItem.CacheState state = null;
                                if (audioService.isPlaying())
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else
                                if (audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                if (state != null)
                                {
                                    audioCacheService.setState(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only file availability is reconciled; continue
                    // skips items whose entry needs no change so they do not mark the result as
                    // changed.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available)
                                {
                                    boolean keepItem = keepFile && fileExists(audioCacheService, cacheItem.fileName);
                                    if (!keepItem)
                                        audioCacheService.setAvailable(uri, false);
                                    else
                                        continue;
                                }
                                else
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean keepItem = keepFile && fileExists(audioCacheService, cacheItem.fileName);
                                    if (keepItem)
                                        audioCacheService.setAvailable(uri, true);
                                    else
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task does not touch the list; otherwise the adapter redraws only if the sync
         * changed an entry.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed && episodeList != null)
                {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives cache broadcasts and redraws the list or shows messages; it runs while registered
     * between onStart and onStop.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app473830.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The list redraws only when the downloaded URI belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1 && episodeList.getAdapter() != null)
                        episodeList.getAdapter().notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast30478.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.FILENAME");
                if (fileName != null)
                {
                    // Loading either cache file triggers a new sync and a redraw.
                    if (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_DATA_FILE))
                    {
                        startCacheSync();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev430593.app473830.AudioCache.broadcast.ERROR".equals(action))
            {
                // Error broadcasts with a non-empty message are shown as a long toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast30478.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts; those sent while the service plays another playlist are
     * ignored.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev430593.app473830.broadcast.STATE_CHANGED".equals(action))
            {
                // Our playlist is still current so update the play button state.
                intent.getStringExtra("com.mivorio.dev430593.app473830.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app473830.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev430593.app473830.broadcast.POSITION_CHANGED".equals(action))
            {
                // Our playlist is still current so update the elapsed playback time.
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app473830.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else
            if ("com.mivorio.dev430593.app473830.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev430593.app473830.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev430593.app473830.broadcast.ERROR".equals(action))
            {
                // Error messages from the service replace the status line.
                String msg = intent.getStringExtra("com.mivorio.dev430593.app473830.extra.ERROR_MESSAGE");
                if (msg != null)
                    setStatusText(msg);
            }
        }
    }

    /**
     * Receives results from the playlist manager: a loaded or expanded list replaces this
     * activity's playlist, a failed load triggers an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist curPlayList;
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; a service with no playlist also takes the new list.
                boolean reloading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat mode and current playback order are carried onto the new list
                // before it is applied.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                curPlayList = Podcast30478_PlaylistManager.getCurrentPlaylist();
                if (curPlayList != null)
                {
                    playlist = curPlayList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateEpisodeList();
                    // A freshly loaded list is written back to the playlist file.
                    savePlaylist();
                    if (reloading)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else
            if ("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                curPlayList = Podcast30478_PlaylistManager.getCurrentPlaylist();
                if (curPlayList != null)
                {
                    playlist = curPlayList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateEpisodeList();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops after an expand result even when no playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The playlist manager has a message for us.
                String status = intent.getStringExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING acts, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev430593.app473830.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. The playback
     * state is copied from the service and the list is set on it with the player type this
     * activity uses.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        int index;

        if (audioService != null && newPlaylist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // The service's list is compared with the activity's current field, not with
                // newPlaylist. If the service already holds that very list, the index carry-over
                // below is skipped. Only the playback state and the setPlaylist call still apply.
                if (!existingPlaylist.equals(playlist))
                {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the old index when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // URI. Example: the service plays "ep3.mp3", which moved from index 2 to 5, so
                    // index 5 is set.
                    index = existingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for saving and finds the title view lazily, since onStop and playTrack drop
     * the cached reference.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Finds the time label lazily, like setStatusText.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Opens the episode detail screen for the tapped row through AdLoader.launch; the playlist is
     * passed through the manager's static slot rather than the intent. Negative positions are
     * ignored.
     */
    @Override
    public void onItemClick(int trackPos)
    {
        if (trackPos < 0) return;
        final int position = trackPos;

        Intent intent = new Intent(this, Podcast30478_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30478_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new LaunchRequest(this, intent));
    }

    /**
     * Builds the per-track menu. Item ids carry the track position and group ids the action that
     * onContextItemSelected performs. Remote, non-asset, uncached items get download, stream and
     * transport choices; other items get play, transport and delete choices. Share is added to
     * both when enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackPos)
    {
        if (playlist != null && playlist.isValidIndex(trackPos))
        {
            AudioItem item = playlist.getItem(trackPos);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (item != null) menu.add(6, trackPos, 0, R.string.audio_context_menu_track_info);

            if (audioCacheService != null)
            {
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isCached(item.uri))
                {
                    if (showDownloadOptions)
                    {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING; "download and play" is also withheld while STREAMING.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload)
                        {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, trackPos, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, trackPos, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, trackPos, 0, R.string.audio_context_menu_cancel_download);

                    String streamUri = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream)
                        menu.add(14, trackPos, 0, R.string.audio_context_menu_stream);

                    // A track is current only when the service plays this playlist and the track
                    // is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(trackPos))
                        isCurrent = false;
                    if (isCurrent && audioService.isPlaying())
                        menu.add(16, trackPos, 0, R.string.audio_context_menu_pause);
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, trackPos, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, trackPos, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, trackPos, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(trackPos))
                        isCurrent = false;
                    // Uses the playlist's own state, which applyPlaylist copies from the service.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing)
                        menu.add(15, trackPos, 0, R.string.audio_context_menu_play);
                    if (isCurrent)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, trackPos, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, trackPos, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, trackPos, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, trackPos, 0, R.string.audio_context_menu_rewind);
                    // Delete appears only for items the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, trackPos, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(4, trackPos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets the current index, pushes the playlist to the service and sends a play intent. Stored
     * progress of 0 or more is passed as the seek position, so a track resumes where it stopped.
     * Nothing is sent when the adapter has no item at that position or the service is not bound
     * yet.
     */
    private void playTrack(int trackPos)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackPos);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackPos);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app473830.extra.TRACK_INDEX", trackPos);
            if (audioCacheService != null)
            {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev430593.app473830.extra.SEEK_TO", progress);
            }
            startService(intent);
            // Dropped so the next status update finds the view again.
            trackTitleView = null;

            // If the service was not bound, it is bound now with the same intent.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings; OK opens the
     * system screen for this package with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettings(final int requestCode, final int trackPos)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackPos;

        // Permission not acquired. Either get it or cancel.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int btn)
                {
                    switch (btn)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app473830"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            }
        );
    }

    /**
     * Sets the track as ringtone, notification or alarm by sending the item, the playlist folder
     * and the type to SetRingtoneService. It needs mounted storage, a playlist, a valid index and
     * a non-live item, and a ringtone also needs telephony; each failed check shows its own toast.
     */
    private void setTrackAs(int trackPos, int type)
    {
        AudioItem item = null;

        if (isStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackPos))
                    item = playlist.getItem(trackPos);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                Podcast30478.this,
                                getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                    Podcast30478.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app473830.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(
                            Podcast30478.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(
                        Podcast30478.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(
                    Podcast30478.this,
                    getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type)
    {
        int resId = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(resId);
    }

    /**
     * Puts a fresh named playlist skeleton into the manager's static slot, then asks the manager
     * to fill it from the four resource arrays and save it to the playlist file. The spinner runs
     * until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30478_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast30478/podcast_playlist_32";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app473830.Podcast30478_Episode";
        Podcast30478_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30478_track_files);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30478_track_titles);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30478_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30478_track_types);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private static String buildEventName()
    {
        // Lower-casing "Podcast" gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private static boolean isStorageMounted()
    {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner; before the menu exists the request is recorded
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag cancels a deferred start as well.
        startProgressPending = false;
    }

    /**
     * The playlist travels through the manager's static slot, so it is set there before the SAVE
     * intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app473830.Podcast30478.PlaylistManager.action.SAVE", null, this, Podcast30478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app473830.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast30478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the adapter on first use, or gives the existing one the new playlist and any cache
     * service, then restores the scroll position. With both playlist and service present, a
     * pending auto-play or start-playback request is carried out.
     */
    private void updateEpisodeList()
    {
        if (episodeList == null) return;

        // The adapter is built with whatever cache service exists now; a later connection supplies
        // it through setCache.
        if (episodeList.getAdapter() == null)
        {
            int layout = R.layout.podcast_list_row_podcast30478;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, layout);
            episodeList.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only when the service is stopped or paused on another playlist, as in the
            // connection callback.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else
        if (startPlaybackPending)
        {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                playTrack(0);
        }
        else
            return;

        startPlaybackPending = false;
    }

    private void restoreScrollPosition()
    {
        // Reads the position saved by saveScrollPosition from this activity's private preferences,
        // defaulting to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, so the top is stored instead. The playlist's state
            // and current track are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Takes the order from the playlist, then from the service, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M apps could write settings without asking, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Cancels any running sync before starting a new one, so one task at a time writes cache
     * states.
     */
    private void startCacheSync()
    {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new CacheSyncTask();
        if (loadTask != null)
            loadTask.execute(new Void[0]);
    }

    /**
     * The running sync task, shared with onStop, which cancels it.
     */
    private CacheSyncTask loadTask;
}
